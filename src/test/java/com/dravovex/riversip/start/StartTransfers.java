/*
 * Runs StartApp's start with RiversipTransfersApp as the application, set through @Config, under
 * native graphics, printing its screen and saving target/transfers.png.
 */
package com.dravovex.riversip.start;

import com.dravovex.riversip.android.premier.transfers.RiversipTransfersApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The transfers app's start: mvn -B test -Pstart-transfers */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = RiversipTransfersApp.class)
public class StartTransfers extends StartApp {

	@Test
	public void start() throws Exception {
		start("transfers");
	}
}
