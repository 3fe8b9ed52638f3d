/*
 * Launches the tab activity in the transfers app and checks that its tab bar lists exactly Topics,
 * My News, Top News and More, in that order. It also checks that the content server recorded no
 * get_videos_summary request during the launch.
 */
package com.dravovex.riversip;

import static org.junit.Assert.assertEquals;

import android.widget.TabWidget;
import android.widget.TextView;

import com.dravovex.riversip.android.premier.transfers.RiversipTransfersApp;

import contentserver.ContentServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The transfers app has no Videos tab. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RiversipTransfersApp.class)
public class NoVideosTransfersTest {

	private ContentServer server;

	@Before
	public void freshProcess() {
		// freshProcess clears the server's record, so the zero count below covers only this test's
		// launch.
		server = Host.freshProcess();
	}

	@Test
	public void theTransfersAppHasNoVideosTab() {
		TabsFragmentActivity activity = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		Host.settle();

		TabWidget tabs = (TabWidget) activity.findViewById(android.R.id.tabs);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			// Each label is read from the app's own indicator view inside the TabWidget, where
			// HostShadows lets Android's own TabHost place it.
			names.add(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.riversip_indicator_text)).getText().toString());
		}
		assertEquals(Arrays.asList("Topics", "My News", "Top News", "More"), names);
		assertEquals(0, server.recorded("get_videos_summary").size());
	}
}
