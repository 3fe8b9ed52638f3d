package com.dravovex.riversip;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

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
			if (item instanceof DisplayedArticle) {
				titles.add(((DisplayedArticle) item).article.title);
			}
		}

		RealSummaryObjectized day = new ObjectMapper().configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.readValue(new URL(server.url() + "/premier/api4_5/root/get_real_summary/24/All%20Topics/0/15.json"), RealSummaryObjectized.class);
		List<String> expected = new ArrayList<String>();
		for (Cluster cluster : day.getClusters()) {
			expected.add(ClusterExtensionMethods.leadingItem(cluster).title);
		}
		assertEquals(expected, titles);
	}
}
