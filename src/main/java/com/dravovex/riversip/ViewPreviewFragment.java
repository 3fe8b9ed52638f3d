/*
 * Shows an article preview in a WebView inside a retained fragment, taking the article and its
 * optional cluster from the application store that ViewArticleActivity fills. If no cluster was
 * handed over, one is requested from RiversipService and accepted only if it contains the article.
 * A strategy fixes three things: the layout, the preview URL pattern, and how the buttons are
 * wired. Back and forward replace the article and cluster with those of the neighbouring cluster,
 * reload the view and report the item. Links inside the page never navigate the WebView: three
 * special URL endings map to share, back and forward, and any other URL goes to the
 * WebViewStrategy browser fragment. The font size is kept in SharedData.
 */
package com.dravovex.riversip;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dravovex.ViewUtils;
import com.dravovex.riversip.api.Cluster;
import com.dravovex.riversip.api.ClusterExtensionMethods;
import com.dravovex.riversip.api.RelatedItem;
import com.dravovex.riversip.api.RiversipClient;
import com.dravovex.riversip.extra.RiversipApplication;
import com.dravovex.riversip.extra.SharedData;
import com.dravovex.riversip.services.RiversipService;
import com.flurry.android.FlurryAgent;

public class ViewPreviewFragment extends SherlockFragment {

private RelatedItem article;
private Cluster optionalCluster;
private WebView mWebView;
TextView m_textView;
/**
 * Holds a text zoom percentage from Ice Cream Sandwich on, and a default font size in points below
 * it.
 */
private int textFontSize; 
/**
 * The browser fragment that WebViewStrategy returns; each setup or prefetch call receives it and
 * replaces it.
 */
private WebViewStrategy.IBrowserFragmentWrapper webViewFragment;

/**
 * Because the instance is retained, this runs only when the fragment is removed for good. It
 * releases the WebView and any preload, then saves the font size.
 */
@Override 
public void onDestroy() {
	if (mWebView != null)
		mWebView.destroy();
	mWebView = null;
	m_textView = null;
	article = null;
	optionalCluster = null;
	productStrategy = null;
	if (webViewFragment != null)
		webViewFragment.destroyPreloading();
	webViewFragment = null;
	saveFontSize();
	super.onDestroy();
}

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Retaining the instance keeps the article, cluster and font size across a rotation, while
	// onCreateView rebuilds the views.
	setRetainInstance(true);
	if (RiversipApplication.isTapuz())
		productStrategy = new TapuzProductStrategy();
	else {
		if (!RiversipApplication.prominenceVisibility())
			productStrategy = new NoGradesProductStrategy();
		else
			productStrategy = new TechProductStrategy();
	}
	RiversipApplication app = (RiversipApplication)getActivity().getApplication();
	article = (RelatedItem) app.getStupidAndroidOnce(ViewArticleActivity.articleKey);
	optionalCluster = (Cluster) app.getStupidAndroidOnce(ViewArticleActivity.clusterKey);
	// Without a handed-over article, the fragment removes itself through finish.
	if (article == null) {
		finish();
	} else {
		loadFontSize();
		// A missing cluster is fetched in the background; until it arrives, clusterUpdated leaves
		// the cluster-dependent buttons disabled.
		if (optionalCluster == null)
			goFetchCluster();
	}
}

private void finish() {
	FragmentManager fm = getFragmentManager();
	FragmentTransaction ft = fm.beginTransaction();
	ft.remove(this);
	ft.commit();
}

private FrameLayout localRoot;

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	// A retained instance can still hold the root from its previous view, which must be detached
	// from its old parent before a new one is built.
	if (localRoot != null) {
		ViewUtils.removeFromParent(localRoot);
		localRoot = null;
	}
	localRoot = new FrameLayout(getActivity());
	// Without the handed-over article the fragment is being removed, so nothing is loaded.
	if (article != null)
		loadArticleIntoView();
	return localRoot;
}

/**
 * Searches only this fragment's own root and gives null before a view exists.
 */
private View findViewById(int id) {
	return localRoot != null? localRoot.findViewById(id) : null;
}

private void setContentView(int viewID)
{
    localRoot.removeAllViews();
    LayoutInflater.from(getActivity()).inflate(viewID, localRoot);
}

/**
 * Order matters: the preload stops first, and the layout is inflated before the WebView and
 * buttons are looked up. The buttons are then wired for the current cluster, and finally the
 * activity title is updated.
 */
private void loadArticleIntoView() {
	stopPrefetching();
    setContentView( productStrategy.getContentView() );
    showDialog();
	// The previous article's WebView, removed with the old content view, is destroyed.
	if (mWebView != null)
		mWebView.destroy();
    mWebView = (WebView) findViewById(R.id.webview);
	mWebView.setWebViewClient(new Client());
	mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	productStrategy.loadArticleIntoView(article.itemID, mWebView);
	// A delta of 0 applies the stored size, clamped to its range, to the new WebView.
	changeFontCore(0);
	clusterUpdated();
	Activity activity = getActivity();
	if (activity != null && activity instanceof ViewArticleActivity)
		((ViewArticleActivity) activity).setTitle(article, optionalCluster);
}

private void clusterUpdated() {
	productStrategy.clusterUpdated();
}

private void goFetchCluster() {
	Activity curActivity = getActivity();
	// The Handler is created on the calling thread, so onReceiveResult runs there and can touch
	// the views.
	Intent intent = RiversipService.generateIntent_GetCluster(curActivity, new ResultReceiver(new Handler()) {
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			// Only SERVICE_FINISHED carries a cluster; any other result leaves the navigation
			// unchanged.
			if (resultCode == RiversipService.SERVICE_FINISHED) {
				Cluster p = RiversipService.extractCluster(resultData);
				updateCluster(p);
			}
		}
	}, 
	article.itemID);
	curActivity.startService(intent);
}

private class Client extends WebViewClient {
	
	/**
	 * Set when a page starts, so the first resource load after the start does not close the
	 * progress dialog; each later one does.
	 */
	private boolean supressOnce = false;

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The isVisible checks keep callbacks that arrive while the fragment is hidden or detached
        // from touching the dialog or prefetching.
        if (isVisible()) {
	        dismissDialog();
	        prefetchWebView();
        }
    }
    
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    	super.onReceivedError(view, errorCode, description, failingUrl);
    	if (isVisible()) {
    		dismissDialog();
    		prefetchWebView();
    	}
    }
    
    @Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (isVisible()) {
	        dismissDialog();
	        showDialog();
        }
        supressOnce = true;
    }

    
    /**
     * Always returns true, so the WebView never follows a link by itself; the endings
     * "/api/shareme", "/api/left" and "/api/right" act as commands.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
    	if (isVisible()) {
	    	if (url.endsWith("/api/shareme"))
	    		openShareMenu();
	    	else
	    	if (url.endsWith("/api/left"))
	    		goBack();
	    	else
	    	if (url.endsWith("/api/right"))
	    		goForward();
	    	else
	    		setupWebView(url);
    	}
    	return true;
    }
    
    @Override
    public void onLoadResource(WebView view, String url) {
    	super.onLoadResource(view, url);
    	if (supressOnce)
    		supressOnce =false;
    	else
    		dismissDialog();
    }
   
} 

/**
 * The fetched cluster is accepted only while no cluster is set and it lists the current article's
 * itemID. A late result that arrives after navigation has set a cluster is therefore dropped.
 */
private void updateCluster(Cluster supposedToBeUs) {
	if (article != null && optionalCluster == null && supposedToBeUs != null) {
		for(RelatedItem curItem : supposedToBeUs.getRelatedItems()) {
			if (curItem.itemID == article.itemID) {
				optionalCluster = supposedToBeUs;
				clusterUpdated();
				break;
			}
		}
	}
}

private interface MyProductStrategy {
	int getContentView();
	void loadArticleIntoView(long itemID, WebView mWebView);
	void clusterUpdated();

}

private class TechProductStrategy implements MyProductStrategy {

	@Override
	public int getContentView() {
		return R.layout.selecteditemview_web;
	}

	@Override
	public void loadArticleIntoView(long itemID, WebView mWebView) {
		RiversipClient.loadArticleIntoView(article.itemID, mWebView);
	}

	@Override
	public void clusterUpdated() {
		ImageButton back = (ImageButton) findViewById(R.id.article_back);
		ImageButton moreCoverage = (ImageButton) findViewById(R.id.article_more_coverage);
		ImageButton filedUnder = (ImageButton) findViewById(R.id.article_filed_under);
		ImageButton forward = (ImageButton) findViewById(R.id.article_forward);
		// Each button is enabled only when the cluster supports it: a previous or next cluster
		// exists, more than one related item exists, or at least one filed-under entry exists.
		back.setEnabled(optionalCluster != null && ClusterExtensionMethods.previousOf(optionalCluster) != null);
		forward.setEnabled(optionalCluster != null && ClusterExtensionMethods.nextOf(optionalCluster) != null);
		moreCoverage.setEnabled(optionalCluster != null && optionalCluster.getRelatedItems().size() > 1);
		filedUnder.setEnabled(optionalCluster != null && optionalCluster.getFiledUnder().size() > 0);
		moreCoverage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("More Coverage opened from Event View menu");
				MoreCoverageController.pushMoreCoverageIntoView(getActivity(), optionalCluster, article);
			}
		});
		filedUnder.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Related Topics opened from Event View menu");
				DisplayedFiledUnder.pushFiledUnderIntoView(getActivity(), optionalCluster);
			}
		});
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		forward.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goForward();
			}
		});
	}

}

/**
 * Behaves like TechProductStrategy except that the preview is loaded from the no-grade URL
 * pattern.
 */
private class NoGradesProductStrategy extends TechProductStrategy {

	@Override
	public void loadArticleIntoView(long itemID, WebView mWebView) {
		RiversipClient.loadArticleIntoView(article.itemID, "api/get_XHTML_Preview/no-grade/%1$d.htm",mWebView);
	}
	
}

/**
 * This layout has font and share buttons instead of back, forward and filed-under.
 */
private class TapuzProductStrategy implements MyProductStrategy {

	@Override
	public int getContentView() {
		return R.layout.israel_news_article_view;
	}

	@Override
	public void loadArticleIntoView(long itemID, WebView mWebView) {
		RiversipClient.loadArticleIntoView(article.itemID, "api/get_XHTML_Preview/style4/%1$d.htm",mWebView);
	}

	@Override
	public void clusterUpdated() {
		ImageButton moreCoverage = (ImageButton) findViewById(R.id.article_more_coverage);
		ImageButton fontUp = (ImageButton) findViewById(R.id.increase_font);
		ImageButton fontDown = (ImageButton) findViewById(R.id.decrease_font);
		ImageButton share = (ImageButton) findViewById(R.id.article_share);
		moreCoverage.setEnabled(optionalCluster != null && optionalCluster.getRelatedItems().size() > 1);
		moreCoverage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("More Coverage opened from Event View menu");
				MoreCoverageController.pushMoreCoverageIntoView(getActivity(), optionalCluster, article);
			}
		});
		fontUp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				increaseFont();
			}
		});
		fontDown.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				decreaseFont();
			}
		});
		share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openShareMenu();
			}
		});
	}
	
}

private MyProductStrategy productStrategy;

private void openShareMenu() {
	getActivity().openOptionsMenu();
}

private void showDialog() {
	RiversipActivity.showProgress(this, R.string.loading_n_wait);
}

private void dismissDialog() {
	RiversipActivity.progressCompleted(this);
}

/**
 * Hands the tapped URL to the current WebViewStrategy, which may reuse or replace the browser
 * fragment.
 */
private void setupWebView(String url) {
	webViewFragment = WebViewStrategy.getCurrentStrategy().setupWebView(webViewFragment, getFragmentManager(), getActivity(), url);
}

/**
 * Starts loading the article's own URI in the browser fragment once the preview has finished or
 * failed.
 */
private void prefetchWebView() {
	webViewFragment = WebViewStrategy.getCurrentStrategy().prefetchWebView(webViewFragment, getActivity(), article.uri);
}

private void stopPrefetching() {
	if (webViewFragment != null) {
		webViewFragment.stopPreloading();
	}
}

private void toast(int resource) {
	RiversipActivity.toast(this, resource);
}

/**
 * When leadingItem finds no item, the user gets a toast. Otherwise the preview cluster's lead item
 * becomes the article and is loaded and reported.
 */
private void goBack() {
	FlurryAgent.logEvent("Back button pressed in event view");
	Cluster previousCluster = ClusterExtensionMethods.previousOf(optionalCluster);
	RelatedItem item = ClusterExtensionMethods.leadingItem(previousCluster);
	if (item == null)
		toast(R.string.already_at_first);
    else {
    	article = item;
        optionalCluster = previousCluster;
		loadArticleIntoView();
		reportItemOpened();
    }
}

private void goForward() {
	FlurryAgent.logEvent("Forward button pressed in event view");
	Cluster nextCluster = ClusterExtensionMethods.nextOf(optionalCluster);
	RelatedItem next = ClusterExtensionMethods.leadingItem(nextCluster);
	if (next == null)
		toast(R.string.already_at_last);
    else {
    	article = next;
        optionalCluster = nextCluster;
		loadArticleIntoView();
		reportItemOpened();
    }
}

/**
 * Reports and commits only when this is the first time the article is marked as read.
 */
private void reportItemOpened() {
	if (SharedData.markArticleAsRead(article.itemID)) {
		Context context = getActivity();
		ViewArticleActivity.reportItemOpened(context ,article);
		SharedData.Commit(context);
	}
}

public RelatedItem getArticle() {
	return article;
}

/**
 * Clamps the font size to 6 through 48 points; for example, 48 plus 1 stays at 48.
 */
private void changeFont(int delta) {
	textFontSize += delta;
	textFontSize = Math.max(6, textFontSize);
	textFontSize = Math.min(48, textFontSize);
    mWebView.getSettings().setDefaultFontSize(textFontSize);
}

/**
 * Clamps the text zoom to 50 through 150 percent; for example, 100 plus 10 gives 110.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
private void changeFontICS(int delta) {
	textFontSize += delta;
	textFontSize = Math.max(50, textFontSize);
	textFontSize = Math.min(150, textFontSize);
    mWebView.getSettings().setTextZoom(textFontSize);
}

/**
 * On Ice Cream Sandwich and later, one step is 10 percent of zoom; earlier, it is 1 point.
 */
private void changeFontCore(int delta) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    	changeFontICS(delta*10);
    else
    	changeFont(delta);
}

private void increaseFont() {
	changeFontCore(1);
}

private void decreaseFont() {
	changeFontCore(-1);
}

private void saveFontSize() {
	SharedData.textFontSize = textFontSize;
	SharedData.Commit(getSherlockActivity());
}

/**
 * A stored 0 means no size was saved, so the default is 100 percent zoom or 14 points.
 */
private void loadFontSize() {
	textFontSize = SharedData.textFontSize;
	if (textFontSize == 0)
		textFontSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 100 : 14;
}

}
