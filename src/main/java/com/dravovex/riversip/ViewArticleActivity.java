/*
 * Shows a single article, which arrives through the application's keyed store under articleKey and
 * clusterKey, together with the cluster it may belong to. On creation the activity reads both
 * values, marks the article as read, and then either opens the simple browser fragment or puts
 * both values back and adds a ViewPreviewFragment, which reads them from the same keys. As the
 * preview fragment moves between clusters it calls setTitle. A strategy chosen by
 * RiversipApplication.isTapuz then draws the title. The share and open-in-web menu actions use
 * whatever article the fragment reports at the time.
 */
package com.dravovex.riversip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dravovex.riversip.api.Cluster;
import com.dravovex.riversip.api.RealSummaryObjectized;
import com.dravovex.riversip.api.RelatedItem;
import com.dravovex.riversip.api.RiversipClient;
import com.dravovex.riversip.components.RiversipTextView;
import com.dravovex.riversip.components.TextViewExtensionMethods;
import com.dravovex.riversip.extra.RiversipApplication;
import com.dravovex.riversip.extra.SharedData;

import java.util.List;
import java.util.Locale;

public class ViewArticleActivity extends RiversipActivity {

/**
 * Keys into the application store shared by pushArticleView, onCreateOverride and
 * ViewPreviewFragment.onCreate; all three must use the same strings.
 */
static final String articleKey  ="viewarticleacitivy.article";
static final String clusterKey = "viewarticleacitivy.cluster";

/**
 * Values kept across a configuration change: returned by onRetainCustomNonConfigurationInstance
 * and read back in onCreateOverride.
 */
private static class State {
	public final RelatedItem article;
	public final Cluster optionalCluster;
	
	public State(RelatedItem article, Cluster optionalCluster) {
		this.article = article;
		this.optionalCluster = optionalCluster;
	}	
}

@Override
public Object onRetainCustomNonConfigurationInstance() {
	// Keeps the article the activity was opened with, not the one the preview has navigated to.
	return new State(originalArticle, optionalCluster);
} 

private RelatedItem originalArticle;
// The article the preview last showed; it stays when the full page replaces the preview.
private RelatedItem shownArticle;
private Cluster optionalCluster;

@Override
protected void onCreateOverride(Bundle savedInstanceState) {
	// The strategy must exist before setTitle is called below.
	if (RiversipApplication.isTapuz())
		productStrategy = new TapuzProductStrategy();
	else
		productStrategy = new TechProductStrategy();
	RiversipApplication app = (RiversipApplication)getApplication();
	// With no retained State this is a fresh launch, so both values come from the store filled by
	// pushArticleView.
	State state = (State)getLastCustomNonConfigurationInstance();
	if (state == null) {
		originalArticle = (RelatedItem) app.getStupidAndroidOnce(articleKey);
		optionalCluster = (Cluster) app.getStupidAndroidOnce(clusterKey);
	} else {
		originalArticle = state.article;
		optionalCluster = state.optionalCluster;
	}
	// Without an article there is nothing to show, so the activity closes before any title or
	// fragment work.
	if (originalArticle == null) {
		finish();
		return;
	}
	
	setTitle(originalArticle, optionalCluster);
	// The result is used at the end to report the opening and commit only when this read is new.
	boolean isNew = SharedData.markArticleAsRead(originalArticle.itemID);
	// After recreation the fragment manager restores the existing fragment, so a fragment is added
	// only on the first creation to avoid a second copy.
	if (savedInstanceState == null) {
		if (SharedData.skipPreviewMode == 1) {
			// When createSimpleFragment returns true, this activity finishes instead of showing a
			// preview.
			if (WebViewStrategy.getCurrentStrategy().createSimpleFragment(this, getSupportFragmentManager(), originalArticle.uri)) {
				finish();
			}
		} else {
			// The values are put back so that ViewPreviewFragment.onCreate can read them under the
			// same keys.
			app.putStupidAndroidOnce(articleKey, originalArticle);
			app.putStupidAndroidOnce(clusterKey, optionalCluster);
			Fragment frag = Fragment.instantiate(this, ViewPreviewFragment.class.getName());
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(android.R.id.content, frag, "ViewPreviewFragment");	
			ft.commit();
		}
	}
	
	if (isNew) {
		reportItemOpened(this, originalArticle);
		SharedData.Commit(this);
	}
	
}

/**
 * Records the article so getArticle can fall back on it once no preview fragment is present.
 */
void setTitle(RelatedItem article, Cluster optionalCluster) {
	shownArticle = article;
	productStrategy.setTitle(article, optionalCluster);
}

private class TechProductStrategy implements MyProductStrategy {

	@Override
	public void setTitle(RelatedItem article, Cluster optionalCluster) {
		ViewArticleActivity.this.setTitle(article.title);
	}
	
}

/**
 * Maps the perspective values 0, 24 and 168 to the latest, day and week labels; any other value
 * gives an empty string.
 */
private static String getPerspectiveDescription(Context context, int perspective) {
	int res = 0;
	switch(perspective) {
	case 0:
		res = R.string.menu_perspective_latest;
		break;
	case 24:
		res = R.string.menu_perspective_day;
		break;
	case 168:
		res = R.string.menu_perspective_week;
		break;
	}
	return res == 0? "" : context.getString(res);
}

private class TapuzProductStrategy implements MyProductStrategy {

	@Override
	public void setTitle(RelatedItem article, Cluster optionalCluster) {
		// With no cluster or no owning summary, the title is left as it was.
		if (optionalCluster == null || optionalCluster.owner == null)
			return;
		RealSummaryObjectized summary = optionalCluster.owner;
		List<Cluster> clusters = summary.getClusters();
		// The position counts from 1, so the third of ten clusters shows "3/10"; a cluster missing
		// from the list gives 0.
		int index = clusters.indexOf(optionalCluster)+1;
		Activity curActivity = ViewArticleActivity.this;
		String title;
		// Summaries of type 2 take their title from the notifications string instead of the topic
		// and perspective.
		if (summary.type == 2) {
			title = String.format(Locale.US, "%s \u25c2 %d/%d", curActivity.getString(R.string.settings_NotificationsTitle), index, clusters.size());
		} else if (TextViewExtensionMethods.userAppliedBidi && TextViewExtensionMethods.isEnglish(summary.originatingTopic.charAt(0)))
			title = String.format(Locale.US, " \u25c2 %s %s \u25c2 %d/%d", summary.originatingTopic, getPerspectiveDescription(curActivity, summary.perspective), index, clusters.size());
		else
			title = String.format(Locale.US, "%s \u25c2 %s \u25c2 %d/%d", summary.originatingTopic, getPerspectiveDescription(curActivity, summary.perspective), index, clusters.size());
		ActionBar actionBar = getSupportActionBar();
		// The custom title view is built on the first call; later calls, made while navigating,
		// only replace its text.
		if (actionBar.getCustomView() == null) {
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			TextView customTitle = new RiversipTextView(ViewArticleActivity.this);
			TextViewExtensionMethods.applyPackageFont(customTitle);
			customTitle.setText(title);
			TextViewExtensionMethods.logicalToVisualIfYouNeed(customTitle);
			customTitle.setTextColor(Color.WHITE);
			customTitle.setGravity(Gravity.CENTER);
			actionBar.setCustomView(customTitle);
		} else {
			TextView customTitle = (TextView)actionBar.getCustomView();
			customTitle.setText(title);
			TextViewExtensionMethods.logicalToVisualIfYouNeed(customTitle);
		}
	}
	
}

private interface MyProductStrategy {
	void setTitle(RelatedItem article, Cluster optionalCluster);
}

private MyProductStrategy productStrategy;

@Override
protected void onCreateOptionsMenuOverride(Menu menu) {
	super.onCreateOptionsMenuOverride(menu);
    getSupportMenuInflater().inflate(R.menu.menu_articleview, menu);
}

@Override
protected boolean onOptionsItemSelectedOverride(MenuItem item) {
	int itemID = item.getItemId();
	boolean ret = true;
	// Each share action builds a fresh ShareItemLogic from the article returned by getArticle.
	if (itemID == R.id.item_share_facebook)
		getShareLogic().shareWithFacebook();
	else
	if (itemID == R.id.item_share_email)
		getShareLogic().shareByMail();
	else
	if (itemID == R.id.item_share_twitter)
		getShareLogic().shareWithTwitter();
	else
	if (itemID == R.id.item_open_in_web)
		openInWeb();
	else
		ret = super.onOptionsItemSelectedOverride(item);
    return ret;
}

/**
 * Prefers the preview fragment's current article, then the last shown one, then the original.
 */
private RelatedItem getArticle() {
	RelatedItem ret = null;
	ViewPreviewFragment frag = (ViewPreviewFragment) getSupportFragmentManager().findFragmentByTag("ViewPreviewFragment");
	if (frag != null) {
		ret = frag.getArticle();
	}
	if (ret == null)
		ret = shownArticle;
	if (ret == null)
		ret = originalArticle;
	return ret;
}

private ShareItemLogic getShareLogic() {
	RelatedItem article = getArticle();
	return new ShareItemLogic(this, article.uri, article.title, article.associatedSource);
}

private void openInWeb() {
	RelatedItem article = getArticle();
	Intent mWebIntent = new Intent(Intent.ACTION_VIEW);
	mWebIntent.setData(Uri.parse(article.uri));
	startActivity(mWebIntent);
}

/**
 * Sends the article URI to the client's postItemOpened on an AsyncTask, so the call does not run
 * on the calling thread.
 */
public static void reportItemOpened(Context context, RelatedItem article) {
	RiversipApplication app = (RiversipApplication)context.getApplicationContext();
	final RiversipClient client = app.getClient();
	AsyncTask<String, Integer, Object> task = new AsyncTask<String, Integer, Object>() {

		@Override
		protected Object doInBackground(String... params) {
			client.postItemOpened(params[0]);
			return null;
		}
		
	};
	task.execute(article.uri);
}


/**
 * Both values are stored before the activity starts, because onCreateOverride reads them from the
 * store and not from the Intent.
 */
public static void pushArticleView(Context pakageContext, RelatedItem article, Cluster optionalCluster) {
	Intent i = new Intent(pakageContext, ViewArticleActivity.class);
	RiversipApplication app = (RiversipApplication) pakageContext.getApplicationContext();
	app.putStupidAndroidOnce(articleKey, article);
	app.putStupidAndroidOnce(clusterKey, optionalCluster);
	pakageContext.startActivity(i);
}

}
