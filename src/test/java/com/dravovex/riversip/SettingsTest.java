/*
 * Robolectric tests drive the More tab's SettingsFragment list through its adapter: rows are bound
 * with getView, found by their title text and clicked or toggled. Each setting's effect is then
 * checked where it lands, in SharedData flags, started activities and services, the fragments an
 * article screen adds, or requests recorded by the content server. Moves between screens are
 * played out by hand with follow and back in Android's pause, start and stop order. Restarts put
 * Host.freshProcess between stopping and starting, so only persisted settings survive.
 */
package com.dravovex.riversip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dravovex.riversip.api.RelatedItem;
import com.dravovex.riversip.extra.RiversipApplication;
import com.dravovex.riversip.extra.SharedData;

import contentserver.ContentServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The More tab (SettingsFragment): its rows, its switches and what they govern. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void freshProcess() {
		// Every test starts from the state of a newly started process.
		Host.freshProcess();
	}

	@Test
	public void moreTabShowsItsRowsKeepsASwitchAfterARestartAndOpensFeedback() {
		ActivityController<TabsFragmentActivity> main = start();
		ListView more = openMore(main);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < more.getAdapter().getCount(); i++) {
			titles.add(title(row(more, i)));
		}
		// Section headings are rows too, and the like row after Help has none of the title views,
		// so it reads as null.
		assertEquals(Arrays.asList("Notifications", "Turn on notifications", "Recent notifications", "Reading", "Show tips", "Social summaries",
				"Use the device browser", "Skip preview", "Social networks", "Twitter", "Facebook", "About", "Share this app", "Rate this app",
				"Send feedback", "Help", null, "Version"), titles);
		// The Version row shows its value in text2.
		assertEquals("3.0", ((TextView) row(more, titles.indexOf("Version")).findViewById(android.R.id.text2)).getText().toString());

		// Tips start on; one click clears the shared flag.
		CheckBox tips = check(more, "Show tips");
		assertTrue(tips.isChecked());
		tips.performClick();
		Host.settle();
		assertFalse(SharedData.userEnablesTips);

		// the first run's help comes up before the user leaves
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		main.pause().stop();
		Host.settle();
		Host.freshProcess();
		main = start();
		more = openMore(main);
		// After a new process the switch shows the stored value, not the default.
		assertFalse("kept after a restart", check(more, "Show tips").isChecked());

		// Send feedback opens SimpleFragmentWrapperActivity with a SimpleFeedbackFragment as its
		// content.
		tap(more, "Send feedback");
		SimpleFragmentWrapperActivity screen = follow(main, SimpleFragmentWrapperActivity.class).get();
		assertTrue(screen.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SimpleFeedbackFragment);
	}

	@Test
	public void deviceBrowserAndSkipPreviewDecideWhereAnArticleOpens() {
		ActivityController<TabsFragmentActivity> main = start();
		// Device browser on, with skip preview left at its default.
		check(openMore(main), "Use the device browser").performClick();
		Host.settle();

		ActivityController<ViewArticleActivity> opened = openAnArticle(main);
		ViewArticleActivity article = opened.get();
		// The item the preview shows; its uri is the link the preview's WebViewClient is asked
		// about.
		RelatedItem item = ((ViewPreviewFragment) article.getSupportFragmentManager().findFragmentByTag("ViewPreviewFragment")).getArticle();
		WebView preview = (WebView) article.findViewById(R.id.webview);
		// the preview's "Read the full story" link
		shadowOf(preview).getWebViewClient().shouldOverrideUrlLoading(preview, item.uri);
		// With the device browser on, the link leaves the app as an ACTION_VIEW for that uri and
		// no in-app web fragment is added.
		Host.settle();
		Intent out = shadowOf(article).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals(item.uri, out.getDataString());
		assertNull(article.getSupportFragmentManager().findFragmentByTag("RiversipWebViewFragment"));
		back(main, opened);

		ListView more = openMore(main);
		// Device browser off and skip preview on, so the next article goes straight to
		// RiversipWebViewFragment.
		check(more, "Use the device browser").performClick();
		check(more, "Skip preview").performClick();
		Host.settle();
		article = openAnArticle(main).get();
		assertNull(article.getSupportFragmentManager().findFragmentByTag("ViewPreviewFragment"));
		assertNotNull("the full page at once, in the app", article.getSupportFragmentManager().findFragmentByTag("RiversipWebViewFragment"));
	}

	/** Another main screen's More tab takes the like button over; the first one's like row, rebound in a new session, reloads it. */
	@Test
	public void aLikeRowReboundInANewSessionReloadsTheButtonWhereverItIs() throws Exception {
		ActivityController<TabsFragmentActivity> first = start();
		ListView more = openMore(first);
		// The like row is the one right after Help; likeRow is kept so it can be passed back later
		// as the view to rebind.
		int like = position(more, "Help") + 1;
		View likeRow = row(more, like);
		// the first run's help comes up before the user leaves
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		first.pause().stop();
		ActivityController<TabsFragmentActivity> other = start();
		ListView otherMore = openMore(other);
		// In the second main screen's More tab the like button is the first child of its row.
		WebView button = (WebView) ((ViewGroup) row(otherMore, like)).getChildAt(0);
		other.pause().stop();
		// lastBackgroundTime is a private static field; pushing it 301000 ms into the past makes
		// the first screen's resume count as a new session.
		Field last = RiversipApplication.class.getDeclaredField("lastBackgroundTime");
		last.setAccessible(true);
		last.setLong(null, System.currentTimeMillis() - 301000);
		first.restart().start().resume();
		// Reloads are counted first, so only a reload caused by the rebinding is measured.
		int loads = shadowOf(button).getReloadInvocations();
		// the list binds its row again
		more.getAdapter().getView(like, likeRow, more);
		// Rebinding the first screen's old row must reload the button exactly once, even though it
		// now sits in the other screen's row.
		assertEquals(loads + 1, shadowOf(button).getReloadInvocations());
	}

	@Test
	public void withTipsOffNoTipFollowsTheHelp() {
		ActivityController<TabsFragmentActivity> main = start();
		// Tips off, then back to Top News, where the help appears after a second of idling.
		check(openMore(main), "Show tips").performClick();
		Host.settle();
		tab(main, "Top News");

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View decor = main.get().getWindow().getDecorView();
		decor.findViewById(R.id.get_started).performClick();
		Host.settle();
		// With tips off, get_started leaves no tips_screen behind.
		assertNull(decor.findViewById(R.id.tips_screen));
	}

	@Test
	public void notificationsSwitchUnregistersAndRegistersWithC2dm() {
		ActivityController<TabsFragmentActivity> main = start();
		ListView more = openMore(main);

		// The first click turns notifications off; the service intent it starts is read before
		// settling and must be a C2DM UNREGISTER.
		check(more, "Turn on notifications").performClick();
		Intent c2dm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Host.settle();
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", c2dm.getAction());
		assertFalse(SharedData.userEnabledNotifications);

		// The second click turns them back on with a REGISTER.
		check(more, "Turn on notifications").performClick();
		c2dm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Host.settle();
		assertEquals("com.google.android.c2dm.intent.REGISTER", c2dm.getAction());
		assertTrue(SharedData.userEnabledNotifications);
	}

	@Test
	public void socialSummariesSwitchDecidesWhetherTheSocialHostIsAsked() {
		// The handle is taken before start, so its recorded requests cover the whole test.
		ContentServer server = Host.server();
		ActivityController<TabsFragmentActivity> main = start();
		// Facebook's screen is opened and left to sign in, then recorded requests are cleared so
		// only later traffic counts.
		tap(openMore(main), "Facebook");
		back(main, follow(main, ShareWithFacebookActivity.class));
		assertTrue(ShareWithFacebookActivity.isSignedIn(main.get()));
		server.clearRecorded();

		// Summaries off: showing Top News sends nothing under /social/.
		check(openMore(main), "Social summaries").performClick();
		Host.settle();
		tab(main, "Top News");
		assertEquals(0, server.recorded("/social/").size());

		// Summaries back on: showing Top News is expected to register the user once.
		check(openMore(main), "Social summaries").performClick();
		Host.settle();
		tab(main, "Top News");
		// the summaries held are dropped, and the new one first registers the signed-in user
		assertEquals(1, server.recorded("/social/premier/api/register.json").size());
	}

	private static ActivityController<TabsFragmentActivity> start() {
		// setup plus settle, so the tabs and their fragments exist before a test looks them up.
		ActivityController<TabsFragmentActivity> main = Robolectric.buildActivity(TabsFragmentActivity.class).setup();
		Host.settle();
		return main;
	}

	private static void tab(ActivityController<TabsFragmentActivity> main, String tag) {
		((TabHost) main.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		Host.settle();
	}

	private static ListView openMore(ActivityController<TabsFragmentActivity> main) {
		tab(main, "More");
		// The More tab's fragment carries the same tag as its tab.
		return ((SettingsFragment) main.get().getSupportFragmentManager().findFragmentByTag("More")).getListView();
	}

	/** The row at a position as the list binds it. */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String title(View row) {
		// Rows of different kinds keep their title in different views, tried in this order; null
		// when none is present, as with the like row.
		for (int id : new int[] { R.id.title, android.R.id.text1, R.id.category_title }) {
			if (row.findViewById(id) != null) {
				return ((TextView) row.findViewById(id)).getText().toString();
			}
		}
		return null;
	}

	/**
	 * Returns the first row whose title matches, so titles must be unique for the right row to be
	 * found.
	 */
	private static int position(ListView list, String title) {
		int i = 0;
		while (!title.equals(title(row(list, i)))) {
			i++;
		}
		return i;
	}

	/** The switch of the row with that title. */
	private static CheckBox check(ListView list, String title) {
		// Binds the row afresh and returns its switch_cell_checkbox.
		return (CheckBox) row(list, position(list, title)).findViewById(R.id.switch_cell_checkbox);
	}

	private static void tap(ListView list, String title) {
		int i = position(list, title);
		// Clicks with a freshly bound row, passing the position as the id.
		list.performItemClick(row(list, i), i, i);
		Host.settle();
	}

	/** Opens the screen the main screen started, as Android would. */
	private static <T extends Activity> ActivityController<T> follow(ActivityController<TabsFragmentActivity> main, Class<T> screen) {
		// Pause, build the activity from the last started intent, then stop, which is the order
		// Android uses.
		main.pause();
		ActivityController<T> next = Robolectric.buildActivity(screen, shadowOf(main.get()).getNextStartedActivity()).setup();
		main.stop();
		Host.settle();
		return next;
	}

	/** Leaves that screen for the main one. */
	private static void back(ActivityController<TabsFragmentActivity> main, ActivityController<? extends Activity> screen) {
		// The mirror of follow: pause the screen, bring the main screen back through resume, then
		// stop and destroy the screen.
		screen.pause();
		main.restart().start().resume();
		screen.stop().destroy();
		Host.settle();
	}

	/** Taps Top News' first article and opens the screen it starts. */
	private static ActivityController<ViewArticleActivity> openAnArticle(ActivityController<TabsFragmentActivity> main) {
		// Shows Top News first so its fragment and list are attached.
		tab(main, "Top News");
		ListView list = ((NewsListFragment3) main.get().getSupportFragmentManager().findFragmentByTag("Top News")).getListView();
		int i = 0;
		// Skips rows that are not articles, then clicks the first article and follows the screen
		// it starts.
		while (!(list.getAdapter().getItem(i) instanceof DisplayedArticle)) {
			i++;
		}
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		Host.settle();
		return follow(main, ViewArticleActivity.class);
	}
}
