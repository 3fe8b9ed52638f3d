/*
 * Builds and shows a list of the related items of one news cluster, and extends that list when its
 * loading cell is pressed. pushMoreCoverageIntoView builds the items with createItemsArray, wraps
 * them in a SelfRecyclingAdapter and opens a ListItemsActivity. It passes a chain of delegates
 * that clears the row highlight, refreshes article views on resume, offers a switch to quotes when
 * the cluster has any, and shows a tip when opened from an article. A controller instance lives
 * inside the LoadingCell: pressing it fetches the cluster again through RiversipService and
 * replaces the adapter's items with the rebuilt list.
 */
package com.dravovex.riversip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dravovex.riversip.api.Cluster;
import com.dravovex.riversip.api.RelatedItem;
import com.dravovex.riversip.extra.RiversipApplication;
import com.dravovex.riversip.services.RiversipService;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

/**
 * Press handler for the loading cell; each instance holds the cluster whose items are currently
 * listed.
 */
class MoreCoverageController implements ActionCell.HowIMissDelegates {
    
    private Cluster cluster;
    
    public MoreCoverageController(Cluster cluster) {
        this.cluster = cluster;
    }
    
    private void showProgress(Context context, int title) {
        Toast.makeText(context, title, Toast.LENGTH_SHORT).show();
    }
    
    private void progressCompleted(Context context) {
        
    }
    
    /**
     * Requests the cluster by its first related item's itemID, so the cluster must hold at least
     * one related item or get(0) throws. The Handler posts onReceiveResult to the looper of the
     * thread that created it, where the adapter is updated; result codes other than finished and
     * error are ignored.
     */
    @Override
    public void InvokeItemPressed(final IListItemContext list) {
    	final Context context = list.getActivity();
        showProgress(context, R.string.loading);
        Intent intent = RiversipService.generateIntent_GetCluster(context, new ResultReceiver(new Handler()){
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                
                switch(resultCode){
                    case RiversipService.SERVICE_FINISHED:
                        progressCompleted(context);
                        Cluster cluster = RiversipService.extractCluster(resultData);
                        if(cluster != null){
                            // Null is passed as the item to drop, so the rebuilt list keeps every
                            // related item, and it gets a new loading cell only if the fresh
                            // cluster is still below maxItemsCount.
                            ArrayList<IDisplayedItem> items = createItemsArray(cluster, null);
                            list.getAdapter().updateItems(items);
                        } else {
                        	Toast.makeText(context, R.string.connection_error, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case RiversipService.SERVICE_ERROR: 
                        progressCompleted(context);
                        Toast.makeText(context, R.string.connection_error, Toast.LENGTH_LONG).show();
                        break;
                }
            }}, 
            cluster.getRelatedItems().get(0).itemID);
         context.startService(intent);
    }
    
    /**
     * Order matters: articles first, then the loading cell, then ads from the lowest position
     * upward, so each insert shifts later rows and later checks see the grown list. The item is
     * dropped by reference identity, not by equality.
     */
    private static ArrayList<IDisplayedItem> createItemsArray(Cluster cluster, RelatedItem optionalItemToDrop){
        ArrayList<IDisplayedItem> items = new ArrayList<IDisplayedItem>();
        
        boolean prominenceVisibility = RiversipApplication.prominenceVisibility();
        
        for (RelatedItem curItem : cluster.getRelatedItems()) {
            if (curItem == optionalItemToDrop) continue;
            
            DisplayedArticle article = new DisplayedArticle(curItem, cluster, 3.5);
            article.setProminenceIsVisible(prominenceVisibility);
            article.setShowQuotes(false);
            items.add(article);
        }
        
        // The loading cell stays last, because adCell only inserts at a position smaller than the
        // list size.
        if(cluster.getRelatedItems().size() < cluster.maxItemsCount){
            LoadingCell loadMoreItems = new LoadingCell(new MoreCoverageController(cluster));
            items.add(loadMoreItems);
        }
        adCell(items, 6);
        adCell(items, 12);
        adCell(items, 22);
        
        return items;
    }
    
    private static NewsAdapter createMoreCoverageAdapter(Cluster cluster, RelatedItem optionalItemToDrop){
        NewsAdapter adapter;
        // The flag is the same condition that appended the loading cell, so it is true exactly
        // when the last row is a loading cell.
        adapter = new SelfRecyclingAdapter(createItemsArray(cluster, optionalItemToDrop), 
                    cluster.getRelatedItems().size() < cluster.maxItemsCount);
        return adapter;
    }
    
    /**
     * Delegates stack from the inside out: the quotes handler, or null when there are no quotes,
     * is wrapped by MoreCoverageDelegate. That is wrapped again by the tip delegate only when an
     * item to drop was given, meaning the list was opened from an article.
     */
    public static void pushMoreCoverageIntoView(Activity context, Cluster cluster, RelatedItem optionalItemToDrop) {
        NewsAdapter adapter = createMoreCoverageAdapter(cluster, optionalItemToDrop);
    	ListItemsActivity.ListItemsActivityDelegate delegate = null;
        
        if(cluster.getQuotes().size() > 0){
            delegate = new SwitchToQuotesHandler(cluster, optionalItemToDrop);
        }
        ListItemsActivity.ListItemsActivityDelegate listDelegate = new MoreCoverageDelegate(delegate);
        
        if(optionalItemToDrop != null){
            listDelegate = new MoreCoverageOpenedFromArticleView(listDelegate);
        }
        
        ListItemsActivity.pushListItemsActivity(context, adapter, context.getString(R.string.more_coverage), listDelegate);
    }
    
    private static class MoreCoverageOpenedFromArticleView extends ListItemsActivity.ListItemsActivityDelegateWrapper {

        public MoreCoverageOpenedFromArticleView(
                ListItemsActivity.ListItemsActivityDelegate delegate) {
            super(delegate);
        }
        
        @Override
        public void onResume(ListItemsActivity list) {
            super.onResume(list);
            TipsViewController.notifyTip(TipsViewController.RiversipTip.RiversipTipMoreCoverage, list);
        }
        
    }
    
    /**
     * Applied to every more-coverage list; the wrapped delegate may be null when the cluster has
     * no quotes.
     */
    private static class MoreCoverageDelegate extends ListItemsActivity.ListItemsActivityDelegateWrapper {

        public MoreCoverageDelegate(ListItemsActivity.ListItemsActivityDelegate delegate) {
            super(delegate);
        }
        
        @Override
        public void onCreate(ListItemsActivity listItemsActivity, Bundle savedInstanceState) {
            super.onCreate(listItemsActivity, savedInstanceState);
            ListView list = listItemsActivity.getListView();
            // A transparent selector means pressed rows show no highlight.
            list.setSelector(new ColorDrawable(Color.TRANSPARENT));
            
        }
        
        @Override
        public void onResume(ListItemsActivity list){
            super.onResume(list);
            // The cast holds because createMoreCoverageAdapter always builds a
            // SelfRecyclingAdapter for these lists.
            SelfRecyclingAdapter adapter = (SelfRecyclingAdapter) list.getAdapter();
            adapter.invalidateViews(DisplayedArticle.DISPLAYED_ARTICLE_VIEW_TYPE, DisplayedSearchResults.DISPLAY_SEARCH_RESULTS_VIEW_TYPE);
        }
    }
    
    /** MoreCoverage delegate that implements switching to quotes view.
     */
    private static class SwitchToQuotesHandler implements ListItemsActivity.ListItemsActivityDelegate {
        /**
         * Kept so the quotes view opens with the same cluster and the same item to drop.
         */
        private final Cluster cluster;
        private final RelatedItem optionalItemToDrop;

        public SwitchToQuotesHandler(Cluster cluster, RelatedItem optionalItemToDrop) {
            this.cluster = cluster;
            this.optionalItemToDrop = optionalItemToDrop;
        }

        @Override
        public void onCreate(ListItemsActivity listItemsActivity, Bundle savedInstanceState) { }
        @Override
        public void onResume(ListItemsActivity list) { }
        
        @Override
        public boolean onCreateOptionsMenu(ListItemsActivity list, Menu menu) {
            list.getSupportMenuInflater().inflate(R.menu.menu_more_coverage, menu);
            return true;
        }
        
        @Override
        public boolean longPressEnabled() { return false; }
        
        @Override
        public boolean onOptionsItemSelectedOverride(ListItemsActivity list, MenuItem item) {
            // The quotes view is started first, then this list finishes with a shrink and grow
            // transition, so Back does not return to it; any other menu item is reported as not
            // handled.
            if(item.getItemId() == R.id.switch_to_quotes){
            	FlurryAgent.logEvent("Quotes View opened from More Coverage");
                QuoteCell.pushQuotesViewIntoView(list, cluster.getQuotes(), cluster, optionalItemToDrop);
                list.overridePendingTransition(R.anim.shrink_to_middle, R.anim.grow_from_middle);
                list.finish();
                
                return true;
            } else {
                return false;
            }
        }
    }
    
    // Inserts an ad at the given position when the list is long enough.
    static void adCell(ArrayList<IDisplayedItem> items, int position) {
        // With 20 items, the insert at 6 makes 21 and the insert at 12 makes 22; 22 is not greater
        // than 22, so no third ad. With 10 items only the ad at 6 is added.
        if (items.size() > position) items.add(position, new DisplayedAd());
    }
    
}
