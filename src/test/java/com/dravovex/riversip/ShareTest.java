/*
 * Robolectric tests that drive the app's share paths against a fresh ContentServer. They cover
 * mailing an article, posting it through the Facebook and Twitter sign-in activities, and sharing
 * the app itself from the action bar and from a later prompt. The article tests build
 * TabsFragmentActivity, tap Top News' first article to capture its RelatedItem in the article
 * field, and turn each requested activity start into a real activity with next. Assertions read
 * the started intents, the latest dialog or toast, and the requests the server recorded.
 * SocialTest reuses the static helpers next, select and find.
 */
package com.dravovex.riversip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.dravovex.riversip.api.RelatedItem;

import contentserver.ContentServer;

import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * Set before every test from Host.freshProcess; tests call recorded(...) on it to see what the
	 * app sent, and url() to fetch the pages it serves.
	 */
	private ContentServer server;
	/**
	 * Filled by tapFirstArticle with the item behind the tapped row, so assertions can build the
	 * expected title and uri; it keeps its old value if no row is a DisplayedArticle.
	 */
	private RelatedItem article;

	@Before
	public void freshProcess() {
		// A new server per test, so the request counts asserted below are taken on this instance
		// only.
		server = Host.freshProcess();
	}

	/** Taps Top News' first article. */
	private void tapFirstArticle(TabsFragmentActivity main) {
		// The Top News fragment is looked up by tag; the cast fails if that tag holds another
		// fragment type.
		ListView list = ((NewsListFragment3) main.getSupportFragmentManager().findFragmentByTag("Top News")).getListView();
		// Walks the adapter from the top, skips rows of other types and stops at the first
		// DisplayedArticle; if there is none, nothing is clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof DisplayedArticle) {
				article = ((DisplayedArticle) list.getAdapter().getItem(i)).article;
				// A null view is passed and the position doubles as the row id, so the list's
				// click listener sees only position and id.
				list.performItemClick(null, i, i);
				break;
			}
		}
		// Settled so the activity start the click requests is recorded before next reads it.
		Host.settle();
	}

	/** Opens Top News' first article the way a tap does and returns its screen. */
	private ViewArticleActivity openFirstArticle() {
		// setup() takes the activity through create, start, resume and visible before the first
		// settle.
		TabsFragmentActivity main = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		Host.settle();
		tapFirstArticle(main);
		// The tap only queues an intent on the main activity; next builds the article screen from
		// it.
		return (ViewArticleActivity) next(main);
	}

	/**
	 * getNextStartedActivity removes the oldest queued intent, so a second call yields the
	 * following start. The activity is built with that intent so its extras reach onCreate. If
	 * nothing was started, the null intent makes classOf throw a NullPointerException.
	 */
	static Activity next(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		Activity a = (Activity) Robolectric.buildActivity(classOf(next), next).setup().get();
		Host.settle();
		return a;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			// Rethrown unchecked so next and its callers need not declare it; it means the intent
			// names a class not on the test classpath.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Fills a fresh MenuBuilder through the activity's own onCreatePanelMenu, then selects the
	 * item with that id as a tap would, and settles. An id the activity did not add makes findItem
	 * return null, and that null is handed on to onMenuItemSelected.
	 */
	static void select(Activity activity, int itemId) {
		// Android's own menu: Robolectric's RoboMenu gives a sub-menu no item, which ABS wraps.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
		Host.settle();
	}

	/** The view showing this text (or hint). */
	static View find(View view, String text) {
		// Depth-first: a view is tested before its children, a TextView matches on exact text or
		// hint, and the first match in child order wins.
		if (view instanceof TextView && (text.equals(((TextView) view).getText().toString()) || text.equals(String.valueOf(((TextView) view).getHint())))) {
			return view;
		}
		// For a view that is not a group the loop guard fails at once, so leaves that do not match
		// fall through to null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void anArticleSharedByMailOpensAChooserWithItsTitleAndLink() {
		ViewArticleActivity view = openFirstArticle();
		select(view, R.id.item_share_email);

		// The mail item starts a chooser that wraps the send intent, so the mail itself is read
		// from the chooser's EXTRA_INTENT.
		Intent chooser = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(article.title + " (via Riversip)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body is built from the captured article: a fixed lead-in with its title, the store
		// link on its own line, then the article uri on the last line.
		assertEquals("Read this: " + article.title + "\n\nFound with the football news app: https://play.google.com/store/apps/details?id=com.dravovex.riversip\n" + article.uri,
				mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void anArticleSharedOnFacebookSignsInShowsTheFeedDialogAndIsReported() {
		ViewArticleActivity view = openFirstArticle();
		select(view, R.id.item_share_facebook);
		// The Facebook item starts the sign-in activity; building it through next runs that flow
		// against this test's server.
		Activity facebook = next(view);

		// The feed dialog is the latest dialog shown; its link line must carry the article uri,
		// and its Share button posts.
		Dialog feed = ShadowDialog.getLatestDialog();
		assertTrue(feed.isShowing());
		assertNotNull(find(feed.getWindow().getDecorView(), "link: " + article.uri));
		find(feed.getWindow().getDecorView(), "Share").performClick();
		Host.settle();

		// After the post, the sign-in activity is finishing, a Posted toast shows, and exactly one
		// item_shared.do request carries the article uri in its uuri header.
		assertTrue(facebook.isFinishing());
		assertEquals("Posted", ShadowToast.getTextOfLatestToast());
		List<ContentServer.Recorded> shared = server.recorded("item_shared.do");
		assertEquals(1, shared.size());
		assertEquals(article.uri, shared.get(0).headers.get("uuri"));
	}

	@Test
	public void anArticleSharedOnTwitterSignsInTakesTheEditedTextAndPostsIt() throws Exception {
		ViewArticleActivity view = openFirstArticle();
		select(view, R.id.item_share_twitter);
		Activity twitter = next(view);

		// The authorization page, as the WebView would show it; its link leads to the callback.
		WebView page = (WebView) ((ViewGroup) twitter.findViewById(android.R.id.content)).getChildAt(0);
		// The sign-in activity loads the server's authorize page into its WebView; the test
		// fetches that page itself and takes the href of the element with id allow.
		String authorize = shadowOf(page).getLastLoadedUrl();
		assertTrue(authorize, authorize.startsWith(server.url() + "/twitter/oauth/authorize?oauth_token="));
		String html = new String(new URL(authorize).openStream().readAllBytes(), "UTF-8");
		Matcher allow = Pattern.compile("id=\"allow\" href=\"([^\"]+)\"").matcher(html);
		assertTrue(html, allow.find());
		// The href's HTML-escaped ampersands are unescaped first; true from the client means the
		// app handled the callback address itself instead of loading it.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, allow.group(1).replace("&amp;", "&")));
		Host.settle();

		// The callback opens an editor dialog whose view is an EditText pre-filled with title, uri
		// and store link; the text is replaced so the post can be told apart from the default.
		AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
		EditText text = (EditText) shadowOf(editor).getView();
		assertEquals(article.title + " " + article.uri + " via https://play.google.com/store/apps/details?id=com.dravovex.riversip", text.getText().toString());
		text.setText("Worth a read " + article.uri);
		editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();

		List<ContentServer.Recorded> posted = server.recorded("statuses/update");
		assertEquals(1, posted.size());
		// The status is form-encoded in the request body; URLEncoder writes spaces as +, so they
		// are turned into %20 to match what the app sends.
		assertTrue(posted.get(0).body, posted.get(0).body.contains("status=" + URLEncoder.encode("Worth a read " + article.uri, "UTF-8").replace("+", "%20")));
		assertEquals("Posted", ShadowToast.getTextOfLatestToast());
		assertEquals(article.uri, server.recorded("item_shared.do").get(0).headers.get("uuri"));
	}

	@Test
	public void theAppIsSharedByClipboardFromTheActionBarAndByMailFromThePrompt() {
		String appURL = "https://play.google.com/store/apps/details?id=com.dravovex.riversip";
		// A user who first started the app four days ago: the share-app prompt (three days on) is due.
		RuntimeEnvironment.getApplication().getSharedPreferences("PREF_RIVERSIP", 0).edit()
				.putString("tasks", "[{\"taskId\":1,\"invocationTime\":" + (System.currentTimeMillis() - 24L * 3600 * 1000) + "}]").commit();
		// Built only after the task list is stored, so the main screen starts with that task
		// already in PREF_RIVERSIP.
		ActivityController<TabsFragmentActivity> controller = Robolectric.buildActivity(TabsFragmentActivity.class).setup();
		TabsFragmentActivity main = controller.get();
		Host.settle();

		// The action bar's share button opens a list dialog in which item 3 copies the link,
		// checked through the clipboard's first clip item and the toast.
		main.getSupportActionBar().getCustomView().findViewById(R.id.share_bar_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		Host.settle();
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(appURL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Link copied", ShadowToast.getTextOfLatestToast());

		// Back from an article, the prompt; its "Share this app" offers the same ways.
		tapFirstArticle(main);
		// Replays the lifecycle of coming back from the article screen; the prompt is expected as
		// the latest dialog after that resume.
		controller.pause().stop().restart().start().resume();
		Host.settle();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Share this app", shadowOf(prompt).getItems()[0].toString());
		// Choosing Share this app opens the share list again, where item 2 is mail; the mail is
		// read from the chooser's EXTRA_INTENT and must end with the store link on its own line.
		shadowOf(prompt).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Host.settle();
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + appURL));
	}
}
