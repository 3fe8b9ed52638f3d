// Stand-in for the old AdMob/DFP SDK's banner view (com.google.ads.AdView), which is not served:
// a plain stand-in that shows the word "Ad" on a plain background at the banner's size and, on
// loadAd, tells its listener it received an ad.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
	private final String adUnitId;
	private AdListener listener;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		this.adUnitId = adUnitId;
		float density = activity.getResources().getDisplayMetrics().density;
		setMinWidth((int) (adSize.width * density));
		setMinHeight((int) (adSize.height * density));
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0xCC, 0xDD, 0xEE));
		setTextColor(Color.DKGRAY);
		setText("Ad");
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		Log.i("Ads", "banner " + adUnitId + " loaded for keywords " + request.keywords);
		if (listener != null) {
			// The listener is told at once, within loadAd; the SDK tells it after its request
			// returns.
			listener.onReceiveAd(this);
		}
	}
}
