/*
 * Hosts a single WebView in a fragment. The view is either built in onCreateView or built ahead of
 * time by preload for a given activity, then adopted if that same activity shows the fragment.
 * mWebView holds the view, and mIsWebViewAvailable says whether callers may use it: getWebView
 * returns null after onDestroyView or destroyPreloading. While preloading, quiet clients suppress
 * JavaScript dialogs; onCreateView swaps in clients that drive the activity's progress indicator,
 * a percentage toast and the back and forward menu items. The starting URL and whether the visit
 * counts for the preview travel in the arguments built by generateBundle.
 */
package com.dravovex.riversip;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.crashlytics.android.Crashlytics;

/**
 * When preloading (see preload() method) the WebView is created for the activity passed in the 'preload()' method.<br>
 * If this fragment is later shown in a different activity, the preloaded WebView is destroyed and a new one is created.
 */
public class RiversipWebViewFragment extends SherlockFragment {
	/**
	 * Argument key under which generateBundle stores the URL that onActivityCreated loads.
	 */
	private static final String urlKey = "RiversipWebViewFragment.urlKey";
	private WebView mWebView;
	/**
	 * True from createWebView until onDestroyView or destroyPreloading; guards the accessors so a
	 * detached or destroyed view is not handed out.
	 */
	private boolean mIsWebViewAvailable;
	/**
	 * These items exist only after onCreateOptionsMenu, so the page callbacks check back for null
	 * before touching either one.
	 */
	private MenuItem back;
	private MenuItem forward;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mWebView == null) {
			createWebView(getActivity());
		} else {
			// A WebView is bound to the Context it was created with, so a view preloaded for
			// another activity is destroyed and rebuilt for this one.
			if (!mWebView.getContext().equals(getActivity())) {
                Crashlytics.log("RiversipWebViewFragment was loaded into a different activity than the one which was passed to 'void preload(Activity activity, String url)'");
                destroyPreloading();
				createWebView(getActivity());
			}
			// A view kept since onDestroyView becomes usable again once it is reattached.
			mIsWebViewAvailable = true;
		}

		Crashlytics.log("RiversipWebViewFragment wv " + mWebView.hashCode() + " will be added to parent. new token: " + container.getWindowToken());
		// Replaces the clients installed by preload, so from here on page loads update progress,
		// the toast and the navigation items.
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setWebChromeClient(new MyWebChromeClient());
		return mWebView;
	}

	/**
	 * Builds and configures a WebView for the activity, then stores it and marks it available. Any
	 * previous mWebView is overwritten without being destroyed, so callers destroy it first where
	 * needed.
	 */
	private void createWebView(Activity activity) {
		final WebView webView = new WebView(activity);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);

		settings.setPluginState(WebSettings.PluginState.ON);

		settings.setBuiltInZoomControls(true);

		settings.setDomStorageEnabled(true);

		// Together these lay the page out at its full width and start it zoomed out to fit the
		// screen.
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);

		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Back walks the page history first; returning false when there is none lets the
				// key reach the activity as usual.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
					webView.goBack();

					handled = true;
				}

				return handled;
			}
		});

		mWebView = webView;
		mIsWebViewAvailable = true;

		Crashlytics.log("RiversipWebViewFragment wv created " + mWebView.hashCode() + " for activity " + activity.hashCode());
	}

	@Override
	public void onPause() {
		super.onPause();
		Crashlytics.log("RiversipWebViewFragment onPause");

		// WebView.onPause and onResume are public only from Honeycomb on, so older devices skip
		// them.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mWebView.onPause();
		}
		// Flushes cookies from memory to persistent storage while the app is paused.
		CookieSyncManager.getInstance().sync();
	}

	@Override
	public void onResume() {
		Crashlytics.log("RiversipWebViewFragment onResume");

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mWebView.onResume();
		}

		super.onResume();
	}

	@Override
	public void onDestroyView() {
		Crashlytics.log("RiversipWebViewFragment onDestroyView");

		// The WebView itself is kept for a later onCreateView; only access through getWebView is
		// shut off.
		mIsWebViewAvailable = false;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Crashlytics.log("RiversipWebViewFragment onDestroy");
		if (mWebView != null) {
			// Releases the view's resources; after this the fragment has no WebView until
			// createWebView runs again.
			mWebView.destroy();
			mWebView = null;
			mIsWebViewAvailable = false;
		}
		super.onDestroy();
	}

	/**
	 * Returns the WebView if it is available, otherwise null.
	 */
	public WebView getWebView() {
		return mIsWebViewAvailable ? mWebView : null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a live view writes its history into the saved state, which onActivityCreated
		// restores.
		if (mIsWebViewAvailable) {
			mWebView.saveState(outState);
		}
	}

	private static final String countsForPreviewKey="RiversipWebViewFragment.countsForPreview";

	public static Bundle generateBundle(String url) {
		return generateBundle(url,true);
	}

	/**
	 * @param countsForPreview if the url loaded has to be counted in the preview count
	 */
	public static Bundle generateBundle(String url, boolean countsForPreview) {
		Bundle result=new Bundle();
		result.putString(urlKey, url);
		result.putBoolean(countsForPreviewKey,countsForPreview);

		return result;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Crashlytics.log("RiversipWebViewFragment onActivityCreated");

		String url = null;
		// Same defaults as generateBundle: with no arguments there is no URL, and the visit still
		// counts.
		boolean countsForPreview = true;
		Bundle b=getArguments();
		if (b != null) {
			url = b.getString(urlKey);
			countsForPreview = b.getBoolean(countsForPreviewKey,true);
		}

		final WebView webView = getWebView();
		// Restored history takes precedence over the argument URL, so recreating the fragment does
		// not reload the first page.
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			if (url != null) {
				webView.loadUrl(url);
			}
		}

		// For example, generateBundle(url, false) loads the page without calling
		// SkipPreviewDialogListener.
		if (countsForPreview) {
			new SkipPreviewDialogListener(getActivity()).showIfRequired();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log("RiversipWebViewFragment onCreate");
		
		// Required for this fragment's back, forward and refresh items to join the activity's
		// menu.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_webview, menu);
		
		back = menu.findItem(R.id.back);
		forward = menu.findItem(R.id.forward);
		
		// Both items start disabled; onPageStarted and onPageFinished set them from the WebView's
		// history.
		back.setEnabled(false);
		forward.setEnabled(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemID = item.getItemId();
		if (itemID == R.id.back) {
			getWebView().goBack();
		} else if (itemID == R.id.forward) {
			getWebView().goForward();
		} else if (itemID == R.id.refresh) {
			getWebView().reload();
		} else {
			// Items this fragment does not own get default handling; the ones above are reported
			// as consumed.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Starts loading url ahead of time for activity, reusing the current view if it is still
	 * available and otherwise building a new one. Plain clients let the page load without progress
	 * UI or dialogs; onCreateView later replaces them, or rebuilds the view if another activity
	 * shows it.
	 */
	public void preload(Activity activity, String url) {
		if (!mIsWebViewAvailable) {
			// A WebView kept past onDestroyView is destroyed before it is replaced.
			if (mWebView != null)
				mWebView.destroy();
            createWebView(activity);
		}
        
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setWebChromeClient(new QuietWebChromeClient());

        mWebView.loadUrl(url);
	}

	/**
	 * Halts a preload in progress; does nothing once the view is unavailable.
	 */
	public void stopPreloading() {
		if (mIsWebViewAvailable) {
			mWebView.stopLoading();
		}
	}

    /**
     * Loads url unless the view already shows it, judged by getOriginalUrl. A view that has loaded
     * nothing returns null there, so url is loaded; an unavailable view is left alone.
     */
    public void loadIfNotLoaded(String url) {
        if (mIsWebViewAvailable) {
            String curURL=mWebView.getOriginalUrl();
            if (curURL==null || !curURL.equals(url)) {
                mWebView.loadUrl(url);
            }
        }
    }

	/**
	 * Clears the field as well, so the next onCreateView builds a fresh view instead of reusing
	 * this one.
	 */
	public void destroyPreloading() {
		if (mWebView != null) {
			mIsWebViewAvailable = false;
			mWebView.destroy();
			mWebView = null;
		}
	}

	/**
	 * Returning true tells the WebView each dialog was handled, so a page loading in the
	 * background shows no alert, prompt, confirm or leave-page dialog.
	 */
	private class QuietWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result)
		{
			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
		{
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
		{
			return true;
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result)
		{
			return true;
		}
	}

	/**
	 * The single progress toast, reused across updates and cancelled when a load ends or fails.
	 */
	private Toast toast;

	private void closeProgressToast() {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
	}

	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);

			// Above 25 the activity's progress indicator is dismissed. From 26 to 94 the
			// percentage shows in one toast, so 60 reads "60%"; at 95 or more the toast closes.
			if (newProgress > 25) {
				RiversipActivity.progressCompleted(RiversipWebViewFragment.this);

				if (newProgress < 95) {
					String progressText = newProgress + "%";
					// Changing the text of the existing toast avoids stacking a new toast for
					// every progress step.
					if (toast == null) {
						toast = Toast.makeText(view.getContext(), progressText, Toast.LENGTH_LONG);
					} else {
						toast.setText(progressText);
					}
					toast.show();
				} else {
					closeProgressToast();
				}
			}
		}
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			RiversipActivity.showProgress(RiversipWebViewFragment.this, R.string.loading_n_wait);
			
	        // onCreateOptionsMenu assigns back and forward together, so checking back covers both.
	        if (back!=null) {
                back.setEnabled(view.canGoBack());
                forward.setEnabled(view.canGoForward());
            }
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			RiversipActivity.progressCompleted(RiversipWebViewFragment.this);
			closeProgressToast();

			if (back!=null) {
				back.setEnabled(view.canGoBack());
				forward.setEnabled(view.canGoForward());
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// A failed load ends progress the same way a finished one does, then asks the user to
			// try again.
			RiversipActivity.progressCompleted(RiversipWebViewFragment.this);
			closeProgressToast();
			RiversipActivity.toast(RiversipWebViewFragment.this, R.string.error_try_again);
		}
	}
}
