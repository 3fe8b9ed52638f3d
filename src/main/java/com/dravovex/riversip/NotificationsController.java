/*
 * Fetches notifications through RiversipService and shows them in a ListItemsActivity, one article
 * row per returned cluster. startLoadingNotifications clears pending system notifications, shows
 * progress and starts the fetch. The result callback ends progress and either toasts an error or
 * calls showNotifications, which builds the adapter and opens the list.
 */
package com.dravovex.riversip;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dravovex.riversip.api.Cluster;
import com.dravovex.riversip.api.ClusterExtensionMethods;
import com.dravovex.riversip.api.RealSummaryObjectized;
import com.dravovex.riversip.extra.C2DMReceiver;
import com.dravovex.riversip.services.RiversipService;

import java.util.ArrayList;
import java.util.List;

public class NotificationsController {
    
    private final RiversipActivity activity;
    
    public NotificationsController(RiversipActivity activity) {
        this.activity = activity;
    }
    
    public void startLoadingNotifications() {
        startLoadingNotifications(false);
    }
    
    /**
     * 
     * @param quiet if set to true then nothing is displayed when there are no notifications;
     *              otherwise a "No notifications" message is shown
     */
    public void startLoadingNotifications(final boolean quiet) {
        // Pending notifications are cleared before the fetch starts, whatever its outcome.
        C2DMReceiver.clearNotifications(activity);
        activity.showProgress(R.string.loading_n_wait);
        RiversipService.goFetchNotifications(activity, new ResultReceiver(new Handler()){
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                switch(resultCode){
                    case RiversipService.SERVICE_FINISHED: {
                        RealSummaryObjectized realSummary = RiversipService.extractSummary(activity, resultData);
                        if(realSummary == null){
                            activity.toast(R.string.no_items_no_connection);
                        } else {
                            // With quiet set and zero clusters nothing opens; without quiet, zero
                            // clusters still opens a list holding only the no-notifications
                            // message.
                            if(realSummary.getClusters().size() > 0 || !quiet)
                                showNotifications(realSummary);
                        }
                        // Progress ends on every finished result, after the toast or after the
                        // list activity is started.
                        activity.progressCompleted();
                        break;
                    }
                    case RiversipService.SERVICE_ERROR: {
                        activity.progressCompleted();
                        activity.toast(R.string.no_items_no_connection);
                        break;
                    }
                }
            }}, 0, 15);
    }
    
    private void showNotifications(RealSummaryObjectized summary){
        final List<Cluster> clusters = summary.getClusters();
        // Sized to the cluster count, since each cluster yields exactly one row.
        ArrayList<IDisplayedItem> items = new ArrayList<IDisplayedItem>(clusters.size());
        for(Cluster c : clusters)
            items.add(new DisplayedArticle(ClusterExtensionMethods.leadingItem(c), c));
        // An empty list gets a single message row so the opened screen is not blank.
        if(items.size() == 0) {
            items.add(new MessageView(activity.getString(R.string.no_notifications)));
        }
        NewsAdapter adapter = new NewsAdapter(items);
        
        // Passes FLAG_ACTIVITY_CLEAR_TOP, the Android flag that reuses an instance of the target
        // activity already in the task and closes the activities above it instead of stacking
        // another copy.
        ListItemsActivity.pushListItemsActivity(
                activity, 
                adapter, 
                activity.getString(R.string.settings_NotificationsTitle),
                new NotificationsListDelegate(), 
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
    
    
    /**
     * Delegate for the notifications list: no options menu, no menu item handling, and long press
     * enabled.
     */
    private static class NotificationsListDelegate implements ListItemsActivity.ListItemsActivityDelegate {
        
        public NotificationsListDelegate() {}
        
        @Override
        public void onCreate(ListItemsActivity listItemsActivity, Bundle savedInstanceState) { }
        @Override
        public void onResume(ListItemsActivity list) { }
        
        @Override
        public boolean onCreateOptionsMenu(ListItemsActivity list, Menu menu) {
            return false;
        }
        
        @Override
        public boolean longPressEnabled() { return true; }
        
        @Override
        public boolean onOptionsItemSelectedOverride(ListItemsActivity list, MenuItem item) {
            return false;
        }
    }
}
