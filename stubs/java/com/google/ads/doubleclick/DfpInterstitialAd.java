// Stand-in for the old DFP SDK's full-screen ad (com.google.ads.doubleclick.DfpInterstitialAd),
// which is not served: a plain stand-in that becomes ready after loadAd and shows a plain dialog
// with the word "Ad", telling its listener when the dialog is shown and dismissed.
package com.google.ads.doubleclick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

public class DfpInterstitialAd implements Ad {
	private final Activity activity;
	private final String adUnitId;
	private AdListener listener;
	private boolean ready;

	public DfpInterstitialAd(Activity activity, String adUnitId) {
		this.activity = activity;
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public boolean isReady() {
		return ready;
	}

	public void loadAd(AdRequest request) {
		Log.i("Ads", "interstitial " + adUnitId + " loaded");
		// The ad is ready and reported within loadAd, with no request; the SDK does so after its
		// request returns.
		ready = true;
		if (listener != null) {
			listener.onReceiveAd(this);
		}
	}

	public void show() {
		// An interstitial is shown once; another needs another loadAd.
		ready = false;
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setMessage("Ad")
				.setPositiveButton(android.R.string.ok, null)
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (listener != null) {
					listener.onDismissScreen(DfpInterstitialAd.this);
				}
			}
		});
		dialog.show();
		if (listener != null) {
			listener.onPresentScreen(this);
		}
	}
}
