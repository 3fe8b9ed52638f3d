/*
 * A full-screen overlay showing the full-page ad at 320×480 dp, shrunk to fit, with a close button
 * at the top right. setPageAd attaches the view to the activity's decor view only when the ad has
 * an image. It then polls every 50 ms until the status bar height is known so it can pad and
 * refit, and closes itself after 4 seconds. Closing detaches the view and informs the delegate,
 * and tapping the image opens the ad through TapuzBannerView.adTapped.
 */
package com.dravovex.riversip.israelNews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dravovex.riversip.R;

public class TapuzPageView extends FrameLayout {
	/**
	 * Same string as TapuzAdapter.fullPagePosition, so each lookup marks that ad stale in the
	 * adapter.
	 */
	private final static String POSITION_PAGE_AD = "x89";

	private ImageView curBanner;
	private TapuzPageViewDelegate delegate;
	private TapuzAdInfo myInfo;

	public interface TapuzPageViewDelegate {
		void didClose(TapuzPageView page);
	}

	public TapuzPageView(Context context) {
		super(context);
		init();
	}

	public TapuzPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TapuzPageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		curBanner = new ImageView(getContext());
		curBanner.setScaleType(ImageView.ScaleType.FIT_XY);
		float scale = curBanner.getResources().getDisplayMetrics().density;
		int w = (int) (320 * scale + 0.5f);
		int h = (int) (480 * scale + 0.5f);

		addView(curBanner, new LayoutParams(w, h, Gravity.CENTER));
		LayoutParams cwp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
		ImageButton btn = new ImageButton(getContext());
		btn.setImageResource(R.drawable.com_facebook_close);
		btn.setBackgroundColor(Color.TRANSPARENT);
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closePage(); 
			}
		});
		addView(btn, cwp);

		if (!isInEditMode())
			curBanner.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					TapuzBannerView.adTapped(myInfo, TapuzPageView.this);
				}
			});
	}

	/**
	 * Returns false when the adapter has no image for the full page, for example emptyPage before
	 * a first fetch or cache read.
	 */
	public boolean setPageAd(Activity activity) {
		myInfo = Tapuz.getAdapter().getInfoForPosition(POSITION_PAGE_AD);
		boolean shown = false;

		if (myInfo.adDrawable != null) {
			shown = true;
			curBanner.setImageDrawable(myInfo.adDrawable);
			Window win = activity.getWindow();
			ViewGroup decor = (ViewGroup) win.getDecorView();
			// Fits against the decor first, then refits against the content view once the padding
			// is known.
			assureBannerFits(decor);
			decor.addView(this);

			// The no-argument Handler binds to the calling thread's looper, so this must be called
			// on a looper thread such as the main thread.
			final Handler handler = new Handler();
			final View content = decor.findViewById(android.R.id.content);
			// Polls until the status bar height is known, then pads and refits the banner.
			Runnable fixer = new Runnable() {
				public void run() {
					int statusBarHeight = getStatusBarHeight(content);

					if (statusBarHeight != 0) {
						setPadding(0, statusBarHeight, 0, 0);
						assureBannerFits(content);
						requestLayout();
					} else if (getParent() != null)
						handler.postDelayed(this, 50);
				}
			};

			handler.postDelayed(fixer, 50);
			// If the page was already closed, closePage does nothing, so the delegate is told at
			// most once per attach.
			handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						closePage();
					}
				}, 4000);
		}

		return shown;
	}

	/**
	 * Shrinks both sides by one factor and never enlarges; height is checked before width. At
	 * density 1.5 the image is 480×720 px, and a 600 px tall frame gives a scale of 0.8333, so the
	 * size becomes 399×599.
	 */
	private void assureBannerFits(final View content) {
		FrameLayout.LayoutParams params = (LayoutParams) curBanner.getLayoutParams();
		float scale = 0;
		Rect winParams = new Rect();
		content.getWindowVisibleDisplayFrame(winParams);

		float height = winParams.height();

		if (params.height > height)
			scale = height / params.height;
		else if (params.width > winParams.width())
			scale = winParams.width() / (float) params.width;

		if (scale != 0) {
			params.height = (int) (params.height * scale - 0.5f);
			params.width = (int) (params.width * scale - 0.5f);
			curBanner.requestLayout();
		}
	}

	private void closePage() {
		ViewGroup parent = (ViewGroup) getParent();

		if (parent != null) {
			parent.removeView(this);

			if (delegate != null)
				delegate.didClose(this);
		}
	}

	/**
	 * The top of the visible display frame; the poll in setPageAd treats 0 as not yet known.
	 */
	static int getStatusBarHeight(View content) {
		Rect rect = new Rect();
		content.getWindowVisibleDisplayFrame(rect);

		return rect.top;
	}

	/**
	 * Optional; with a null delegate, closing only removes the view.
	 */
	public void setDelegate(TapuzPageViewDelegate delegate) {
		this.delegate = delegate;
	}
}
