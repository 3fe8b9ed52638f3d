package com.dravovex.riversip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.android.internal.view.menu.MenuBuilder;
import com.dravovex.riversip.api.Cluster;
import com.dravovex.riversip.api.ClusterExtensionMethods;
import com.dravovex.riversip.api.RealSummaryObjectized;
import com.dravovex.riversip.api.RelatedItem;
import com.dravovex.riversip.extra.RiversipApplication;
import com.dravovex.riversip.services.RiversipEngine;
import com.dravovex.riversip.services.RiversipService;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The news lists of the football app: perspectives, paging, drilling into a topic, My News, the
 * network error, the page ad; and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingNewsTest {

	/**
	 * Followed by hours/topic/offset/count. For example 24/All%20Topics/0/15 is Day's first 15,
	 * 168 (7 × 24) is Week, and 0 is Latest.
	 */
	private static final String SUMMARY = "/premier/api4_5/root/get_real_summary/";

	private contentserver.ContentServer server;
	private ActivityController<TabsFragmentActivity> controller;
	private TabsFragmentActivity activity;

	@Before
	public void freshProcess() {
		server = Host.freshProcess();
	}

	@Test
	public void perspectiveChangeReloadsTheListForThatPerspective() throws Exception {
		start();
		List<String> day = articles("Top News");
		// Day is the perspective a new user starts on.
		assertEquals(leads(SUMMARY + "24/All%20Topics/0/15.json"), day);

		// the Week tab of the perspectives bar in the action bar
		MenuBuilder menu = menu();
		menu.findItem(R.id.change_perspective).getActionView().findViewById(R.id.perspective_week).performClick();
		Host.settle();
		List<String> week = articles("Top News");
		assertEquals(leads(SUMMARY + "168/All%20Topics/0/15.json"), week);
		assertFalse(week.equals(day));

		// Latest from the perspective submenu
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.perspective_Latest));
		Host.settle();
		assertEquals(leads(SUMMARY + "0/All%20Topics/0/15.json"), articles("Top News"));
	}

	/** A stored perspective that cannot be read: the stored values are reset and the app starts on Day. */
	@Test
	public void anUnreadableStoredPerspectiveIsReset() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("PREF_RIVERSIP", 0).edit().putString("PREF_PERSPECTIVE", "Month").commit();
		start();
		assertEquals(leads(SUMMARY + "24/All%20Topics/0/15.json"), articles("Top News"));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextFifteen() throws Exception {
		start();
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(R.id.perspective_Latest));
		Host.settle();
		ListView list = list("Top News");
		// A LoadingCell as the last row means more pages can be asked for.
		assertTrue(list.getAdapter().getItem(list.getAdapter().getCount() - 1) instanceof LoadingCell);

		scrollToEnd(list);
		assertEquals(getString(R.string.loading), ShadowToast.getTextOfLatestToast());
		// The second page is asked for exactly once, at offset 15.
		assertEquals(1, server.recorded(SUMMARY + "0/All%20Topics/15/15.json").size());
		List<String> all = leads(SUMMARY + "0/All%20Topics/0/15.json");
		all.addAll(leads(SUMMARY + "0/All%20Topics/15/15.json"));
		assertEquals(16, all.size());
		// Both pages hold 16 articles in all, shown in the server's order.
		assertEquals(all, articles("Top News"));
		assertFalse(list.getAdapter().getItem(list.getAdapter().getCount() - 1) instanceof LoadingCell);
	}

	/** The first page was kept from an older snapshot of the server: it is fetched again. */
	@Test
	public void aLaterPageOfANewerSnapshotReplacesTheEarlierPages() throws Exception {
		start();
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(R.id.perspective_Latest));
		Host.settle();
		RiversipApplication app = (RiversipApplication) activity.getApplication();
		RealSummaryObjectized older = summary(SUMMARY + "0/All%20Topics/0/15.json");
		// Prepared with the same call as a fetched Latest page at offset 0, then made a minute
		// older than the stored one.
		RiversipEngine.getRealSummaryObjectized(older, "All Topics", "Main Server", 0, 0);
		older.creationDate = app.getStoredSummary("All Topics", 0, 0).creationDate - 60000;
		// Reversed so that the old first page would show a different order if it were kept.
		Collections.reverse(older.getClusters());
		app.storeSummary(older);

		scrollToEnd(list("Top News"));
		List<String> all = leads(SUMMARY + "0/All%20Topics/0/15.json");
		all.addAll(leads(SUMMARY + "0/All%20Topics/15/15.json"));
		// The expected order is the server's, so the first page was fetched again.
		assertEquals(all, articles("Top News"));
	}

	@Test
	public void aTopicHeaderDrillsIntoThatTopicAndUpOrBackReturns() throws Exception {
		start();
		List<String> top = articles("Top News");
		ListView list = list("Top News");
		RealSummaryObjectized day = summary(SUMMARY + "24/All%20Topics/0/15.json");
		List<String> manCity = new ArrayList<String>();
		for (Cluster c : day.getClusters()) {
			if (ClusterExtensionMethods.bestFiledUnder(c).equals("Manchester City")) {
				manCity.add(ClusterExtensionMethods.leadingItem(c).title);
			}
		}
		assertEquals(2, manCity.size());

		// Way 0 uses the up arrow (android.R.id.home); way 1 uses Back. Both must leave the
		// drilled-in list without finishing.
		for (int way = 0; way < 2; way++) {
			tap(list, rowOf(list, "Manchester City"));
			Host.settle();
			assertEquals(manCity, articles("Top News"));
			assertTrue(homeAsUp());

			if (way == 0) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
			} else {
				activity.onBackPressed();
			}
			Host.settle();
			assertEquals(top, articles("Top News"));
			assertFalse(homeAsUp());
			assertFalse(activity.isFinishing());
		}
	}

	/** Back after more than five minutes away, the list is asked for again and keeps what it loads. */
	@Test
	public void aNewSessionKeepsTheNewsItLoads() throws Exception {
		start();
		List<String> top = articles("Top News");
		controller.pause();
		Field last = RiversipApplication.class.getDeclaredField("lastBackgroundTime");
		last.setAccessible(true);
		// The field is static. 301000 ms is five minutes and one second, just past the five
		// minutes after which a new session begins.
		last.setLong(null, System.currentTimeMillis() - 301000);
		controller.resume();
		Host.settle();
		assertEquals(top, articles("Top News"));
		ListView list = list("Top News");
		tap(list, rowOf(list, "Manchester City"));
		Host.settle();
		// Drilling into the topic still finds its two articles, so the news loaded for the new
		// session was kept.
		assertEquals(2, articles("Top News").size());
	}

	/** The first run's help resets Top News to all news with one request, however often the list was built. */
	@Test
	public void helpAsksForAllNewsOnce() throws Exception {
		controller = Robolectric.buildActivity(TabsFragmentActivity.class).setup();
		activity = controller.get();
		Host.settle();
		MenuBuilder menu = menu();
		// Switching to Week and back to Day builds Top News more than once before the help resets
		// it.
		for (int perspective : new int[] { R.id.perspective_Week, R.id.perspective_Day }) {
			activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(perspective));
			Host.settle();
		}
		((RiversipApplication) activity.getApplication()).getStoredSummary("All Topics", 24, 0).localCreationTime -= 61000;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		int asked = 0;
		// Every started service is drained; only those with COMMAND 6 are counted, and exactly one
		// is expected.
		for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null;) {
			asked += intent.getIntExtra("COMMAND", 0) == 6 ? 1 : 0;
		}
		assertEquals(1, asked);
	}

	/** A main screen that is gone no longer follows the up arrow of the lists. */
	@Test
	public void aClosedMainScreenNoLongerFollowsTheUpArrow() throws Exception {
		start();
		TabsFragmentActivity closed = activity;
		controller.pause().stop().destroy();
		activity = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		Host.settle();
		ListView list = list("Top News");
		tap(list, rowOf(list, "Manchester City"));
		Host.settle();
		assertTrue(homeAsUp());
		// The destroyed screen keeps no up arrow after a list on the new screen shows it.
		assertEquals(0, closed.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
	}

	@Test
	public void myNewsPromptsWithoutFavouritesAndShowsTheirNewsWithThem() throws Exception {
		start();
		TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
		tabs.setCurrentTabByTag("My News");
		Host.settle();
		ListView list = list("My News");
		assertEquals(Collections.emptyList(), articles("My News"));
		assertTrue(rows(list).contains(getString(R.string.no_items_no_topics_promp)));
		tap(list, rowOf(list, getString(R.string.show_me)));
		Host.settle();
		assertEquals("Topics", tabs.getCurrentTabTag());

		// stars two topics at their headers in Top News
		tabs.setCurrentTabByTag("Top News");
		Host.settle();
		list = list("Top News");
		for (String topic : new String[] { "Arsenal", "Liverpool" }) {
			// Each star is tapped on a freshly built row view for that topic's header.
			list.getAdapter().getView(rowOf(list, topic), null, list).findViewById(R.id.topicFavorite).performClick();
		}
		tabs.setCurrentTabByTag("My News");
		Host.settle();

		list = list("My News");
		TopicSelectorCell selector = (TopicSelectorCell) list.getAdapter().getItem(0);
		Gallery gallery = (Gallery) selector.setDataView(null, list).findViewById(R.id.topic_selector_children);
		Set<Object> selectorTopics = new HashSet<Object>();
		// Item 0 is the My News heading. The rest are the starred topics, compared as a set
		// because their order is not fixed.
		for (int i = 1; i < gallery.getAdapter().getCount(); i++) {
			selectorTopics.add(gallery.getAdapter().getItem(i));
		}
		assertEquals("My News", gallery.getAdapter().getItem(0));
		assertEquals(new HashSet<Object>(Arrays.asList("Arsenal", "Liverpool")), selectorTopics);
		// My News is asked for with both starred topics in the path.
		assertEquals(leads("/premier/api3/root/get_my_news/24/0/15/Arsenal/Liverpool.json"), articles("My News"));
		for (Object row : items(list)) {
			if (row instanceof DisplayedTopic) {
				assertTrue(row.toString(), Arrays.asList("Arsenal", "Liverpool").contains(row.toString()));
			}
		}
	}

	/** Football's Top News offers the server's sections above the list; picking one shows its news. */
	@Test
	public void theSectionSelectorOffersTheServersSectionsAndPickingOneShowsItsNews() throws Exception {
		start();
		ListView list = list("Top News");
		Gallery gallery = (Gallery) ((TopicSelectorCell) list.getAdapter().getItem(0)).setDataView(null, list).findViewById(R.id.topic_selector_children);
		List<Object> offered = new ArrayList<Object>();
		for (int i = 0; i < gallery.getAdapter().getCount(); i++) {
			offered.add(gallery.getAdapter().getItem(i));
		}
		List<Object> expected = new ArrayList<Object>(Arrays.asList(getString(R.string.riversip_tab_allnews)));
		// Item 0 is the All News label; the sections follow in the server's order.
		expected.addAll(Arrays.asList(new ObjectMapper().readValue(new URL(server.url() + "/premier/config/root/sections.json"), String[].class)));
		assertEquals(expected, offered);

		// Position 2 is the server's second section.
		gallery.performItemClick(gallery.getAdapter().getView(2, null, gallery), 2, 2);
		Host.settle();
		assertEquals(leads(SUMMARY + "24/" + expected.get(2) + "/0/15.json"), articles("Top News"));
	}

	/** A summary kept from the last minute is shown again without asking the server; an older one is fetched again. */
	@Test
	public void aSummaryIsReusedForOneMinute() throws Exception {
		start();
		Application app = activity.getApplication();
		MenuBuilder menu = menu();
		List<String> day = articles("Top News");
		// 0 and 59 seconds old are reused, while 61 is fetched. Each Week then Day switch makes
		// Day look at its stored summary again.
		for (int secondsOld : new int[] { 0, 59, 61 }) {
			activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.perspective_Week));
			Host.settle();
			((RiversipApplication) app).getStoredSummary("All Topics", 24, 0).localCreationTime = System.currentTimeMillis() - secondsOld * 1000L;
			activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.perspective_Day));
			// Checked before settling, while any service that was started is still queued.
			assertEquals("summary " + secondsOld + " s old fetched", secondsOld > 60, shadowOf(app).peekNextStartedService() != null);
			Host.settle();
			assertEquals(day, articles("Top News"));
		}
	}

	/** Sources read more often lead their clusters; hits compare by the floor of their logarithm. */
	@Test
	public void theMostReadSourceLeadsItsCluster() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("PREF_RIVERSIP", 0).edit()
				.putString("sourceToHits", "{\"Matchday Wire\": 55, \"Pitchside News\": 54, \"Touchline Daily\": 21}").commit();
		start();
		RealSummaryObjectized day = ((RiversipApplication) activity.getApplication()).getStoredSummary("All Topics", 24, 0);
		// Matchday Wire (55 hits: 4) first, Touchline Daily and Pitchside News (21, 54: 3) as served, unread sources (0) last
		assertEquals(Arrays.asList(102L, 101L, 103L), itemIDs(day, 1));
		assertEquals(Arrays.asList(303L, 302L, 301L), itemIDs(day, 3));
		List<String> leads = new ArrayList<String>();
		for (Cluster c : day.getClusters()) {
			leads.add(c.getRelatedItems().get(0).title);
		}
		assertEquals(leads, articles("Top News"));
	}

	/** Football boosts prominence logarithmically and scales small ranks up to 5 until a larger one is seen. */
	@Test
	public void footballDisplayRanks() throws Exception {
		start();
		RealSummaryObjectized summary = RiversipEngine.getRealSummaryFromStream(new ByteArrayInputStream(
				"{\"clusters\": [{\"prominence\": 0.2}, {\"prominence\": 100}, {\"prominence\": 0.1}]}".getBytes("UTF-8")));
		RiversipEngine.getRealSummaryObjectized(summary, "All Topics", "Main Server", 24, 0);
		// The first cluster's rank, 4·ln 1.2 ≈ 0.73, is scaled up to 5 because no rank above 5 has
		// been seen yet.
		assertEquals(5, summary.getClusters().get(0).displayRank, 1e-9);
		// 4·ln(1 + 100) ≈ 18.46.
		assertEquals(4 * Math.log(101), summary.getClusters().get(1).displayRank, 1e-9);
		// After 18.46 has been seen, 4·ln 1.1 ≈ 0.38 is left unscaled.
		assertEquals(4 * Math.log(1.1), summary.getClusters().get(2).displayRank, 1e-9);
	}

	/** The server cannot be reached: the progress bar says so, and the list reloads when the connection is back. */
	@Test
	public void aNetworkErrorShowsAndTheListReloadsWhenConnected() throws Exception {
		int port;
		// The port is bound and released at once, so connections to it are refused until a server
		// starts there.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = free.getLocalPort();
		}
		contentserver.ContentServer back = null;
		System.setProperty("riversip.server", "http://127.0.0.1:" + port);
		try {
			activity = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
			Application app = activity.getApplication();
			// Android's part, watching the progress bar after each request the app makes
			boolean sawNetworkError = false;
			// Each service is run by hand, and the prompt is read after every one, because the
			// error text can be replaced by later requests.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
				if (intent.getComponent() != null && intent.getComponent().getClassName().equals(RiversipService.class.getName())) {
					Robolectric.buildIntentService(RiversipService.class, intent).create().handleIntent().destroy();
				}
				TextView prompt = (TextView) activity.findViewById(R.id.prmopt);
				sawNetworkError |= prompt != null && getString(R.string.network_error).contentEquals(prompt.getText());
			}
			assertTrue(sawNetworkError);
			Host.settle();
			assertEquals(getString(R.string.error_try_again), ShadowToast.getTextOfLatestToast());
			assertTrue(rows(list("Top News")).contains(getString(R.string.no_items_no_connection)));

			// Started on the same port, so the reload that the connectivity broadcast triggers
			// reaches this server.
			back = contentserver.ContentServer.start(port);
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			Host.settle();
			assertEquals(leads(SUMMARY + "24/All%20Topics/0/15.json"), articles("Top News"));
		} finally {
			// Restored even when an assertion fails.
			System.setProperty("riversip.server", server.url());
			if (back != null) {
				back.stop();
			}
		}
	}

	/** A perspective whose fetch fails shows the error; going back shows the news kept before. */
	@Test
	public void afterAFailedFetchTheKeptNewsShowAgain() throws Exception {
		// Port 0 takes any free port. The server is stopped later so that only the Week fetch
		// fails.
		contentserver.ContentServer own = contentserver.ContentServer.start(0);
		System.setProperty("riversip.server", own.url());
		try {
			start();
			List<String> day = articles("Top News");
			own.stop();
			activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(R.id.perspective_Week));
			Host.settle();
			assertTrue(rows(list("Top News")).contains(getString(R.string.no_items_no_connection)));
			activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(R.id.perspective_Day));
			Host.settle();
			assertEquals(day, articles("Top News"));
		} finally {
			System.setProperty("riversip.server", server.url());
		}
	}

	/** The page ad shows at most once in three hours, when the news tabs are opened. */
	@Test
	public void thePageAdShowsOnceInThreeHours() throws Exception {
		start();
		TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
		assertEquals(1, pageAdsShown());
		// Switching tabs within three hours shows no further ad.
		for (String tab : new String[] { "My News", "Top News", "My News" }) {
			tabs.setCurrentTabByTag(tab);
			Host.settle();
		}
		assertEquals(1, pageAdsShown());

		// three hours later (the app reads the wall clock, which Robolectric leaves running)
		Field last = TabsFragmentActivity.class.getDeclaredField("lastTimeAdWasShown");
		last.setAccessible(true);
		// The field is static. It is moved back 3 h and 1 s, that is 10,800,000 + 1,000 ms.
		last.setLong(null, last.getLong(null) - 3 * 3600 * 1000L - 1000);
		for (String tab : new String[] { "Top News", "My News", "Top News", "My News" }) {
			tabs.setCurrentTabByTag(tab);
			Host.settle();
		}
		// Four tab switches after the three hours show exactly one more ad.
		assertEquals(2, pageAdsShown());
	}

	// helpers

	/** Starts the app as a new user does, and closes the welcome screen it shows. */
	private void start() {
		controller = Robolectric.buildActivity(TabsFragmentActivity.class).setup();
		activity = controller.get();
		Host.settle();
		// The welcome screen appears after one second; Get Started closes it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		activity.findViewById(R.id.get_started).performClick();
		Host.settle();
	}

	private static int pageAdsShown() {
		int shown = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && "Ad".contentEquals(shadowOf((AlertDialog) dialog).getMessage())) {
				shown++;
			}
		}
		return shown;
	}

	private static List<Long> itemIDs(RealSummaryObjectized summary, long clusterID) {
		List<Long> ids = new ArrayList<Long>();
		for (Cluster c : summary.getClusters()) {
			for (RelatedItem item : c.getRelatedItems()) {
				if (c.clusterID == clusterID) {
					ids.add(item.itemID);
				}
			}
		}
		return ids;
	}

	private MenuBuilder menu() {
		MenuBuilder menu = new MenuBuilder(activity);
		// The options menu is built into a fresh MenuBuilder. The perspectives bar is reached
		// through its action view.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	private ListView list(String tab) {
		return ((NewsListFragment3) activity.getSupportFragmentManager().findFragmentByTag(tab)).getListView();
	}

	private static List<Object> items(ListView list) {
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.add(list.getAdapter().getItem(i));
		}
		return items;
	}

	/** The titles of the article rows of a tab's list. */
	private List<String> articles(String tab) {
		List<String> titles = new ArrayList<String>();
		for (Object item : items(list(tab))) {
			if (item instanceof DisplayedArticle) {
				titles.add(((DisplayedArticle) item).article.title);
			}
		}
		return titles;
	}

	/** What each row shows: its texts as drawn. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			List<String> texts = new ArrayList<String>();
			if (item instanceof DisplayedTopic) {
				texts.add(item.toString());
			} else if (item instanceof MessageView) {
				collectTexts(list.getAdapter().getView(i, null, list), texts);
			}
			// Rows without text add an empty string, so indexes in the result match adapter
			// positions.
			rows.add(String.join(" ", texts));
		}
		return rows;
	}

	private static int rowOf(ListView list, String text) {
		int row = rows(list).indexOf(text);
		assertTrue(text + " in " + rows(list), row >= 0);
		return row;
	}

	private static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	/** What a scroll to the end of the list tells its scroll listener. */
	private static void scrollToEnd(ListView list) {
		int count = list.getAdapter().getCount();
		// First visible = count − 5 and 5 visible, so the last row is on screen. For example, with
		// count 16 rows 11 to 15 show.
		shadowOf(list).getOnScrollListener().onScroll(list, count - 5, 5, count);
		Host.settle();
	}

	private boolean homeAsUp() {
		return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	private static void collectTexts(View view, List<String> texts) {
		// Views that are not visible, and all of their children, add no text.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private static String getString(int id) {
		return ((Context) RuntimeEnvironment.getApplication()).getString(id);
	}

	private RealSummaryObjectized summary(String path) throws Exception {
		return RiversipEngine.getRealSummaryFromStream(new URL(server.url() + path).openStream());
	}

	/** The lead titles of the clusters the server answers to path. */
	private List<String> leads(String path) throws Exception {
		List<String> titles = new ArrayList<String>();
		for (Cluster cluster : summary(path).getClusters()) {
			titles.add(ClusterExtensionMethods.leadingItem(cluster).title);
		}
		return titles;
	}
}
