/*
 * Robolectric tests of the Topics tab: its rows of favourites, hot topics and sections, starring
 * and unstarring, the edit menu, topic search, and how favourites persist and feed My News. Each
 * test builds TabsFragmentActivity through start, switches tabs with tab, and reads lists through
 * rows. rows flattens each adapter row into its visible texts, so whole screens compare as lists
 * of strings. Expected rows and titles are fetched from the same ContentServer the app uses, via
 * serverTopics and serverTitles. Restarts are replayed by destroying the activity, taking
 * Host.freshProcess and calling start again, with preferences left as written.
 */
package com.dravovex.riversip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.dravovex.riversip.contentprovider.RiversipSuggestionProvider;
import com.dravovex.riversip.extra.SharedData;

import contentserver.ContentServer;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Topics tab: favourites, hot topics, sections, starring, and finding a topic. */
@RunWith(RobolectricTestRunner.class)
public class TopicsTest {

	/**
	 * Replaced when a test starts a new process, so later server reads use the new instance.
	 */
	private ContentServer server;

	@Before
	public void freshProcess() {
		server = Host.freshProcess();
	}

	@Test
	public void starringATopicByLongPressIsStoredAndMyNewsShowsIt() throws Exception {
		ActivityController<TabsFragmentActivity> app = start();
		ListView topics = topicsTab(app.get());
		// With no favourites, My Topics shows its empty hint, followed by each hot topic labelled
		// HOT, the Sections header and the sections fixture.
		List<String> expected = new ArrayList<String>(Arrays.asList("My Topics", "Star topics to follow them in My News.", "Hot topics"));
		for (String hot : serverTopics("/premier/api/hot_topics.json")) {
			expected.add(hot + " | HOT");
		}
		expected.add("Sections");
		expected.addAll(serverTopics("/premier/config/root/sections.json"));
		assertEquals(expected, rows(topics));

		// Row 3 is the first hot topic; the menu check below requires it to be Arsenal.
		rowView(topics, 3).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("Add Arsenal", "Cancel"), dialogItems(menu));
		shadowOf(menu).clickOnItem(0);
		// Moves the main looper 400 ms ahead so posts due in that window run before the toast and
		// rows are read.
		idle(400);
		assertEquals("Added Arsenal to My Topics", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("My Topics", "Arsenal", "Hot topics"), rows(topics).subList(0, 3));

		// The new process must read Arsenal back from storage, and My News then loads the summary
		// path for that single favourite.
		app.pause().stop().destroy();
		Host.settle();
		server = Host.freshProcess();
		app = start();
		assertEquals(Arrays.asList("My Topics", "Arsenal", "Hot topics"), rows(topicsTab(app.get())).subList(0, 3));
		tab(app.get(), "My News");
		assertEquals(serverTitles("/premier/api4_5/root/get_real_summary/24/Arsenal/0/15.json"), newsTitles(app.get(), "My News"));
	}

	/** Left and come back to before the hot topics and sections arrive, the tab lists each once. */
	@Test
	public void hotTopicsAndSectionsAskedForTwiceShowOnce() throws Exception {
		// Switched to Topics and paused and resumed without settling in between, so hot topics and
		// sections are asked for again before the first answers are handled.
		ActivityController<TabsFragmentActivity> app = start();
		((TabHost) app.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag("Topics");
		app.pause().resume();
		List<String> rows = rows(topicsTab(app.get()));
		// Comparing the set's size with the list's fails on any repeated row text, so the
		// fixture's hot topics and sections must also share no row text.
		assertEquals(new HashSet<String>(rows).size(), rows.size());
	}

	@Test
	public void unstarringInTheEditMenuDropsTheTopicFromMyNews() throws Exception {
		// Stored before start so the app reads both favourites at launch.
		storeFavourites("[\"Arsenal\",\"Chelsea\"]");
		ActivityController<TabsFragmentActivity> app = start();
		tab(app.get(), "My News");
		// With two favourites, My News uses the get_my_news path that lists both.
		assertEquals(serverTitles("/premier/api3/root/get_my_news/24/0/15/Arsenal/Chelsea.json"), newsTitles(app.get(), "My News"));

		ListView topics = topicsTab(app.get());
		// The edit item gives each favourite a Delete control and each hot topic an Add control.
		menu(app.get(), R.id.edit);
		idle(400);
		List<String> rows = rows(topics);
		assertEquals(Arrays.asList("My Topics", "Arsenal | Delete", "Chelsea | Delete", "Hot topics", "Arsenal | Add"), rows.subList(0, 5));
		// Row indexes match list children because rowView lays the list out tall enough to hold
		// them.
		rowView(topics, rows.indexOf("Chelsea | Delete")).findViewById(R.id.topicDeleteButton).performClick();
		idle(400);
		assertEquals("Removed Chelsea from My Topics", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("My Topics", "Arsenal | Delete", "Hot topics"), rows(topics).subList(0, 3));
		menu(app.get(), R.id.edit);
		idle(400);
		// Selecting edit again ends edit mode: plain favourite rows return and the hot Arsenal row
		// reads HOT again.
		assertEquals(Arrays.asList("My Topics", "Arsenal", "Hot topics", "Arsenal | HOT"), rows(topics).subList(0, 4));

		// the summary My News held is dropped: it asks again, for what is left
		tab(app.get(), "My News");
		assertEquals(serverTitles("/premier/api4_5/root/get_real_summary/24/Arsenal/0/15.json"), newsTitles(app.get(), "My News"));

		// After a restart only Arsenal remains, so the removal was stored.
		app.pause().stop().destroy();
		Host.settle();
		Host.freshProcess();
		app = start();
		assertEquals(Arrays.asList("My Topics", "Arsenal", "Hot topics"), rows(topicsTab(app.get())).subList(0, 3));
	}

	/** The screen closed while the edit menu's rows slide, the slide's end has nothing left to do. */
	@Test
	public void closingWhileTheRowsSlideIsSafe() {
		// The edit item starts the row slide, and the activity is destroyed before the 400 ms idle
		// lets the slide end; the test passes if that idle throws nothing.
		ActivityController<TabsFragmentActivity> app = start();
		topicsTab(app.get());
		menu(app.get(), R.id.edit);
		app.pause().stop().destroy();
		idle(400);
	}

	@Test
	public void typedPrefixGetsTheServersSuggestionsAndPickingOneStarsIt() throws Exception {
		ActivityController<TabsFragmentActivity> app = start();
		topicsTab(app.get());
		menu(app.get(), R.id.search);

		// what the search dialog does with what the user types, and with the suggestion picked
		SearchableInfo searchable = SearchableInfo.getActivityMetaData(app.get(),
				app.get().getPackageManager().getActivityInfo(app.get().getComponentName(), PackageManager.GET_META_DATA), 0);
		// The main activity's searchable metadata names a suggestion authority that must resolve
		// to RiversipSuggestionProvider.
		assertEquals(RiversipSuggestionProvider.class.getName(), app.get().getPackageManager().resolveContentProvider(searchable.getSuggestAuthority(), 0).name);
		// Suggestions for Man are queried through SearchManager as the search dialog would, and
		// they must match the lower-case man autocomplete fixture.
		Cursor suggestions = ((SearchManager) app.get().getSystemService(Context.SEARCH_SERVICE)).getSuggestions(searchable, "Man");
		List<String> shown = new ArrayList<String>();
		// Each row is read as text 1 and text 2 joined by a bar, and every topic carries the Topic
		// subtitle.
		while (suggestions.moveToNext()) {
			shown.add(suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + " |"
					+ suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
		}
		List<String> expected = new ArrayList<String>();
		for (String topic : serverTopics("/premier/api4/root/autocomplete/man.json")) {
			expected.add(topic + " |   Topic");
		}
		assertEquals(expected, shown);

		// Suggestion row 1's query column goes into an intent with the suggest action, aimed at
		// the search activity and delivered through newIntent; it must star Manchester United.
		suggestions.moveToPosition(1);
		app.newIntent(new Intent(searchable.getSuggestIntentAction()).setComponent(searchable.getSearchActivity())
				.putExtra(SearchManager.QUERY, suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY))));
		idle(400);
		assertEquals("Added Manchester United to My Topics", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("My Topics", "Manchester United", "Hot topics"), rows(topicsTab(app.get())).subList(0, 3));
	}

	@Test
	public void submittedTopicSearchListsTopicsWithStarsThatStarThem() throws Exception {
		ActivityController<TabsFragmentActivity> app = start();
		topicsTab(app.get());
		search(app, "man");
		// The results list is the AutoCompleteFragment in the tab content area, and its first row
		// is the header.
		ListView results = ((AutoCompleteFragment) app.get().getSupportFragmentManager().findFragmentById(R.id.realtabcontent)).getListView();
		List<String> expected = new ArrayList<String>(Arrays.asList("Topics matching \"man\""));
		for (String topic : serverTopics("/premier/api4/root/autocomplete/man.json")) {
			expected.add("[ ]" + topic);
		}
		assertEquals(expected, rows(results));

		((CheckBox) rowView(results, 2).findViewById(R.id.topicFavorite)).performClick();
		Host.settle();
		assertEquals("Added Manchester United to My Topics", ShadowToast.getTextOfLatestToast());
		assertEquals("[*]Manchester United", rows(results).get(2));
		assertEquals(Arrays.asList("Manchester United"), SharedData.getFavoriteTopics());

		// a search that matches nothing
		search(app, "zzz");
		results = ((AutoCompleteFragment) app.get().getSupportFragmentManager().findFragmentById(R.id.realtabcontent)).getListView();
		// A search with no match shows only the no-match row, and Back from it leaves the Topics
		// fragment visible.
		assertEquals(Arrays.asList("No topics match \"zzz\""), rows(results));
		app.get().onBackPressed();
		Host.settle();
		assertTrue(app.get().getSupportFragmentManager().findFragmentByTag("Topics").isVisible());
	}

	@Test
	public void tappingATopicOpensItsNews() throws Exception {
		ActivityController<TabsFragmentActivity> app = start();
		ListView topics = topicsTab(app.get());
		// The last row reading exactly Chelsea; hot rows carry a HOT suffix and so never equal it.
		int chelsea = rows(topics).lastIndexOf("Chelsea");
		topics.performItemClick(rowView(topics, chelsea), chelsea, chelsea);
		Intent next = shadowOf(app.get()).getNextStartedActivity();
		// The tap only queues an intent; NewsWrapperActivity built from it shows Chelsea's summary
		// in the fragment tagged NewsListFragment3.
		NewsWrapperActivity news = Robolectric.buildActivity(NewsWrapperActivity.class, next).setup().get();
		Host.settle();
		assertEquals(serverTitles("/premier/api4_5/root/get_real_summary/24/Chelsea/0/15.json"), newsTitles(news, "NewsListFragment3"));
	}

	@Test
	public void favouritesKeepOneOrderAcrossTheAppAndARestartAndNonStarrableTopicsAreRefused() throws Exception {
		storeFavourites("[\"Liverpool\",\"Arsenal\",\"Chelsea\"]");
		ActivityController<TabsFragmentActivity> app = start();
		// Rows 1 to 3 are the three favourites as the tab orders them, kept for comparison after
		// the restart.
		List<String> order = new ArrayList<String>(rows(topicsTab(app.get())).subList(1, 4));
		// My News asks for the favourites sorted, so that one set always has one address
		tab(app.get(), "My News");
		// The favourites are stored as Liverpool, Arsenal, Chelsea, but the first get_my_news
		// request must list them alphabetically.
		assertEquals("/premier/api3/root/get_my_news/24/0/15/Arsenal/Chelsea/Liverpool.json", server.recorded("get_my_news").get(0).path);

		// Top News has loaded "All Topics": the app is all about it
		app.newIntent(new Intent("com.dravovex.riversip.ToggleTopic").putExtra(SearchManager.QUERY, "All Topics"));
		Host.settle();
		assertEquals("This app is all about All Topics, so there is no need to star it", ShadowToast.getTextOfLatestToast());
		assertFalse(SharedData.FavoriteTopicContains("All Topics"));

		app.pause().stop().destroy();
		Host.settle();
		Host.freshProcess();
		app = start();
		assertEquals(order, rows(topicsTab(app.get())).subList(1, 4));

		// a stored list that cannot be read leaves no favourites
		app.pause().stop().destroy();
		Host.settle();
		Host.freshProcess();
		// A truncated JSON array is stored before start; the tab must then show the empty My
		// Topics hint.
		storeFavourites("[\"Liverpool\",");
		app = start();
		assertEquals(Arrays.asList("My Topics", "Star topics to follow them in My News.", "Hot topics"), rows(topicsTab(app.get())).subList(0, 3));
	}

	// ---

	static ActivityController<TabsFragmentActivity> start() {
		// Sets up the main screen and runs the main looper one second ahead; if a get_started view
		// exists, it is clicked so the tests begin on the tabs.
		ActivityController<TabsFragmentActivity> app = Robolectric.buildActivity(TabsFragmentActivity.class).setup();
		Host.settle();
		idle(1000);
		View getStarted = app.get().findViewById(R.id.get_started);
		if (getStarted != null) {
			getStarted.performClick();
			Host.settle();
		}
		return app;
	}

	static void idle(long millis) {
		// Moves the main looper's clock by millis and runs posts due in that time, then settles
		// what they started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Host.settle();
	}

	static void tab(TabsFragmentActivity activity, String tag) {
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		Host.settle();
	}

	static ListView topicsTab(TabsFragmentActivity activity) {
		tab(activity, "Topics");
		// Switches tab first so the fragment is shown before its list is taken.
		return ((TopicsListFragment) activity.getSupportFragmentManager().findFragmentByTag("Topics")).getListView();
	}

	static void menu(TabsFragmentActivity activity, int id) {
		// Android's own menu: RoboMenu's submenus have no item, which ABS needs (the news menu has one)
		MenuBuilder menu = new MenuBuilder(activity);
		// Unlike ShareTest.select, this also calls onPreparePanel, so items the activity changes
		// while preparing have their current state before one is selected.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		Host.settle();
	}

	/** Submits a query in the search dialog: Android hands it to the searchable activity, here on top. */
	static void search(ActivityController<TabsFragmentActivity> app, String query) {
		// Aimed at the main activity itself, so newIntent delivers the query to the running screen
		// instead of starting another.
		app.newIntent(new Intent(Intent.ACTION_SEARCH).setComponent(app.get().getComponentName()).putExtra(SearchManager.QUERY, query));
		Host.settle();
	}

	private void storeFavourites(String json) {
		// Raw JSON under the app's favourites key; it has effect only if written before start.
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("PREF_RIVERSIP", Context.MODE_PRIVATE).edit()
				.putString("PREF_ELEM_FAVORTIETOPICS", json).commit();
	}

	/** The rows as the user sees them: each row's visible texts, a star as [*] or [ ]. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A fresh getView with no recycled view, so each row reflects the adapter's current
			// data whether or not it is on screen.
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	private static String texts(View v) {
		// Hidden views give an empty string, which the parent drops. CheckBox is tested before
		// TextView because CheckBox extends TextView, so a star is never read as its label.
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		} else if (v instanceof CheckBox) {
			return ((CheckBox) v).isChecked() ? "[*]" : "[ ]";
		} else if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		} else if (v instanceof ViewGroup) {
			List<String> parts = new ArrayList<String>();
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = texts(((ViewGroup) v).getChildAt(i));
				if (t.length() > 0) {
					parts.add(t);
				}
			}
			// Child texts are joined with a bar, then a star is joined to the text after it: a box
			// and Arsenal give [ ] | Arsenal, which becomes [ ]Arsenal.
			return String.join(" | ", parts).replace("[ ] | ", "[ ]").replace("[*] | ", "[*]");
		}
		return "";
	}

	private static View rowView(ListView list, int position) {
		View decor = list.getRootView();
		// Lays out the whole window at 480 by 4000 pixels so the list creates child views. The
		// child index is the position minus the first visible one, and a row past that height
		// gives null.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 4000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static List<String> dialogItems(AlertDialog dialog) {
		List<String> items = new ArrayList<String>();
		// Item labels of the dialog's list, read by toString, such as Add Arsenal and Cancel.
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
			items.add(dialog.getListView().getAdapter().getItem(i).toString());
		}
		return items;
	}

	private List<String> serverTopics(String path) throws Exception {
		// A JSON string array from the test server, the same fixture the app is served.
		return Arrays.asList(new ObjectMapper().readValue(new URL(server.url() + path), String[].class));
	}

	private List<String> serverTitles(String path) throws Exception {
		List<String> titles = new ArrayList<String>();
		// Unknown fields are ignored; the leading item's title of each cluster is kept in order,
		// which is what newsTitles reads off the screen.
		for (com.dravovex.riversip.api.Cluster c : new ObjectMapper().configure(org.codehaus.jackson.map.DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.readValue(new URL(server.url() + path), com.dravovex.riversip.api.RealSummaryObjectized.class).getClusters()) {
			titles.add(com.dravovex.riversip.api.ClusterExtensionMethods.leadingItem(c).title);
		}
		return titles;
	}

	private static List<String> newsTitles(android.support.v4.app.FragmentActivity activity, String tag) {
		ListView list = ((NewsListFragment3) activity.getSupportFragmentManager().findFragmentByTag(tag)).getListView();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Only DisplayedArticle rows count; rows of other types are skipped, and the list
			// order is kept.
			if (list.getAdapter().getItem(i) instanceof DisplayedArticle) {
				titles.add(((DisplayedArticle) list.getAdapter().getItem(i)).article.title);
			}
		}
		return titles;
	}
}
