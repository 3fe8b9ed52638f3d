// Stand-in for the old AdMob SDK's com.google.ads.mediation.customevent.CustomEventBanner, which
// is not served: a plain stand-in, the interface a custom banner network implements.
package com.google.ads.mediation.customevent;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;

/**
 * This lacks destroy(), which the SDK's interface inherits from CustomEvent.
 */
public interface CustomEventBanner {
	void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label,
			String serverParameter, AdSize adSize, MediationAdRequest request);
}
