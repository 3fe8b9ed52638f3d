/*
 * Shows a Facebook like button as a list row. One WebView, kept by the application under
 * likeItemKey, is moved into each new row frame. The row records the session ID it was built in,
 * and a reused row reloads the shared WebView when that ID has changed. LikeClient keeps the
 * WebView on like-plugin pages and hands login requests to the Facebook SDK.
 */
package com.dravovex.riversip;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.dravovex.ViewUtils;
import com.dravovex.riversip.extra.RiversipApplication;
import com.crashlytics.android.Crashlytics;
import com.facebook.NonCachingTokenCachingStrategy;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;

public class LikeItem implements IDisplayedItem {

	@Override
	public void InvokeItemPressed(IListItemContext list) {
	}

	@Override
	public void InvokeItemLongPressed(IListItemContext list) {
	}

	private static final String likeItemKey = "com.dravovex.riversip.LikeItem.likeItemKey";
	
	/**
	 * Session ID from RiversipApplication when this row was built or last refreshed; compared on
	 * reuse to decide whether to reload.
	 */
	private int sessionWhichLoaded;

	@Override
	public View setDataView(View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Converts dp to pixels, rounding to nearest; at density 0.75, 10dp gives (int)(7.5 +
			// 0.5) = 8 rather than the truncated 7.
			final int _60dp = (int)(60 * parent.getResources().getDisplayMetrics().density + 0.5f);
			final int _44dp = (int)(44 * parent.getResources().getDisplayMetrics().density + 0.5f);
			final int _10dp = (int)(10 * parent.getResources().getDisplayMetrics().density + 0.5f);
			final FrameLayout frameLayout = new FrameLayout(parent.getContext());
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			frameLayout.setLayoutParams(lp);
			final RiversipApplication riversipApplication = RiversipApplication.getApplication(parent.getContext());
			// The like web view is kept per session so it is not reloaded for every list
			WebView wv = (WebView) riversipApplication.getStupidAndroidSession(likeItemKey);
			if (wv== null) {
				// Built on the application context, so the cached WebView is not tied to the
				// activity whose list first showed it.
				wv = new WebView(riversipApplication);
				riversipApplication.putStupidAndroidSession(likeItemKey, wv);
				wv.setId(1);
				makeLikeButton(wv, parent.getWidth(), _60dp);
				Crashlytics.log("like item wv created " + wv.hashCode());
			} else {
				// A view can have only one parent, so the cached WebView must leave its previous
				// row before being added here.
				ViewUtils.removeFromParent(wv);
			}
			
			FrameLayout.LayoutParams likeButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, _44dp, Gravity.LEFT | Gravity.CENTER_VERTICAL);
			likeButtonParams.leftMargin = _10dp;
			likeButtonParams.topMargin = _10dp;
			frameLayout.addView(wv, likeButtonParams);
			convertView = frameLayout;
			sessionWhichLoaded = RiversipApplication.getCurrentSessionID();
		} else {
			final int currentSessionID = RiversipApplication.getCurrentSessionID();
			if (currentSessionID != sessionWhichLoaded) {
				sessionWhichLoaded = currentSessionID;
				
				// The shared WebView may have moved to another row, so it is reloaded where it is kept.
				forceRefresh(parent.getContext());
			}
		}
		return convertView;
	}

	public static void makeLikeButton(WebView wv, int width, int height) {
	    wv.setWebViewClient(new LikeClient());
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// The page to like comes from config key facebookLikeURL, falling back to the given page.
		final String likePage = ((RiversipApplication)wv.getContext().getApplicationContext()).getConfigOr("facebookLikeURL", "http://www.facebook.com/pages/SamplePage/100000000000");
		final String likeLocale = RiversipApplication.getLikeButtonLocale();
		// The plugin URL carries the locale, the row width and height in pixels, and the liked
		// page as href.
		final String url = String.format("http://www.facebook.com/plugins/like.php?locale=%s&layout=button_count&show_faces=true&width=%d&height=%d&action=like&colorscheme=light&href=%s",
				likeLocale, width, height, likePage);
    	wv.loadUrl(url);
    	wv.setBackgroundColor(0); //Transparent
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public int viewType() {
		return 20;
	}
	
	public static void forceRefresh(Context context) {
		final Object stupidAndroidSession = RiversipApplication.getApplication(context).getStupidAndroidSession(likeItemKey);
		// Does nothing until some row has created and stored the WebView.
		if (stupidAndroidSession != null) {
			WebView wv = (WebView)stupidAndroidSession;
			wv.reload();
		}
	}
	
	private static class LikeClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        // Returning true stops the WebView from loading the URL, so the method returns the
	        // inverse of allow: plugin and connect pages load in place, login.php is diverted, and
	        // every other URL is blocked.
	        try {
	            boolean allow = false;
	            
	            if (url.contains("login.php")) {

	                // detect calls to login.php and send them to the Facebook SDK
	            	allow = false;
	            	final Activity activeActivity = RiversipApplication.topActivity();
	            	// Without a foreground activity, the login request is dropped and the URL is
	            	// still blocked.
	            	if (activeActivity != null) {
		            	Session session = new Session.Builder(activeActivity)
		            			.setApplicationId("YOUR_FACEBOOK_APP_ID")
		            			.setTokenCachingStrategy(new NonCachingTokenCachingStrategy())
		            			.build();
		            	Session.OpenRequest openRequest = new Session.OpenRequest(activeActivity);
		            	// SUPPRESS_SSO makes the SDK log in through its web dialog rather than
		            	// single sign-on.
		            	openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
		            	session.openForRead(openRequest);
	            	}
	            } else if (     url.contains("/connect/") || 
	            				url.contains("like.php") || 
	            				url.contains("dialog/optin") || 
	            				url.contains("dialog/plugin.optin") ||
	            				url.contains("dialog/plugin.optin")
	            		) {
	            	allow = true;
	            }
	            return !allow;
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        // Any exception while handling the URL leaves it blocked.
	        return true;
		}
	}
}
