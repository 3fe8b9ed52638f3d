// Stand-in for the TapForTap ad SDK's banner view (com.tapfortap.AdView), which is not served: a
// plain stand-in that shows the word "Ad" on a plain background and, after loadAds, tells its
// listener it received an ad (later, on the main thread, as the network would).
package com.tapfortap;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public interface AdViewListener {
		void didReceiveAd();

		void didFailToReceiveAd(String reason);
	}

	private AdViewListener listener;

	public AdView(Activity activity) {
		super(activity);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0xEE, 0xDD, 0xCC));
		setTextColor(Color.DKGRAY);
		setText("Ad");
	}

	public void setListener(AdViewListener listener) {
		this.listener = listener;
	}

	/**
	 * This always reports success. The real SDK can call didFailToReceiveAd.
	 */
	public void loadAds() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.didReceiveAd();
				}
			}
		});
	}
}
