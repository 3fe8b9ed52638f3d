/*
 * Acts as a custom banner event for Google mobile ads mediation that fills standard banner
 * requests with a Tap for Tap ad view. The ad view sits centred in a frame sized to 320 by 50
 * density-independent pixels, and that frame, not the ad view itself, is passed to the mediation
 * listener once an ad arrives.
 */
package com.dravovex.riversip.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.dravovex.riversip.extra.RiversipApplication;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.tapfortap.AdView;

public class TapForTapAdapter implements CustomEventBanner {

	@Override
	public void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label, String serverParameter,
			AdSize adSize, MediationAdRequest request) {
		// Any other size, or the app-level switch turned off, fails the request at once without
		// creating a view.
		if (adSize == AdSize.BANNER && RiversipApplication.tapForTapEnabled()) {
			FrameLayout layoutWrapper = new FrameLayout(activity);
			
			float density = activity.getResources().getDisplayMetrics().density;
			// The casts truncate: at density 1.5 the slot is 480 by 75 pixels, and at 2.0 it is
			// 640 by 100.
			int wpx = (int) (320 * density);
			int hpx = (int) (50 * density);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(wpx, hpx, Gravity.CENTER);
			AdView tapAdView = new AdView(activity);
			layoutWrapper.addView(tapAdView, layoutParams);
			
			tapAdView.loadAds();
			tapAdView.setListener(new TapForTapListener(listener, layoutWrapper));
		} else {
			listener.onFailedToReceiveAd();
		}
	}
	
	private static class TapForTapListener implements AdView.AdViewListener {

		private final CustomEventBannerListener listener;
		private final View wrapper;

		public TapForTapListener(CustomEventBannerListener listener, View wrapper) {
			this.listener = listener;
			this.wrapper = wrapper;
		}

		@Override
		public void didFailToReceiveAd(String reason) {
			Log.w("Ads", reason);
			listener.onFailedToReceiveAd();
		}

		@Override
		public void didReceiveAd() {
			listener.onReceivedAd(wrapper);
		}
	}
}
