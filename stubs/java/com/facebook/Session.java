// Stand-in for the Facebook SDK 3.x's com.facebook.Session, which is not served: a plain stand-in
// whose session opens when asked, as if the user signed in, with a token made on this machine.
// As the SDK does, it keeps the token in the app's preferences unless built with a
// NonCachingTokenCachingStrategy (so a later session starts CREATED_TOKEN_LOADED), and tells its
// callbacks of each state change later on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/** The stand-in signs in without a login screen, so the activity and behaviour go unused. */
	public static final class OpenRequest {
		public OpenRequest(Activity activity) {
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}
	}

	public static final class Builder {
		private final Context context;
		private String applicationId;
		private boolean cachesToken = true;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Builder setTokenCachingStrategy(NonCachingTokenCachingStrategy strategy) {
			cachesToken = false;
			return this;
		}

		public Session build() {
			return new Session(applicationId, cachesToken
					? context.getApplicationContext().getSharedPreferences("com.facebook.Session", 0) : null);
		}
	}

	private static Session activeSession;

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	private final String applicationId;
	private final SharedPreferences tokenCache;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state;
	private String token = "";

	private Session(String applicationId, SharedPreferences tokenCache) {
		this.applicationId = applicationId;
		this.tokenCache = tokenCache;
		if (tokenCache != null) {
			token = tokenCache.getString(applicationId, "");
		}
		// A cached token is taken without a check of its expiry, unlike the SDK.
		state = token.length() > 0 ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	public final boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public final SessionState getState() {
		return state;
	}

	/** The token of an open session; empty when there is none. */
	public final String getAccessToken() {
		// The SDK gives null here when there is no token, not an empty string.
		return token;
	}

	/**
	 * A loaded token opens the session at once; otherwise the session is OPENING until the user,
	 * as it were, has signed in, which happens on the main thread after this call.
	 */
	public final void openForRead(OpenRequest openRequest) {
		// The state is not checked, unlike the SDK, which throws when the session is already open
		// or opening.
		if (state == SessionState.CREATED_TOKEN_LOADED) {
			setState(SessionState.OPENED);
			return;
		}
		setState(SessionState.OPENING);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (state == SessionState.OPENING) {
					setToken(UUID.randomUUID().toString());
					setState(SessionState.OPENED);
				}
			}
		});
	}

	public final void open(AccessToken accessToken, StatusCallback callback) {
		if (callback != null) {
			addCallback(callback);
		}
		setToken(accessToken.token);
		setState(SessionState.OPENED);
	}

	public final void closeAndClearTokenInformation() {
		setToken("");
		setState(SessionState.CLOSED);
	}

	void addCallback(StatusCallback callback) {
		synchronized (callbacks) {
			if (!callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}
	}

	void removeCallback(StatusCallback callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	private void setToken(String token) {
		this.token = token;
		if (tokenCache != null) {
			tokenCache.edit().putString(applicationId, token).commit();
		}
	}

	private void setState(final SessionState newState) {
		state = newState;
		handler.post(new Runnable() {
			@Override
			public void run() {
				List<StatusCallback> current;
				synchronized (callbacks) {
					current = new ArrayList<StatusCallback>(callbacks);
				}
				for (StatusCallback callback : current) {
					callback.call(Session.this, newState, null);
				}
			}
		});
	}
}
