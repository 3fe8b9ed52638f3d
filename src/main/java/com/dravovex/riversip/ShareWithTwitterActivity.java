/*
 * Signs the user in to Twitter with OAuth inside an embedded WebView and posts a status from an
 * editable dialog. Static helpers read and write the private "ShareWithTwitterActivity"
 * preferences, which hold the access token, the secret, the screen name and an app key. onCreate
 * first takes the one-shot delegate, then either opens the editor directly when a token is stored,
 * or runs startSignin, then the WebView redirect, then onCallback, then openEditor. Each network
 * step runs in an AsyncTask and turns a TwitterException into null or false. The UI thread then
 * shows a connection-error toast and finishes. A launch through signin carries is403 and closes as
 * soon as the user is signed in.
 */
package com.dravovex.riversip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.dravovex.riversip.api.URLQuoteExtensionMethods;
import com.dravovex.riversip.extra.RiversipApplication;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import java.util.Collections;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class ShareWithTwitterActivity extends Activity {
	/**
	 * makeDefaultText receives the "share.url" extra and returns the starting text of the editor.
	 */
	public interface ShareWithTwitterActivityDelegate {
		String makeDefaultText(String url);
	}

	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	// The authorization page sends the user here once the app is allowed; the WebView catches it
	// instead of loading it.
	private static final String CALLBACK_URL = "riversip-twitter://callback";

	/**
	 * Built by startSignin from the consumer configuration only, without an access token. Both
	 * OAuth steps use this same instance.
	 */
	private Twitter twitter;
	/**
	 * Set only once the request token arrives. onCallback passes it to the access-token exchange,
	 * so the callback must come from the page loaded for it.
	 */
	private RequestToken requestToken;
	/**
	 * Stays null for a launch without a "delegate" extra, such as signin. openEditor reads it only
	 * after its is403 check.
	 */
	private ShareWithTwitterActivityDelegate delegate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String delegateKey = getIntent().getStringExtra("delegate");
		if (delegateKey != null) {
			delegate = (ShareWithTwitterActivityDelegate) RiversipApplication.getApplication(this)
					.getStupidAndroidOnce(delegateKey);
			// The one-shot delegate is gone if the activity is recreated from history, so there
			// is nothing to share.
			if (delegate == null) {
				finish();
				return;
			}
		}

		// The stored token and secret decide the path. An already signed-in user never sees the
		// authorization page.
		if (isSignedIn(this)) {
			openEditor();
		} else {
			startSignin();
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

	/**
	 * Gets a request token off the UI thread and shows Twitter's authorization page for it.
	 */
	private void startSignin() {
		final WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The match is a prefix test, so the callback query is accepted. Returning true
				// keeps the WebView from trying to load the custom scheme. The verifier is null
				// when the query has no oauth_verifier, and onCallback then closes the screen.
				if (url.startsWith(CALLBACK_URL)) {
					onCallback(Uri.parse(url).getQueryParameter("oauth_verifier"));
					return true;
				}
				return false;
			}
		});
		setContentView(webView);

		twitter = new TwitterFactory(makeConfiguration()).getInstance();
		AsyncTask<Void, Integer, RequestToken> task = new AsyncTask<Void, Integer, RequestToken>()
		{
			@Override
			protected RequestToken doInBackground(Void... params) {
				try {
					// Registers CALLBACK_URL with the request token, so the authorization page
					// redirects to the URL the WebView client watches for.
					return twitter.getOAuthRequestToken(CALLBACK_URL);
				} catch (TwitterException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(RequestToken result) {
				if (result == null) {
					toast(R.string.connection_error);
					finish();
					return;
				}
				requestToken = result;
				// The page is loaded only after requestToken is set, so the redirect cannot reach
				// onCallback without it.
				webView.loadUrl(result.getAuthorizationURL());
			}
		};
		task.execute();
	}

	/**
	 * Trades the request token and the verifier for an access token, keeps it and goes on to the
	 * editor. No verifier means the user turned the app down.
	 */
	private void onCallback(final String verifier) {
		if (verifier == null) {
			finish();
			return;
		}

		AsyncTask<Void, Integer, AccessToken> task = new AsyncTask<Void, Integer, AccessToken>()
		{
			@Override
			protected AccessToken doInBackground(Void... params) {
				try {
					return twitter.getOAuthAccessToken(requestToken, verifier);
				} catch (TwitterException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(AccessToken result) {
				if (result == null) {
					toast(R.string.connection_error);
					finish();
					return;
				}
				// Stores the token, the secret and the screen name. The screen name shares its key
				// with register, so whichever of the two runs last wins. commit writes
				// synchronously, so isSignedIn is true before openEditor runs.
				SharedPreferences settings = getSharedPreferences(
						"ShareWithTwitterActivity", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("access_token", result.getToken());
				editor.putString("access_secret", result.getTokenSecret());
				editor.putString("riversip_twitter_user", result.getScreenName());
				editor.commit();

				// Boot found no signed-in user, so the avatars get their instance now.
				URLQuoteExtensionMethods.init(prepareTwitterInstanceForThumbnails(ShareWithTwitterActivity.this));
				openEditor();
			}
		};
		task.execute();
	}

	private void openEditor() {
		// An is403 launch (from signin) only needs the user signed in, so it finishes without
		// showing the editor.
		if (getIntent().getBooleanExtra("is403", false)) {
			finish();
			return;
		}
		// A finishing activity does not get the dialog.
		if (isFinishing()) {
			return;
		}

		// The same URL seeds the editor text through the delegate and is passed to post for the
		// analytics event and the shared report.
		final String url = getIntent().getStringExtra("share.url");
		final EditText text = new EditText(this);
		text.setText(delegate.makeDefaultText(url));

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.item_share_twitter);
		b.setView(text);
		b.setPositiveButton(R.string.twitter_post, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				post(text.getText().toString(), url);
			}
		});
		b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				discard();
			}
		});
		// The back key cancels the dialog and takes the same path as the cancel button: a discard
		// toast, then finish.
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				discard();
			}
		});
		Crashlytics.log("going to setup dialog for " + hashCode());
		b.create().show();
	}

	private void discard() {
		toast(R.string.item_discarded);
		finish();
	}

	private void post(final String status, final String url) {
		// A new instance built from the stored token, not the sign-in instance, so posting also
		// works when the user was already signed in at launch.
		final Twitter signedIn = prepareTwitterInstanceForThumbnails(this);
		AsyncTask<Void, Integer, Boolean> task = new AsyncTask<Void, Integer, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					signedIn.updateStatus(status);
					return true;
				} catch (TwitterException e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean posted) {
				// Only after a successful update does the event get logged with the link and the
				// share get reported through ShareWithFacebookActivity. The screen closes in both
				// cases.
				if (posted) {
					toast(R.string.item_posted);
					FlurryAgent.logEvent("Item shared with Twitter", Collections.singletonMap("Link", url));
					ShareWithFacebookActivity.reportItemShared(ShareWithTwitterActivity.this, url);
				} else {
					toast(R.string.connection_error);
				}
				finish();
			}
		};
		task.execute();
	}

	private void toast(int msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * twitter4j's own defaults for the rest, which read its twitter4j.* system properties.
	 */
	private static Configuration makeConfiguration() {
		return new ConfigurationBuilder()
				.setOAuthConsumerKey(CONSUMER_KEY)
				.setOAuthConsumerSecret(CONSUMER_SECRET)
				.build();
	}

	/**
	 * The key is the current time in hex. It goes in the intent so that onCreate can take the
	 * delegate back from the application.
	 */
	public static void shareWithTwitter(Context c, String url, ShareWithTwitterActivityDelegate delegate) {
		Intent result = new Intent(c, ShareWithTwitterActivity.class);
		result.putExtra("share.url", url);
		// The delegate is not Parcelable, so it is handed over through the application.
		final String key = Long.toHexString(System.currentTimeMillis());
		result.putExtra("delegate", key);
		RiversipApplication.getApplication(c).putStupidAndroidOnce(key, delegate);
		c.startActivity(result);
	}

	/**
	 * No delegate and no URL are passed. With is403 set, the screen closes once signed in, and
	 * SettingsFragment picks up the new state when it resumes.
	 */
	public static void signin(Context c) {
		Intent result = new Intent(c, ShareWithTwitterActivity.class)
				.putExtra("is403", true);
		c.startActivity(result);
	}

	/**
	 * Clears the token with the stored user and key, so isSignedIn and getSigningCredentials
	 * reflect the sign-out.
	 */
	public static void signout(Context c) {
		SharedPreferences settings = c.getSharedPreferences(
				"ShareWithTwitterActivity", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("access_token");
		editor.remove("access_secret");
		editor.remove("riversip_twitter_user");
		editor.remove("riversip_twitter_key");
		editor.commit();
	}

	/**
	 * Only the token and the secret count. The stored user and key play no part.
	 */
	public static boolean isSignedIn(Context c) {
		SharedPreferences settings = c.getSharedPreferences(
				"ShareWithTwitterActivity", Context.MODE_PRIVATE);
		return settings.getString("access_token", null) != null
				&& settings.getString("access_secret", null) != null;
	}

	/**
	 * A Twitter instance with the stored access token, or null while signed out.
	 */
	public static Twitter prepareTwitterInstanceForThumbnails(Context c) {
		// Guards against building an instance with null credentials.
		if (!isSignedIn(c)) {
			return null;
		}
		SharedPreferences settings = c.getSharedPreferences(
				"ShareWithTwitterActivity", Context.MODE_PRIVATE);
		AccessToken token = new AccessToken(settings.getString("access_token", null),
				settings.getString("access_secret", null));
		return new TwitterFactory(makeConfiguration()).getInstance(token);
	}

	/**
	 * Touches only the user and key entries, so it never changes isSignedIn.
	 */
	public static void register(Context c, String username, String twitterKey) {
		SharedPreferences settings = c.getSharedPreferences(
				"ShareWithTwitterActivity", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("riversip_twitter_user", username);
		editor.putString("riversip_twitter_key", twitterKey);
		editor.commit();
	}

	/**
	 * Removes the user and key but leaves the token, so the user stays signed in to Twitter.
	 */
	public static void invalidateSocial(Context c) {
		SharedPreferences settings = c.getSharedPreferences(
				"ShareWithTwitterActivity", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("riversip_twitter_user");
		editor.remove("riversip_twitter_key");
		editor.commit();
	}

	public static String[] getSigningCredentials(Context c) {
		SharedPreferences settings = c.getSharedPreferences(
				"ShareWithTwitterActivity", Context.MODE_PRIVATE);

		// Order matters to callers: token, secret, user, key; all null while signed out, and the
		// key null until register has run.
		String[] creds = new String[] {
				settings.getString("access_token", null),
				settings.getString("access_secret", null),
				settings.getString("riversip_twitter_user", null),
				settings.getString("riversip_twitter_key", null) };
		return creds;
	}
}
