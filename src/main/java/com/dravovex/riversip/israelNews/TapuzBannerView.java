/*
 * A FrameLayout holding a 320×50 dp image that shows the ad the shared adapter holds for this
 * view's position, redrawn whenever the adapter notifies its listeners. The position comes from an
 * unnamespaced "position" XML attribute or from setPosition; a null position gets the adapter's
 * empty banner. Window visibility changes are forwarded so the adapter fetches only while banners
 * are shown, and a tap overlays a TapuzAdView on the topmost ancestor.
 */
package com.dravovex.riversip.israelNews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class TapuzBannerView extends FrameLayout implements TapuzAdListener {
	public final static String POSITION_SCROLLING_BANNER = "x91";
	public final static String POSITION_FIXED_BANNER = "x88";

	private ImageView curBanner;
	private String position;
	private TapuzAdInfo myInfo;

	public TapuzBannerView(Context context) {
		super(context);
		init();
	}

	public TapuzBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositionFromAttributes(attrs);
	}

	public TapuzBannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setPositionFromAttributes(attrs);
	}

	private void setPositionFromAttributes(AttributeSet attrs) {
		// Yields null when the attribute is absent.
		position = attrs.getAttributeValue(null, "position");
		init();
	}

	private void init() {
		curBanner = new ImageView(getContext());
		curBanner.setScaleType(ImageView.ScaleType.FIT_XY);
		float scale = curBanner.getResources().getDisplayMetrics().density;
		// Converts dp to pixels with rounding; at density 1.5 this gives 320*1.5+0.5 = 480 by
		// 50*1.5+0.5 = 75 pixels.
		int w = (int) (320 * scale + 0.5f);
		int h = (int) (50 * scale + 0.5f);

		addView(curBanner, new LayoutParams(w, h, Gravity.CENTER));
		// Skipped in the layout editor, where the adapter from Tapuz.getAdapter() is not used.
		if (!isInEditMode()) {
			curBanner.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					adTapped(myInfo, TapuzBannerView.this);
				}
			});

			Tapuz.getAdapter().registerRefreshAds(this);
			// Shows the current ad straight away instead of waiting for the next refresh.
			adsRefreshed(Tapuz.getAdapter());
		}
	}

	public void setPosition(String position) {
		this.position = position;
		adsRefreshed(Tapuz.getAdapter());
	}

	public String getPosition() {
		return position;
	}

	@Override
	public void adsRefreshed(TapuzAdapter tapuzAdapter) {
		myInfo = tapuzAdapter.getInfoForPosition(position);
		curBanner.setImageDrawable(myInfo.adDrawable);
		requestLayout();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		Tapuz.getAdapter().bannerViewReportingWindowVisibility(visibility);
	}

	/**
	 * Also used by TapuzPageView. Does nothing when the hook has no ViewGroup ancestor.
	 */
	static void adTapped(TapuzAdInfo info, ViewGroup hook) {
		ViewGroup parent = getContentView(hook);

		if (parent != null) {
			TapuzAdView adView = new TapuzAdView(parent.getContext());
			// Padding the top by the status bar height keeps the ad clear of it.
			adView.setPadding(0, TapuzPageView.getStatusBarHeight(hook), 0, 0);
			adView.loadAd(info);
			parent.addView(adView);
			adView.startAnimation(AnimationUtils.loadAnimation(adView.getContext(), android.R.anim.fade_in));
		}
	}

	// Walks up the hierarchy and returns the topmost ViewGroup ancestor, or null if there is none.
	private static ViewGroup getContentView(ViewGroup hook) {
		ViewParent parent = hook;
		ViewGroup group = null;

		while (parent.getParent() != null) {
			parent = parent.getParent();
			if (parent instanceof ViewGroup)
				group = (ViewGroup) parent;
		}
		return group;
	}
}
