/*
 * Runs the Topics tab and both kinds of search under the transfers application class. Each list
 * must match what the server serves under the transfers paths instead of root. Expected rows come
 * from read on the same server the app uses, so the test holds for whatever those fixtures
 * contain.
 */
package com.dravovex.riversip;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.dravovex.riversip.android.premier.transfers.RiversipTransfersApp;
import com.dravovex.riversip.api.RelatedItem;
import com.dravovex.riversip.api.SearchResults;

import contentserver.ContentServer;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The transfers app's Topics tab and searches: its own config dir and subsystem. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RiversipTransfersApp.class)
public class TopicsAndSearchTransfersTest {

	private ContentServer server;

	@Before
	public void freshProcess() {
		server = Host.freshProcess();
	}

	@Test
	public void topicsAndSearchesComeFromTheTransfersConfigAndSubsystem() throws Exception {
		// Uses TopicsTest's helpers, so rows are compared as the flattened visible texts
		// TopicsTest.rows builds.
		ActivityController<TabsFragmentActivity> app = TopicsTest.start();
		List<String> rows = TopicsTest.rows(TopicsTest.topicsTab(app.get()));
		// Only the rows after the Sections header are compared, against the transfers sections
		// fixture.
		assertEquals(read("/premier/config/transfers/sections.json", List.class), rows.subList(rows.indexOf("Sections") + 1, rows.size()));

		// A topic search for ch shows a header row, then one unstarred row per autocomplete hit,
		// in server order.
		TopicsTest.search(app, "ch");
		ListView topics = ((AutoCompleteFragment) app.get().getSupportFragmentManager().findFragmentById(R.id.realtabcontent)).getListView();
		List<String> expected = new ArrayList<String>(Arrays.asList("Topics matching \"ch\""));
		for (Object topic : read("/premier/api4/transfers/autocomplete/ch.json", List.class)) {
			expected.add("[ ]" + topic);
		}
		assertEquals(expected, TopicsTest.rows(topics));

		TopicsTest.tab(app.get(), "Top News");
		// Article search is opened from Top News. Row 0 is left out, and every later row must be a
		// DisplayedSearchResults whose titles match the fixture's results in order.
		ListView articles = SearchTest.submit(SearchTest.openSearch(app), "arsenal").get().getListView();
		List<String> titles = new ArrayList<String>();
		for (int i = 1; i < articles.getAdapter().getCount(); i++) {
			titles.add(((DisplayedSearchResults) articles.getAdapter().getItem(i)).article.title);
		}
		List<String> hits = new ArrayList<String>();
		for (RelatedItem hit : read("/premier/api3/transfers/search/arsenal.json", SearchResults.class).getResults()) {
			hits.add(hit.title);
		}
		assertEquals(hits, titles);
	}

	private <T> T read(String path, Class<T> type) throws Exception {
		// FAIL_ON_UNKNOWN_PROPERTIES is off, so fixture fields the model classes do not declare
		// are skipped instead of failing the read.
		return new ObjectMapper().configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(new URL(server.url() + path), type);
	}
}
