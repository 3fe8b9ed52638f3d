/*
 * Robolectric tests open SearchController from Top News, submit queries the way the platform's
 * search dialog delivers them, and compare the result rows with what the local ContentServer
 * answers for the same query. The server handle comes from Host.freshProcess before each test and
 * serves both to fetch expected results and to read the requests the app recorded on it. Social
 * search is checked by seeding a Facebook session in preferences, letting start-up register the
 * user, then reading the request body and the stored keys. TopicsTest supplies start, menu, idle
 * and the row-text helper.
 */
package com.dravovex.riversip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravovex.riversip.api.RelatedItem;
import com.dravovex.riversip.api.SearchResults;

import contentserver.ContentServer;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Searching articles from the news tabs. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * Replaced before every test; serverSearch reads from its url and the social test reads its
	 * recorded requests.
	 */
	private ContentServer server;

	@Before
	public void freshProcess() {
		server = Host.freshProcess();
	}

	@Test
	public void searchListsTheMatchingArticlesAndOpensOne() throws Exception {
		ActivityController<SearchController> search = openSearch();
		// Without a query the list holds a single placeholder row.
		assertEquals(Arrays.asList("No results"), TopicsTest.rows(search.get().getListView()));

		search = submit(search, "arsenal");
		ListView list = search.get().getListView();
		assertEquals("Results for \"arsenal\"", TopicsTest.rows(list).get(0));
		// Expected hits are fetched straight from the server's JSON, so the test follows whatever
		// data the server holds.
		List<RelatedItem> hits = serverSearch("arsenal").getResults();
		// Row 0 is the header, so there is one row per hit plus one; with 10 hits the adapter
		// holds 11 rows and hit i is drawn at position i + 1.
		assertEquals(hits.size() + 1, list.getAdapter().getCount());
		for (int i = 0; i < hits.size(); i++) {
			View row = list.getAdapter().getView(i + 1, null, list);
			assertEquals(hits.get(i).title, ((TextView) row.findViewById(R.id.itemview_Title)).getText().toString());
			// The details line is calculateTimeFrame's relative time, then " | ", then the source
			// name.
			assertEquals(DisplayedSearchResults.calculateTimeFrame(hits.get(i).publicationDate, search.get()) + " | " + hits.get(i).associatedSource,
					((TextView) row.findViewById(R.id.itemview_ArticleDetails)).getText().toString());
		}

		// Position 1 is the first hit; its article screen must take the hit's title and load a
		// preview URL ending in /get_XHTML_Preview/no-grade/, the item id and .htm.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		ViewArticleActivity article = Robolectric.buildActivity(ViewArticleActivity.class, shadowOf(search.get()).getNextStartedActivity()).setup().get();
		Host.settle();
		assertEquals(hits.get(0).title, article.getTitle().toString());
		assertTrue(shadowOf((WebView) article.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("/get_XHTML_Preview/no-grade/" + hits.get(0).itemID + ".htm"));

		// a second search, for a word in no title, replaces the first
		search = submit(search, "zzzz");
		// An empty result shows one row naming the query.
		assertEquals(Arrays.asList("No results for \"zzzz\""), TopicsTest.rows(search.get().getListView()));
	}

	@Test
	public void socialSearchSendsTheRegisteredUsersAndA403DropsTheirKeys() throws Exception {
		// signed in to Facebook, as its sign-in leaves it; the app registers the user with the social server
		prefs("com.facebook.Session").edit().putString("YOUR_FACEBOOK_APP_ID", "fb-token").commit();
		// Starting the app with that session stored registers the user, and the registration
		// leaves the user name and key under ShareWithFacebookActivity's preferences.
		ActivityController<SearchController> search = openSearch();
		// Read back so the expected request body does not have to hard-code them.
		String facebookUser = prefs("ShareWithFacebookActivity").getString("riversip_facebook_user", null);
		String facebookKey = prefs("ShareWithFacebookActivity").getString("riversip_facebook_key", null);

		search = submit(search, "arsenal");
		List<ContentServer.Recorded> posted = server.recorded("/social/premier/api3/root/search/arsenal.json");
		// One recorded request to the social search path, its body a JSON array with one entry per
		// registered network; comparing parsed trees ignores field order and spacing.
		assertEquals(1, posted.size());
		assertEquals(new ObjectMapper().readTree("[{\"networkName\":\"Facebook\",\"serverKey\":\"" + facebookKey + "\",\"userName\":\"" + facebookUser + "\"}]"),
				new ObjectMapper().readTree(posted.get(0).body));
		assertEquals("Results for \"arsenal\"", TopicsTest.rows(search.get().getListView()).get(0));

		// the social server no longer knows the key: it refuses, the network's keys go, and the main server answers
		prefs("ShareWithFacebookActivity").edit().putString("riversip_facebook_key", "sk-forgotten").commit();
		// Searching with the overwritten key is expected to draw the refusal described above.
		search = submit(search, "chelsea");
		// After the refusal the credentials array keeps its first two entries and its last two
		// become null.
		assertEquals(Arrays.asList("fb-token", "ignored", null, null), Arrays.asList(ShareWithFacebookActivity.getSigningCredentials(search.get())));
		// Exactly one GET to the main server's search path shows the fallback ran once.
		assertEquals(1, server.recorded("/premier/api3/root/search/chelsea.json").stream().filter(r -> r.method.equals("GET")).count());
		assertEquals("Results for \"chelsea\"", TopicsTest.rows(search.get().getListView()).get(0));
	}

	// ---

	/** From the start, the search button of Top News. */
	private static ActivityController<SearchController> openSearch() {
		return openSearch(TopicsTest.start());
	}

	/**
	 * Presses R.id.search, builds SearchController from the intent that started, and waits through
	 * TopicsTest.idle before handing it back.
	 */
	static ActivityController<SearchController> openSearch(ActivityController<TabsFragmentActivity> app) {
		TopicsTest.menu(app.get(), R.id.search);
		Intent next = shadowOf(app.get()).getNextStartedActivity();
		ActivityController<SearchController> search = Robolectric.buildActivity(SearchController.class, next).setup();
		TopicsTest.idle(400);
		return search;
	}

	/**
	 * Submits a query in the search dialog, which SearchController opened over itself: Android
	 * hands it to that same activity when it is declared singleTop, else to a new one.
	 */
	static ActivityController<SearchController> submit(ActivityController<SearchController> search, String query) throws Exception {
		// ACTION_SEARCH carrying the query under SearchManager.QUERY, addressed to
		// SearchController's own component, as the search dialog delivers it.
		Intent intent = new Intent(Intent.ACTION_SEARCH).setComponent(search.get().getComponentName()).putExtra(SearchManager.QUERY, query);
		// The launch mode is read from the manifest, so either declaration is handled; callers
		// must keep the returned controller, since it may be a new one.
		if (search.get().getPackageManager().getActivityInfo(search.get().getComponentName(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
			search.newIntent(intent);
		} else {
			search = Robolectric.buildActivity(SearchController.class, intent).setup();
		}
		Host.settle();
		return search;
	}

	/**
	 * The same private preference files the app code reads and writes.
	 */
	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private SearchResults serverSearch(String query) throws Exception {
		// Unknown fields are ignored so extra server fields do not fail parsing; the path is the
		// one the app's own search uses.
		return new ObjectMapper().configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.readValue(new URL(server.url() + "/premier/api3/root/search/" + query + ".json"), SearchResults.class);
	}
}
