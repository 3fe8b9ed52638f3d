/*
 * Checks that ThumbnailInfo reads width and height from names shaped like name_width_height.jpg.
 * It also checks that "none" in any case, non-numeric sizes or a missing size make the info
 * invalid.
 */
package com.dravovex.riversip.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ThumbnailInfoTest {

	@Test
	public void readsWidthAndHeightFromTheName() {
		ThumbnailInfo info = new ThumbnailInfo("goal_120_90.jpg");
		assertTrue(info.isValid());
		assertEquals(120.0, info.getWidth(), 0);
		assertEquals(90.0, info.getHeight(), 0);
		assertEquals("goal_120_90.jpg", info.getName());
	}

	@Test
	public void noImageAndOtherShapesAreInvalid() {
		assertFalse(new ThumbnailInfo("none").isValid());
		assertNull(new ThumbnailInfo("None").getName());
		ThumbnailInfo noSize = new ThumbnailInfo("goal_wide_high.jpg");
		assertFalse(noSize.isValid());
		// A size that cannot be read comes back as zero.
		assertEquals(0.0, noSize.getWidth(), 0);
		assertFalse(new ThumbnailInfo("goal.jpg").isValid());
	}
}
