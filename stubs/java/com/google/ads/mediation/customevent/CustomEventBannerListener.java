// Stand-in for the old AdMob SDK's com.google.ads.mediation.customevent.CustomEventBannerListener,
// which is not served: a plain stand-in, how a custom banner reports back.
package com.google.ads.mediation.customevent;

import android.view.View;

/**
 * The SDK's listener also has onClick and other callbacks.
 */
public interface CustomEventBannerListener {
	void onReceivedAd(View view);

	void onFailedToReceiveAd();
}
