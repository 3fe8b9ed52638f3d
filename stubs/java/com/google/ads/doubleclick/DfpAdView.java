// Stand-in for the old DFP SDK's banner view (com.google.ads.doubleclick.DfpAdView), which is not
// served: a plain stand-in, the stand-in AdView under DFP's name.
package com.google.ads.doubleclick;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.AdView;

public class DfpAdView extends AdView {
	public DfpAdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity, adSize, adUnitId);
	}
}
