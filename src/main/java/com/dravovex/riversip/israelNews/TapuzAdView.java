/*
 * Overlay that shows an ad page in a JavaScript-enabled WebView, with a close button at the top
 * right and a centred spinner that hides when the page finishes loading. The caller attaches the
 * view and then calls loadAd, which only starts loading the URL. The close button and the back key
 * both destroy the WebView and detach the view from its parent, so an instance can't show another
 * ad afterwards.
 */
package com.dravovex.riversip.israelNews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.dravovex.riversip.R;

class TapuzAdView extends FrameLayout {

	
	private WebView wv;
	private ImageButton closeButton;
	private ProgressBar progress;

	public TapuzAdView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TapuzAdView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TapuzAdView(final Context context) {
		super(context);
		init();
	}
	
	/**
	 * Called by every constructor. Children are added in the order WebView, close button, spinner,
	 * so the later ones draw above the page.
	 */
	private void init() {

		setBackgroundColor(Color.WHITE);
		final Context ctx = getContext();
		wv = new WebView(ctx);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setSupportZoom(true);
		wv.getSettings().setBuiltInZoomControls(true);
		
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Nothing makes the spinner visible again, so a second loadAd on the same view
				// shows no spinner.
				progress.setVisibility(GONE);
			}
			
		});
		
		FrameLayout.LayoutParams wvParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, 
				FrameLayout.LayoutParams.MATCH_PARENT);
		addView (wv, wvParams);
		
		FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, 
				FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.TOP|Gravity.RIGHT);
		closeButton = new ImageButton(ctx);
		closeButton.setImageResource(R.drawable.com_facebook_close);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeView();
			}
		});
		addView (closeButton, btnParams);
		
		progress = new ProgressBar(ctx);
		progress.setIndeterminate(true);
		FrameLayout.LayoutParams pgParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, 
				FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);
		addView (progress, pgParams);
		
		// Taking focus lets the view receive the back key through onKeyPreIme.
		setFocusableInTouchMode(true);
		requestFocus();
	}
	
	public void loadAd (TapuzAdInfo ad) {
		wv.loadUrl(ad.adUrl);
	}
	
	/**
	 * A RuntimeException during WebView teardown is swallowed, so the view is still detached.
	 */
	private void closeView() {
		try {
			wv.stopLoading();
			wv.destroy();
		}
		catch (RuntimeException e) {
			// failures while tearing down the WebView are ignored
		}
		ViewGroup vg = (ViewGroup) this.getParent();
		// The parent is null when the view is already detached, and then removal is skipped.
		if (vg != null) vg.removeView(this);
	}

	/*
	 закрывает view по кнопке BACK
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
	    // Runs before any input method sees the key; returning true consumes BACK, and other keys
	    // get the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	closeView();
	        return true;
	    }
	    return super.onKeyPreIme(keyCode, event);
	}
}
