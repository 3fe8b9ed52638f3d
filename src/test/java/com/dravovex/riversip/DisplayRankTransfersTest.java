/*
 * Checks the display ranks the engine gives clusters of a parsed summary in the transfers app. A
 * summary is read from a JSON stream and passed through getRealSummaryObjectized, and then each
 * cluster's displayRank is compared with a fixed value. The activity is launched and settled
 * first, so the engine runs with the app's state as it is after startup.
 */
package com.dravovex.riversip;

import static org.junit.Assert.assertEquals;

import com.dravovex.riversip.android.premier.transfers.RiversipTransfersApp;
import com.dravovex.riversip.api.RealSummaryObjectized;
import com.dravovex.riversip.services.RiversipEngine;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = RiversipTransfersApp.class)
public class DisplayRankTransfersTest {

	/** Transfers boosts prominence as football does, and no cluster ranks below its minimal visual rank of 6. */
	@Test
	public void transfersDisplayRanks() throws Exception {
		// Puts the app's static fields back to their process-start values, so state left by an
		// earlier test cannot change the ranks.
		Host.freshProcess();
		Robolectric.buildActivity(TabsFragmentActivity.class).setup();
		Host.settle();

		RealSummaryObjectized summary = RiversipEngine.getRealSummaryFromStream(new ByteArrayInputStream(
				"{\"clusters\": [{\"prominence\": 0.2}, {\"prominence\": 100}, {\"prominence\": 0.1}]}".getBytes("UTF-8")));
		// Sets displayRank on the summary's own clusters; the test ignores the return value and
		// reads the clusters afterwards.
		RiversipEngine.getRealSummaryObjectized(summary, "Transfers", "Main Server", 24, 0);
		assertEquals(6, summary.getClusters().get(0).displayRank, 1e-9);
		// 4·ln(101) is about 18.46, above the floor of 6, so the prominent cluster keeps this
		// value while prominences 0.2 and 0.1 are both expected at 6.
		assertEquals(4 * Math.log(101), summary.getClusters().get(1).displayRank, 1e-9);
		assertEquals(6, summary.getClusters().get(2).displayRank, 1e-9);

		// a first cluster of prominence 0 has no maximum to scale by yet
		summary = RiversipEngine.getRealSummaryFromStream(new ByteArrayInputStream("{\"clusters\": [{\"prominence\": 0}]}".getBytes("UTF-8")));
		RiversipEngine.getRealSummaryObjectized(summary, "Transfers", "Main Server", 24, 0);
		assertEquals(6, summary.getClusters().get(0).displayRank, 1e-9);
	}
}
