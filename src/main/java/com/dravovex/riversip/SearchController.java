/*
 * Runs a search query through RiversipService and shows the hits as a list. A query arrives as an
 * ACTION_SEARCH intent, either at creation or through onNewIntent. handleSearch starts the service
 * with a ResultReceiver whose callback fills the list with a heading and one row per hit, or with
 * a single no-results message. hasResults decides whether the search box reopens shortly after
 * each resume.
 */
package com.dravovex.riversip;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.dravovex.riversip.api.RelatedItem;
import com.dravovex.riversip.api.SearchResults;
import com.dravovex.riversip.extra.RiversipApplication;
import com.dravovex.riversip.services.RiversipService;

import java.util.ArrayList;

public class SearchController extends ListItemsActivity {
    private String query;
    /**
     * Set true as soon as a search starts, so the delayed search box does not open over a pending
     * request; reset to false only when a search returns no hits.
     */
    private boolean hasResults = false;

    @Override
    protected void onResumeOverride() {
        super.onResumeOverride();

        // After 300 ms the search box reopens unless a search is running or has results, for
        // example after a search that found nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!hasResults) {
                    onSearchRequested();
                }
            }
        }, 300);
    }

    @Override
    protected void onCreateOverride(Bundle savedInstanceState) {
        super.onCreateOverride(savedInstanceState);

        if (!isFinishing()) {
            // A fully transparent selector, so pressed rows show no highlight.
            getListView().setSelector(new ColorDrawable(0));

            handleSearch(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleSearch(intent);
    }

    private void handleSearch(Intent intent) {

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            // A missing or empty query starts nothing and leaves hasResults unchanged.
            if (query != null && query.length() > 0) {

                // The receiver's Handler belongs to the calling thread, so results are delivered
                // back on it; result codes other than finished and error are ignored.
                Intent search = RiversipService.generateIntent_Search(this, new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);

                        switch (resultCode) {
                            case RiversipService.SERVICE_FINISHED: // call complete
                                handleCompletion(resultData);
                                break;
                            case RiversipService.SERVICE_ERROR: // call error
                                handleError();
                                break;
                        }

                    }
                }, query);

                hasResults = true;
                showProgress(R.string.searching);
                startService(search);
            }
        }
    }

    @Override
    public boolean onSearchRequested() {

        // Show the search box only while the activity is neither paused nor finishing
        if (!isPaused() && !isFinishing()) {
            // Prefills the box with the last query and selects it, so typing replaces it.
            startSearch(query, true, null, false);
            return true;
        } else {
            return false;
        }
    }

    private void handleCompletion(Bundle resultData) {
        progressCompleted();

        SearchResults results = RiversipService.extractSearchResults(this, resultData);

        ArrayList<IDisplayedItem> items;
        if (results.resultsCount > 0) {
            hasResults = true;

            // One slot more than the hit count, for the heading message placed before the hits.
            items = new ArrayList<>(results.resultsCount + 1);
            MessageView mv = new MessageView(getString(R.string.results_for, results.userQuery));
            items.add(mv);

            for (RelatedItem hit : results.getResults()) {
                DisplayedSearchResults addition = new DisplayedSearchResults(hit, 3.5);
                items.add(addition);
            }
        } else {
            hasResults = false;

            items = new ArrayList<>(1);
            MessageView mv = new MessageView(getString(R.string.no_results_for, results.userQuery));
            items.add(mv);
        }


        NewsAdapter adapter = new NewsAdapter(items);
        setAdapter(adapter);
    }

    private void handleError() {
        progressCompleted();
        Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the search activity with a list holding only a no-results message. The list is stored
     * on the application under the key ListItemActivity.NewsAdapter before the activity starts,
     * and the search activity name is passed as its title.
     */
    public static void pushSearchController(Context context) {
        Intent intent = new Intent(context, SearchController.class);

        MessageView view = new MessageView(context.getString(R.string.no_results));
        final ArrayList<IDisplayedItem> items = new ArrayList<>(1);
        items.add(view);
        final NewsAdapter adapter = new NewsAdapter(items);

        ((RiversipApplication) context.getApplicationContext()).putStupidAndroidOnce("ListItemActivity.NewsAdapter", adapter);

        intent.putExtra("title", context.getString(R.string.activityname_search));
        context.startActivity(intent);
    }
}
