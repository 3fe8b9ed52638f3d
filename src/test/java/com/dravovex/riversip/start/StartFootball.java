/*
 * Runs StartApp's start for the football app under native graphics, so the screenshot
 * target/football.png holds real pixels.
 */
package com.dravovex.riversip.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The football app's start: mvn -B test -Pstart-football */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartFootball extends StartApp {

	@Test
	public void start() throws Exception {
		start("football");
	}
}
