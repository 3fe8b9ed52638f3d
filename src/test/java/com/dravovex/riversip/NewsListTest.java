/*
 * Launches the tab activity against the local content server and checks what the Top News list
 * shows. One test compares the titles of the listed articles, in order, with the leading titles of
 * the clusters in the real-summary JSON fetched straight from the server. The other renders every
 * row and checks that a visible preview next to a visible image has the image's height as its
 * maximum. Each test first resets the app's statics and the server's record through
 * Host.freshProcess.
 */
package com.dravovex.riversip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravovex.riversip.api.Cluster;
import com.dravovex.riversip.api.ClusterExtensionMethods;
import com.dravovex.riversip.api.RealSummaryObjectized;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsListTest {

	private contentserver.ContentServer server;

	@Before
	public void freshProcess() {
		// This is the server whose URL Host publishes in the riversip.server property, so the
		// direct fetch below reads the same data the app loaded.
		server = Host.freshProcess();
	}

	@Test
	public void topNewsShowsTheServersClustersUnderTheirTopics() throws Exception {
		TabsFragmentActivity activity = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		Host.settle();

		NewsListFragment3 topNews = (NewsListFragment3) activity.getSupportFragmentManager().findFragmentByTag("Top News");
		ListView list = topNews.getListView();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Only DisplayedArticle items count, so other adapter entries do not upset the order
			// comparison.
			if (item instanceof DisplayedArticle) {
				titles.add(((DisplayedArticle) item).article.title);
			}
		}

		// Unknown JSON properties are ignored, so fields the model class lacks do not fail the
		// read.
		RealSummaryObjectized day = new ObjectMapper().configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.readValue(new URL(server.url() + "/premier/api4_5/root/get_real_summary/24/All%20Topics/0/15.json"), RealSummaryObjectized.class);
		List<String> expected = new ArrayList<String>();
		for (Cluster cluster : day.getClusters()) {
			// Each cluster is expected to appear once in the list, shown by its leading item's
			// title.
			expected.add(ClusterExtensionMethods.leadingItem(cluster).title);
		}
		assertEquals(expected, titles);
	}

	/** An unread story's preview beside its image is held to the image's height. */
	@Test
	public void aPreviewBesideAnImageIsHeldToTheImagesHeight() {
		TabsFragmentActivity activity = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		Host.settle();
		ListView list = ((NewsListFragment3) activity.getSupportFragmentManager().findFragmentByTag("Top News")).getListView();
		int previews = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built through the adapter with no recycled view, so every item is rendered
			// whether or not it would fit on screen.
			View row = list.getAdapter().getView(i, null, list);
			View image = row.findViewById(R.id.itemview_Image);
			TextView preview = (TextView) row.findViewById(R.id.itemview_Summary);
			// Rows without an image, or with the image or the preview hidden, are skipped.
			if (image != null && image.getVisibility() == View.VISIBLE && preview.getVisibility() == View.VISIBLE) {
				assertEquals(image.getLayoutParams().height, preview.getMaxHeight());
				previews++;
			}
		}
		// Fails when no row has both a visible image and a visible preview, which would otherwise
		// let the test pass without checking anything.
		assertTrue(previews > 0);
	}
}
