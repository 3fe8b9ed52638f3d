/*
 * Hosts a single NewsListFragment3 for the topic passed in the launching intent. The fragment is
 * added only on a fresh start. After recreation the fragment manager restores it, and the activity
 * gets its reference back through the retained non-configuration object. Back first lets the
 * fragment step back through its tabs.
 */
package com.dravovex.riversip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;

public class NewsWrapperActivity extends RiversipActivity {
    
    private final static String TOPIC = "NewsWrapperActivity.topic";
    
    private NewsListFragment3 content;
    
    @Override
    protected void onCreateOverride(Bundle savedInstanceState) {
        ActionBar bar = getSupportActionBar();
        bar.setDisplayShowTitleEnabled(false);
        
        if (savedInstanceState == null) {
            String topic = getIntent().getStringExtra(TOPIC);
            
            Fragment fragment = Fragment.instantiate(this, NewsListFragment3.class.getName(), NewsListFragment3.FragmentBundleGenerationFactory.generateBundle_Topic(topic));
            
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, fragment, "NewsListFragment3");
            ft.commit();
            
            content = (NewsListFragment3) fragment;
        } else {
            // This is null when the activity is rebuilt without a retained object, for example
            // after the process was killed, which is why onBackPressed checks for null.
            content = (NewsListFragment3) getLastCustomNonConfigurationInstance();
        }
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return content;
    }
    
    @Override
    public void onBackPressed() {
        // The activity closes only when there is no fragment reference or the fragment reports it
        // could not go back a tab.
        if (content == null || !content.trytoBackstackTab()) {
            super.onBackPressed();
        }
    }

    public static void pushNewsActivity(Context context, String topic) {
        Intent i = new Intent(context, NewsWrapperActivity.class);
        i.putExtra(TOPIC, topic);
        context.startActivity(i);
    }
}
