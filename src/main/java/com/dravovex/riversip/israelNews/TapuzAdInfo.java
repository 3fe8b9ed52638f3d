/*
 * Immutable value holding an ad's page URL, drawable and position string; TapuzAdView.loadAd reads
 * only the URL.
 */
package com.dravovex.riversip.israelNews;

import android.graphics.drawable.Drawable;

class TapuzAdInfo {
	
	public final String adUrl;
	public final Drawable adDrawable;
	public final String position;
	
	public TapuzAdInfo(String adUrl, Drawable adDrawable, String position) {
		this.adUrl = adUrl;
		this.adDrawable = adDrawable;
		this.position = position;
	}
	
}
