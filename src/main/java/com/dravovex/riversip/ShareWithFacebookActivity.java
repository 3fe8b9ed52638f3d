/*
 * Shows a Facebook feed dialog for one shared item, with static helpers that manage the Facebook
 * session and stored credentials. onCreate gets a session from getSession. If the session is open,
 * it calls openFeed at once; otherwise it starts a read login, and the status callback reaches
 * onCall, which either calls openFeed or finishes on failure. openFeed reads the extras written by
 * makeIntention and shows the dialog. On a completed post it toasts, logs the event and reports
 * the share to the server in the background. The static methods share the SDK's active Session and
 * a private preferences file holding the user/key pair.
 */
package com.dravovex.riversip;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.dravovex.riversip.api.RiversipClient;
import com.dravovex.riversip.extra.RiversipApplication;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.WebDialog;
import com.flurry.android.FlurryAgent;

import java.util.Collections;

import org.json.JSONObject;

public class ShareWithFacebookActivity extends Activity {
	private UiLifecycleHelper helper;
	/**
	 * UiLifecycleHelper calls this on session state changes; it forwards to onCall so login
	 * results reach openFeed.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			ShareWithFacebookActivity.this.onCall(session, state, exception);
		}
	};
	/**
	 * True from onCreate/onResume until onPause; openFeed checks it so a session callback that
	 * arrives while paused shows no dialog.
	 */
	private boolean isRunning;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The helper is fed every lifecycle call below, and onActivityResult carries the login
		// result back into the session.
		helper = new UiLifecycleHelper(this, callback);
		helper.onCreate(savedInstanceState);
		
		isRunning = true;
		Session currentSession = getSession(this);
		if (currentSession.isOpened()) {
			openFeed(currentSession);
		} else {
			// The login result comes back through onActivityResult to the helper, and then to
			// onCall.
			currentSession.openForRead(new Session.OpenRequest(this));
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		RiversipApplication.activityStarted(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		RiversipApplication.activityStopped(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		helper.onResume();
		isRunning = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		helper.onPause();
		isRunning = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		helper.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		helper.onActivityResult(requestCode, resultCode, data);
	}
	
	private void openFeed(Session session) {
		// Intents built by signin set is403, so once the session is open the activity only
		// finishes; that path logs the user in without sharing.
		if (getIntent().getBooleanExtra("is403", false)) {
			finish();
			return;
		}
		if (!isRunning || isFinishing()) {
			return;
		}

		CharSequence caption = super.getIntent()
				.getCharSequenceExtra("share.title");
		CharSequence message = super.getIntent()
				.getCharSequenceExtra("share.message");
		final CharSequence link = super.getIntent()
				.getCharSequenceExtra("share.url");
		
		Bundle params = new Bundle();
		if (caption != null) {
			params.putString("caption", caption.toString());
		}
		if (message != null) {
			params.putString("message", message.toString());
		}
		if (link != null) {
			params.putString("link", link.toString());
		}
		// Extra properties shown on the post, built once and cached by getAttachments.
		params.putString("properties", getAttachments());
		WebDialog.FeedDialogBuilder builder = new WebDialog.FeedDialogBuilder(
				this, session, params);
		builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {

			@Override
			public void onComplete(Bundle values, FacebookException error) {
				// Without a post_id the user did not post: no error means they dismissed the
				// dialog, an error means a connection problem. Every branch then finishes the
				// activity.
				if (values == null || values.get("post_id") == null) {
					if (error == null) {
						toast(R.string.item_discarded);
					} else {
						toast(R.string.connection_error);
					}
				} else {
					toast(R.string.item_posted);
					FlurryAgent.logEvent("Item shared with Facebook", Collections.singletonMap("Link", link));
					reportItemShared(link.toString());
				}
				finish();
			}
		});
		Crashlytics.log("going to setup dialog for " + hashCode());
		Dialog dialog = builder.build();
		dialog.show();
	}
	
	private void reportItemShared(String url) {
		reportItemShared(this, url);
	}
	
	/**
	 * Static so other activities can report shares too. The server call runs in an AsyncTask to
	 * keep it off the main thread, and its result is ignored.
	 */
	static void reportItemShared(Activity caller, final String url) {
		RiversipApplication app = (RiversipApplication) caller.getApplication();
		final RiversipClient client = app.getClient();
		
		AsyncTask<String, Integer, Object> task = new AsyncTask<String, Integer, Object>()
		{
			@Override
			protected Object doInBackground(String... params) {
				client.postItemShared(params[0]);
				return null;
			}
		};
		task.execute(url);
	}

	private void toast(int msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Cached across instances. It is only set on success, so if building the JSON throws, "" is
	 * returned and the next call tries again.
	 */
	private static String fbProps;
	private String getAttachments() {
		if (fbProps != null) {
			return ShareWithFacebookActivity.fbProps;
		}
		
		RiversipApplication app = (RiversipApplication) getApplication();
		
		String result = "";
		try {
			JSONObject properties = new JSONObject();
			
			JSONObject value = new JSONObject();
			value.put("text", app.getConfigOr("facebookShareActionMessage", "See here"));
			value.put("href", app.getConfigOr("facebookShareActionURL", "http://www.streamly.example/"));
			
			String key = app.getConfigOr("facebookShareActionTitle", "What's Streamly?");
			properties.put(key, value);
			fbProps = properties.toString();
			result = fbProps;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * An open session goes to openFeed. A failed login or any exception toasts and finishes. Other
	 * states, such as opening, are ignored until the next callback.
	 */
	private void onCall(Session session, SessionState state, Exception exception) {
		if (session.isOpened()) {
			openFeed(session);
			return;
		}
		boolean loginFailed = state == SessionState.CLOSED_LOGIN_FAILED;
		if (loginFailed || exception != null) {
			toast(R.string.connection_error);
			finish();
		}
	}

	public static Intent makeIntention(Context c, String title, String message,
			String urlString) {
		Intent result = new Intent(c, ShareWithFacebookActivity.class);
		result.putExtra("share.title", title);
		result.putExtra("share.message", message);
		result.putExtra("share.url", urlString);
		return result;
	}

	public static void signin(Context c) {
		Intent result = new Intent(c, ShareWithFacebookActivity.class)
				.putExtra("is403", true);
		c.startActivity(result);
	}
	
	/**
	 * Closes the session and clears its cached token, drops it as the active session, then removes
	 * the stored user/key pair, as invalidateSocial does.
	 */
	public static void signout(Context c) {
		Session session = getSession(c);
		session.closeAndClearTokenInformation();
		Session.setActiveSession(null);
		
		SharedPreferences settings = c.getSharedPreferences(
				"ShareWithFacebookActivity", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("riversip_facebook_user");
		editor.remove("riversip_facebook_key");
		editor.commit();
	}
	
	public static boolean isSignedIn(Context c) {
		Session session = getSession(c);
		return session.isOpened();
	}
	
	/**
	 * Reuses the active session unless it is closed or its login failed. Otherwise it builds a new
	 * one: if the SDK already loaded a cached token, the session opens without any UI. If not, it
	 * checks for a token saved under the older "access_token" preference and opens the session
	 * from it. The new session becomes active so later calls reuse it.
	 */
	static private Session getSession(Context c) {
		Session session = Session.getActiveSession();
		if (session != null && (SessionState.CLOSED.equals(session.getState()) ||
				SessionState.CLOSED_LOGIN_FAILED.equals(session.getState()))) {
			session = null;
		}
		if (session == null) {
			String appId = "YOUR_FACEBOOK_APP_ID";
			session = new Session.Builder(c).setApplicationId(appId).build();
			if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
				session.openForRead(null);
			} else {
				// migrate credentials from settings to system
				SharedPreferences settings = c.getSharedPreferences(
						"ShareWithFacebookActivity", Context.MODE_PRIVATE);
				String access_token = settings.getString("access_token", null);
				if (access_token != null) {
					// remove
					SharedPreferences.Editor editor = settings.edit();
					// Cleared before use so the migration runs at most once.
					editor.putString("access_token", null);
					editor.commit();
					
					AccessToken aToken = AccessToken.createFromExistingAccessToken(
							access_token, null, null, null, null);
					session.open(aToken, null);
				}
			}
			Session.setActiveSession(session);
		}
		return session;
	}
	
	public static void graphRequestAsync(Context context, String id, Bundle parameters, String httpMethod) {
		Session session = getSession(context);
		// httpMethod must exactly match an HttpMethod constant name, or valueOf throws
		// IllegalArgumentException.
		Request.executeRestRequestAsync(session, id, parameters, HttpMethod.valueOf(httpMethod));
	}
	
	public static void register(Context c, String username, String fbKey) {
		SharedPreferences settings = c.getSharedPreferences(
				"ShareWithFacebookActivity", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("riversip_facebook_user", username);
		editor.putString("riversip_facebook_key", fbKey);
		editor.commit();
	}
	
	public static void invalidateSocial(Context c) {
		SharedPreferences settings = c.getSharedPreferences(
				"ShareWithFacebookActivity", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("riversip_facebook_user");
		editor.remove("riversip_facebook_key");
		editor.commit();
	}
	
	/**
	 * Returns four entries in fixed order: access token, the constant "ignored", stored user,
	 * stored key. User and key are null if register was never called or was later undone.
	 */
	public static String[] getSigningCredentials(Context c) {
		SharedPreferences settings = c.getSharedPreferences(
				"ShareWithFacebookActivity", Context.MODE_PRIVATE);
		Session session = getSession(c);
		
		String atoken = session.getAccessToken();
		// An empty token is turned into null so callers check only one case.
		if (atoken.length() == 0) {
			atoken = null;
		}
		
		String access_secret = "ignored";
		String riversip_facebook_user = settings.getString("riversip_facebook_user", null);
		String riversip_facebook_key = settings.getString("riversip_facebook_key", null);
		
		String[] creds = new String[] { atoken, access_secret, riversip_facebook_user, riversip_facebook_key };
		return creds;
	}
}
