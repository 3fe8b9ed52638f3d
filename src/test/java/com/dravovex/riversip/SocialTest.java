/*
 * Robolectric tests of the app's registration with its social host. A signed-in user is registered
 * once through /api/register.json, and later loads go through /social/ with the key that
 * registration stored. A refused registration or refused social load leads to asking, forgetting
 * or registering again. Sign-in state comes either from the More tab's Facebook row or from
 * writing a sign-in activity's preferences before TabsFragmentActivity is built. Loads are forced
 * by switching the Top News perspective, and results are read from recorded requests, the latest
 * AlertDialog and the getSigningCredentials arrays.
 */
package com.dravovex.riversip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;

import com.dravovex.riversip.api.RealSummaryObjectized;
import com.dravovex.riversip.extra.RiversipApplication;

import contentserver.ContentServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {

	/**
	 * Fresh per test; register and social requests are counted on it.
	 */
	private ContentServer server;

	@Before
	public void freshProcess() {
		server = Host.freshProcess();
	}

	/** Taps the More tab's row titled so. */
	static void tapSetting(TabsFragmentActivity main, String title) {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("More");
		Host.settle();
		// Each row is rendered fresh with getView and searched with ShareTest.find, since list
		// children may not be laid out yet. Only the first matching row is clicked, and nothing
		// happens if none matches.
		ListView list = ((SettingsFragment) main.getSupportFragmentManager().findFragmentByTag("More")).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (ShareTest.find(list.getAdapter().getView(i, null, list), title) != null) {
				list.performItemClick(null, i, i);
				break;
			}
		}
		Host.settle();
	}

	/** Top News in another perspective: a load, where the one held would serve for a minute. */
	private static void loadTopNews(TabsFragmentActivity main, int perspective) {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Top News");
		Host.settle();
		// Selecting a perspective item through the options menu is what makes the list load again.
		ShareTest.select(main, perspective);
	}

	@Test
	public void aSignedInUserRegistersOnceAndThenLoadsThroughTheSocialHost() {
		TabsFragmentActivity main = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		Host.settle();
		tapSetting(main, "Facebook");
		Activity signin = ShareTest.next(main);
		// The sign-in activity is expected to finish by itself once signed in.
		assertTrue(signin.isFinishing());

		loadTopNews(main, R.id.perspective_Latest);
		// Registration happens on the next load, not at sign-in, and its body names the network.
		List<ContentServer.Recorded> register = server.recorded("/api/register.json");
		assertEquals(1, register.size());
		assertTrue(register.get(0).body, register.get(0).body.contains("\"networkName\":\"Facebook\""));
		// Credentials 2 and 3 are the user name and server key that the summary request below
		// sends as userName and serverKey.
		String[] credentials = ShareWithFacebookActivity.getSigningCredentials(RuntimeEnvironment.getApplication());
		assertNotNull(credentials[2]);
		assertNotNull(credentials[3]);

		loadTopNews(main, R.id.perspective_Week);
		// A second load in the Week perspective must not register again.
		assertEquals(1, server.recorded("/api/register.json").size());
		List<ContentServer.Recorded> social = server.recorded("/social/");
		ContentServer.Recorded summary = social.get(social.size() - 1);
		// That load goes to the social host with 168 in the summary path. Its body lists network,
		// key and user, and the stored summary for All Topics at 168 is marked as from the Social
		// Server.
		assertTrue(summary.path, summary.path.contains("/get_real_summary/168/All%20Topics/0/15.json"));
		assertEquals("[{\"networkName\":\"Facebook\",\"serverKey\":\"" + credentials[3] + "\",\"userName\":\"" + credentials[2] + "\"}]", summary.body);
		assertEquals("Social Server", ((RiversipApplication) main.getApplication()).getStoredSummary("All Topics", 168, 0).sourceServer);
	}

	/** Preferences as a sign-in left them (the keys ShareWithTwitterActivity keeps). */
	private static void signedInToTwitterWith(String token) {
		// Writes only the token and a secret derived from it; the test below expects the server to
		// refuse registration for this token.
		RuntimeEnvironment.getApplication().getSharedPreferences("ShareWithTwitterActivity", 0).edit()
				.putString("access_token", token).putString("access_secret", token + "secret").commit();
	}

	@Test
	public void aRefusedRegistrationAsksToSignInAgainOrForgetTheNetwork() {
		Context app = RuntimeEnvironment.getApplication();
		signedInToTwitterWith("4242-revoked");
		TabsFragmentActivity main = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		Host.settle();
		// Building the main screen registers at once, and the refusal shows this dialog.
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your Twitter sign-in is no longer valid. Sign in again?", shadowOf(asked).getMessage().toString());
		// The neutral button keeps the sign-in, which isSignedIn then confirms.
		asked.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.settle();
		assertTrue(ShareWithTwitterActivity.isSignedIn(app));

		// The next load is refused again, and its negative button, labelled Forget Twitter, clears
		// all four credentials and starts no sign-in.
		loadTopNews(main, R.id.perspective_Latest);
		asked = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Forget Twitter", asked.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle();
		assertArrayEquals(new String[4], ShareWithTwitterActivity.getSigningCredentials(app));
		assertNull(shadowOf(main).getNextStartedActivity());

		// Signed in again with the same token for a third refusal: the positive button also clears
		// the credentials but starts the sign-in activity with is403 set.
		signedInToTwitterWith("4242-revoked");
		loadTopNews(main, R.id.perspective_Week);
		asked = ShadowAlertDialog.getLatestAlertDialog();
		asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertArrayEquals(new String[4], ShareWithTwitterActivity.getSigningCredentials(app));
		Intent signin = shadowOf(main).getNextStartedActivity();
		assertEquals(ShareWithTwitterActivity.class.getName(), signin.getComponent().getClassName());
		assertTrue(signin.getBooleanExtra("is403", false));
		// Three register attempts in all, one per refusal.
		assertEquals(3, server.recorded("/api/register.json").size());
	}

	@Test
	public void aRefusedSocialLoadForgetsTheKeyFallsBackAndRegistersAgain() {
		Context app = RuntimeEnvironment.getApplication();
		// Preferences hold an access token, a user and a server key that the social host refuses.
		app.getSharedPreferences("ShareWithFacebookActivity", 0).edit().putString("access_token", "fb-token")
				.putString("riversip_facebook_user", "facebook-user-0").putString("riversip_facebook_key", "sk-unknown").commit();
		TabsFragmentActivity main = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		Host.settle();
		// The first load goes to the social path with the stored key. After the refusal the key,
		// credentials[3], is cleared while the token stays, and the shown summary comes from the
		// Main Server with clusters in it.
		assertTrue(server.recorded("/social/premier/api4_5/").get(0).body.contains("sk-unknown"));
		String[] credentials = ShareWithFacebookActivity.getSigningCredentials(app);
		assertEquals("fb-token", credentials[0]);
		assertNull(credentials[3]);
		RealSummaryObjectized shown = ((RiversipApplication) main.getApplication()).getStoredSummary("All Topics", 24, 0);
		assertEquals("Main Server", shown.sourceServer);
		assertTrue(shown.getClusters().size() > 0);

		// With the key gone, the next load registers once more and a new key is stored.
		loadTopNews(main, R.id.perspective_Latest);
		assertEquals(1, server.recorded("/api/register.json").size());
		assertNotNull(ShareWithFacebookActivity.getSigningCredentials(app)[3]);
	}
}
