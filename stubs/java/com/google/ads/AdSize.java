// Stand-in for the old AdMob/DFP SDK's com.google.ads.AdSize, which is not served: a plain
// stand-in with the banner size in dp.
package com.google.ads;

public class AdSize {
	/**
	 * Only BANNER is defined, of the SDK's sizes.
	 */
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
