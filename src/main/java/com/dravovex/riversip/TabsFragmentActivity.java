/*
 * Hosts the app's main tabbed screen: a TabHost whose tabs each map to a support-library fragment,
 * which the nested TabManager swaps into a separate container whenever the selection changes.
 * onCreateOverride builds a product strategy by wrapping a base strategy in optional decorators,
 * then asks it to add the tabs, so the strategy must be complete before any tab indicator is
 * inflated. TabManager picks one action-bar navigation listener up front, and each tab change,
 * resume or home-as-up notification recomputes the up arrow. A static timestamp throttles page ads
 * across resumes and news-tab switches, while intents, search, back presses and conversion prompts
 * are routed through the activity.
 */
package com.dravovex.riversip;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.dravovex.riversip.components.TextViewExtensionMethods;
import com.dravovex.riversip.extra.C2DMReceiver;
import com.dravovex.riversip.extra.RiversipApplication;
import com.dravovex.riversip.extra.SharedData;
import com.dravovex.riversip.israelNews.TapuzPageView;
import com.dravovex.riversip.tasks.ShareAppTask;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.doubleclick.DfpInterstitialAd;
import com.solnedex.helpers.Helpers;
import com.tapfortap.TapForTap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TabsFragmentActivity extends RiversipActivity {

    /**
     * Tab positions in the TabHost; they hold only because populateTechTabs and
     * VideoProductStrategy.populateTabs both add Topics, My News and Top News first and in that
     * order.
     */
    public static final int TabTopics = 0;
    public static final int TabMyNews = 1;
    public static final int TabTopNews = 2;

    public static final String ACTION_SHOW_NOTIFICATIONS = "com.dravovex.riversip.ShowNotifications";

    /**
     * Tags serve as TabManager keys, fragment-manager tags and part of the analytics event name;
     * helpListener repeats the Top News literal directly.
     */
    static final String tabtag_Topics = "Topics";
    static final String tabtag_MyNews = "My News";
    static final String tabtag_TopNews = "Top News";
    static final String tabtag_Videos = "Videos";
    static final String tabtag_Search = "Search";
    static final String tabtag_More = "More";
    final String Key_CurrentTab = "CURRENT_TAB";

    TabHost mTabHost;
    TabManager mTabManager;
    private MyProductStrategy productStrategy;

    /**
     * Session ID in which a conversion was last shown; it starts at 0, so a current session ID of
     * 0 compares equal and no conversion is shown for it.
     */
    private int conversionShownInSession;
    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms, i.e. three hours. lastTimeAdWasShown is static, so the
     * throttle spans every instance in the process, and its starting value of 0 lets the first
     * check pass at once.
     */
    private static final long PAGE_AD_INTERVAL = 3 * 60 * 60 * 1000;
    private static long lastTimeAdWasShown = 0;

    @Override
    protected void onCreateOverride(Bundle savedInstanceState) {
        showHomeAsUp = false;

        // Wrapping goes inside out: the base product, then video, then notifications, with DFP
        // outermost. Because the DFP decorator overrides showPageAd without forwarding, a DFP
        // build never reaches the Tapuz or tech page ad.
        if (RiversipApplication.isTapuz())
            productStrategy = new TapuzProductStrategy();
        else
            productStrategy = new TechProductStrategy();

        if (RiversipApplication.hasVideo())
            productStrategy = new VideoProductStrategy(RiversipApplication.videoTopic(), productStrategy);

        if (RiversipApplication.supportsNotifications())
            productStrategy = new NotificationSupport(productStrategy);
        
        if ( RiversipApplication.getDFPInterstitialUnitID() != null )
        	productStrategy = new DFPInterstitialSupport(productStrategy, RiversipApplication.getDFPInterstitialUnitID());
        
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

        setContentView(R.layout.fragment_tabs);

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();

        // TabManager must exist before populateTabs, which adds every tab through it; indicator
        // inflation there also calls productStrategy, which is fully wrapped by now.
        mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);

        productStrategy.populateTabs();

        // Restores the tag saved under "tab"; otherwise opens Videos when the build asks for it,
        // else Top News. Selecting a tab other than the current one fires TabManager.onTabChanged,
        // which creates or attaches that tab's fragment.
        if (savedInstanceState != null) {
        	mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); // set the tab as per the saved state
        } else if ( RiversipApplication.hasVideo() && RiversipApplication.defaultTabIsVideos() )
			mTabHost.setCurrentTabByTag(tabtag_Videos);
        else
        	mTabHost.setCurrentTabByTag(tabtag_TopNews);

        AppNotifications.registerHelpRequested(helpListener);
        AppNotifications.registerConversionReloaded(conversionsListener);

        Crashlytics.start(this);

        String tap4tapID = RiversipApplication.getTapForTapID();
        if ( tap4tapID != null)
        {
            TapForTap.setDefaultAppId(tap4tapID);
            TapForTap.checkIn(this);
        }

        // The launching intent goes through the same handler that onNewIntent uses for later ones.
        handleIntent(getIntent());
    }

    /**
     * Decorator that shows a DFP interstitial as the page ad and suppresses tips while it is up;
     * dismissing the ad or leaving the app turns tips back on.
     */
    private class DFPInterstitialSupport extends ProductStrategyWrapper implements AdListener
    {
    	
    	private final DfpInterstitialAd ad;
    	private boolean shouldReloadAd;

		public DFPInterstitialSupport(MyProductStrategy realStrategy, String dfpInterstitialUnitID) {
			
			super(realStrategy);

			ad = new DfpInterstitialAd(TabsFragmentActivity.this, dfpInterstitialUnitID);
		}
    	
		/**
		 * Alternates between loading and showing. A call that finds a ready, unused ad shows it
		 * and returns true; any other call requests a fresh ad and returns false, so the timestamp
		 * stays old and the next check retries. E.g. first call loads (false), second shows
		 * (true), the next call after three hours loads again (false), and the one after that
		 * shows.
		 */
		@Override
		public boolean showPageAd() 
		{
			boolean shown = true;
			
			if ( ad.isReady() && !shouldReloadAd )
			{
				TipsViewController.setSuppressTips(true);
				ad.setAdListener(this);
				ad.show();
				// Marks the loaded interstitial as spent so the same ad is not shown twice.
				shouldReloadAd = true;
			}
			else
			{
				ad.loadAd(new AdRequest());
				shouldReloadAd = false;
				shown = false;
			}
				
			return shown;
		}
		
		@Override
		public void onDismissScreen(Ad arg0) {
			
			TipsViewController.setSuppressTips(false);
		}

		@Override
		public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
			
			// nop
		}

		@Override
		public void onLeaveApplication(Ad arg0) {
			
			TipsViewController.setSuppressTips(false);
		}

		@Override
		public void onPresentScreen(Ad arg0) {

			// nop
		}

		@Override
		public void onReceiveAd(Ad arg0) {
			
			// nop			
		}
    }
    
    /**
     * A page ad is recorded only if more than PAGE_AD_INTERVAL has passed and the strategy reports
     * it shown. The && short-circuits, so inside the window the strategy is not asked at all, and
     * a false result leaves the timestamp for a retry.
     */
    private void showPageAdIfRequired() {

        long now = System.currentTimeMillis();

        if (now - lastTimeAdWasShown > PAGE_AD_INTERVAL && productStrategy.showPageAd()) {
            lastTimeAdWasShown = now;
        }
    }

	/**
	 * Only Topics passes true, so leaving this tab first pops its own back stack.
	 */
	private void populateTopicsTab()
	{
		mTabManager.addTab(mTabHost.newTabSpec(tabtag_Topics).setIndicator(getIndicator(R.string.riversip_tab_topics, R.drawable.selector_tabbar_topics)),
							TopicsListFragment.class, 
							null, 
							true);
	}
	
	private void populateMyNewsTab()
	{
		mTabManager.addTab(mTabHost.newTabSpec(tabtag_MyNews).setIndicator(getIndicator(R.string.riversip_tab_mynews, R.drawable.selector_tabbar_mynews)),
							NewsListFragment3.class, 
							NewsListFragment3.FragmentBundleGenerationFactory.generateBundle_MyNews());
	}
	
	private void populateTopNewsTab()
	{
		mTabManager.addTab(mTabHost.newTabSpec(tabtag_TopNews).setIndicator(getIndicator(R.string.riversip_tab_allnews, R.drawable.selector_tabbar_allnews)),
							NewsListFragment3.class, 
							NewsListFragment3.FragmentBundleGenerationFactory.generateBundle_TopNews());
	}

	private void populateMoreTab() 
	{
		mTabManager.addTab(mTabHost.newTabSpec(tabtag_More).setIndicator(getIndicator(R.string.riversip_tab_more, R.drawable.selector_tabbar_settings)),
							SettingsFragment.class, 
							null);
	}

	private void populateVideosTab(String videoTopic) 
	{	
		mTabManager.addTab(mTabHost.newTabSpec(tabtag_Videos).setIndicator(getIndicator(R.string.riversip_tab_videos, R.drawable.selector_tabbar_videos)),
							VideosListFragment.class, 
							VideosListFragment.generateBundleWithTopics(videoTopic));		
	}
	
	/**
	 * This order fixes the TabTopics, TabMyNews and TabTopNews indices and puts More last, where
	 * NotificationSupport looks for it.
	 */
	private void populateTechTabs() 
	{
		populateTopicsTab();
		populateMyNewsTab();
		populateTopNewsTab();
		
		populateMoreTab();				
	}

    /**
     * Inflates against the TabWidget for layout params but without attaching, because TabHost adds
     * the indicator itself. The strategy may then restyle the label; the Tapuz product applies a
     * bold package font, the tech product leaves it unchanged.
     */
    private View getIndicator(int stringID, int iconID) {

        View tabIndicatorView = getLayoutInflater().inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);

        ImageView icon = (ImageView) tabIndicatorView.findViewById(R.id.riversip_indicator_icon);
        icon.setImageResource(iconID);

        TextView text = (TextView) tabIndicatorView.findViewById(R.id.riversip_indicator_text);
        text.setText(stringID);

        productStrategy.fuckAndroid(text);

        return tabIndicatorView;
    }

    /**
     * Changes only the icon of a tab that already exists, found by its index in the TabWidget;
     * used to swap the More tab's badge.
     */
    private void setIndicator(int tabIndex, int iconID) {

        View tabIndicatorView = mTabHost.getTabWidget().getChildTabViewAt(tabIndex);

        ImageView icon = (ImageView) tabIndicatorView.findViewById(R.id.riversip_indicator_icon);
        icon.setImageResource(iconID);
    }

	/**
	 * Every resume may show a page ad, hides the title, refreshes the up arrow for the current
	 * fragment, lets the strategy update badges and retries a pending conversion.
	 */
	@Override
	protected void onResumeOverride() {
		
		super.onResumeOverride();
		showPageAdIfRequired();
		
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		mTabManager.onResume();
		productStrategy.onResume();
		
		handleConversions();
	}
	
	/**
	 * Shows the application's pending conversion at most once per session. The session ID is
	 * stored only when ConversionsController reports it was shown, so a skipped showing is retried
	 * on the next resume or conversion-reload notification.
	 */
	private void handleConversions()
	{
        RiversipApplication app = ((RiversipApplication) getApplication());

        if ( app.getConversion() != null )
        {
			int currentSession = RiversipApplication.getCurrentSessionID();

			if ( currentSession != conversionShownInSession )
			{
				if ( ConversionsController.showIfRequired(this, app.getConversion()) )
				{
					conversionShownInSession = currentSession;
				}
			}
        }
	}
	
	/**
	 * The current tab's fragment gets the first chance to pop its own back stack; only when it
	 * declines does the default back handling run.
	 */
	@Override
	public void onBackPressed() {
	
		if ( mTabManager.trytoBackstackTab() == false )
			super.onBackPressed();
	}

    /**
     * Only on the Topics tab is the system search dialog opened and true returned. On the two news
     * tabs the app's SearchController is pushed instead; on any other tab nothing opens. Both of
     * those cases return false.
     */
    @Override
    public boolean onSearchRequested() {

        boolean intercept = true;

        if (mTabHost.getCurrentTab() == TabTopics) {
            startSearch(null, false, null, false);
            FlurryAgent.logEvent("User opened search for topics");
        }
        else {
            if (mTabHost.getCurrentTab() == TabMyNews || mTabHost.getCurrentTab() == TabTopNews) {
                SearchController.pushSearchController(this);
                FlurryAgent.logEvent("User opened search for articles");
            }
            intercept = false;
        }

        return intercept;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent calls see this one.
        setIntent(intent);

        handleIntent(intent);
    }

	/**
	 * A soft back goes first to the navigation listener, which may act on its share or scoreboard
	 * control. Only if it returns false does the current tab try to pop its back stack, and that
	 * result is ignored.
	 */
	@Override
	protected void onSoftBackPressed() {
		
		if ( mTabManager.interceptSoftBackButton() == false )
			mTabManager.trytoBackstackTab();		
	}

    /**
     * Dispatches on the action; any RuntimeException, such as a failed cast or missing fragment,
     * is logged to Crashlytics and swallowed.
     */
    private void handleIntent(Intent intent) {

    	try
    	{
    		// A topic toggle adds the SearchManager.QUERY extra to favorites; null or blank topics
    		// are ignored.
    		if ( "com.dravovex.riversip.ToggleTopic".equals(intent.getAction()) )
    		{
    			String topic = intent.getStringExtra(SearchManager.QUERY);
    			
    			if ( !Helpers.isNullOrBlank(topic) )
    				SharedData.FavoriteTopicAdd(this, topic);
    		}
    		else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
    			// Results go to the Topics fragment only while that tab is current, which is what
    			// makes the cast hold; on other tabs the search intent is dropped.
    			int currentTab = mTabHost.getCurrentTab();
    			
    			if (currentTab == TabTopics ) {
    	   			TopicsListFragment topicsListFragment = (TopicsListFragment) mTabManager.mLastTab.fragment;
    				topicsListFragment.showTopicSearchResults(intent);
    			}					
    		}
    		else if ( ACTION_SHOW_NOTIFICATIONS.equals(intent.getAction() ) )
    		{
    			// Swaps the stored intent for a plain view intent so later getIntent() reads in
    			// this activity no longer see the notifications action.
    			setIntent(new Intent(Intent.ACTION_VIEW));    			
    			FlurryAgent.logEvent("User opened a notification");
    			
    			NotificationsController ntfy = new NotificationsController(this);
    			ntfy.startLoadingNotifications();    		
    		}
    	}
    	catch ( RuntimeException e )
    	{
    		Crashlytics.log("unexpected error while handling intent:" + e.toString());
    	}
    }

    /**
     * Stores the current tag under the same "tab" key that onCreateOverride reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tab", mTabHost.getCurrentTabTag()); //save the tab selected
    }

    /**
     * Balances the three registrations made in onCreateOverride and in the TabManager constructor.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        AppNotifications.unregisterHelpRequested(helpListener);
        AppNotifications.unregisterConversionReloaded(conversionsListener);
        AppNotifications.unregisterRiversipShowHomeAsUpChanged(mTabManager);
    }

    /**
     * Selects Top News before building the help overlay on the window's decor view.
     */
    private final INotificationListener helpListener = new INotificationListener() {
        @Override
        public void onNotificationArrived(Object sender, Object payload) {
        
        	mTabHost.setCurrentTabByTag("Top News");
            ViewGroup decor = (ViewGroup) getWindow().getDecorView();
            new HelpViewController(decor);
        }
    };

    private final INotificationListener conversionsListener = new INotificationListener() {
        @Override
        public void onNotificationArrived(Object sender, Object payload) {
            handleConversions();
        }
    };

    /**
     * Implemented by tab fragments that keep their own navigation stack: showHomeAsUp says whether
     * an up arrow is needed, and trytoBackstackTab pops one level and reports whether it did.
     */
    public interface IBackButtonListener
    {
    	boolean showHomeAsUp();
    	boolean trytoBackstackTab();
    }

    /** This is a helper class that implements a generic mechanism for
     * associating fragments with the tabs in a tab host.  Normally a tab host
     * has a simple API for supplying a View or Intent that each tab will show.
     * This is not sufficient for switching between fragments.  So instead the
     * TabManager supplies its own dummy view as the tab content.  It listens
     * to changes in tabs, and takes care of switching to the correct fragment
     * shown in a separate content area whenever the selected tab changes.
     */
    public static class TabManager implements TabHost.OnTabChangeListener, INotificationListener {

    	/**
    	 * Per-tab record; fragment starts as any fragment the manager already holds under the tag,
    	 * and otherwise is created on first selection.
    	 */
    	static final class TabInfo {
        	
            private Fragment fragment;
            private final String tag;
            private final Class<?> clss;
            private final Bundle args;
            private final boolean invokeBackWhenTabSwitch;

            TabInfo(String _tag, Class<?> _class, Bundle _args, boolean invokeBackWhenTabSwitch) {
                tag = _tag;
                clss = _class;
                args = _args;
                this.invokeBackWhenTabSwitch = invokeBackWhenTabSwitch;
            }
        }
    	
    	/**
    	 * Chosen once in the constructor from build settings; it owns the action bar's up arrow,
    	 * logo and custom views.
    	 */
    	private final NavigationControllerListenerWhichAcceptsBack navigationControllerListener;
        
    	private final TabsFragmentActivity mActivity; 
        private final TabHost mTabHost;
        private final int mContainerId;
        private final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
		/**
		 * Tab whose fragment is currently attached. The first added tab sets it, and each
		 * selection moves it on; getCurrentTabName and the back and home-as-up code read it.
		 */
		private TabInfo mLastTab;        

        /**
         * Tab content is an empty zero-size view; the real content is the fragment placed in
         * mContainerId.
         */
        static class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            public View createTabContent(String tag) {
            	
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        /**
         * Listener choice: a scoreboard URL with sharing gets both buttons; a scoreboard alone
         * gets a scoreboard logo icon; sharing alone gets a share logo icon or a share button,
         * depending on getShareAppInHomeIsIcon; otherwise a plain up arrow.
         */
        public TabManager(TabsFragmentActivity activity, TabHost tabHost, int containerId) {
            
        	mActivity = activity;
            mTabHost = tabHost;
            mContainerId = containerId;
            mTabHost.setOnTabChangedListener(this);
                       
            if (RiversipApplication.getScoreboardURL() != null )
            {
            	if ( RiversipApplication.getSharesAppInHome() )
                	navigationControllerListener = new ScoreboardAndShareAppNavigationListener(RiversipApplication.getScoreboardURL());
                else
                	navigationControllerListener = new ScoreboardNavigationListener(RiversipApplication.getScoreboardURL());
            }
            else if ( RiversipApplication.getSharesAppInHome() )
            {
            	if ( RiversipApplication.getShareAppInHomeIsIcon() )
            		navigationControllerListener = new ShareAppIconNavigationListener();
            	else
            		navigationControllerListener = new ShareAppNavigationListener();
            }
            else
            	navigationControllerListener = new SimpleNavigationListener();            
               
            AppNotifications.registerRiversipShowHomeAsUpChanged(this);
        }

        public void onResume()
        {
        	updateHomeAsUp();
        }

        public String getCurrentTabName() {
        	
        	return mLastTab.tag;        	
        }

		public boolean interceptSoftBackButton() {
			
			return navigationControllerListener.interceptBackButton();
		}
		
		/**
		 * Returns true only if the current fragment implements IBackButtonListener and popped
		 * something. A null fragment fails the instanceof check and returns false; a
		 * RuntimeException is logged and also yields false.
		 */
		public boolean trytoBackstackTab() 
		{
			try
    		{
	    		if ( mLastTab.fragment instanceof IBackButtonListener )
	    		{
	    			IBackButtonListener bbl = (IBackButtonListener)mLastTab.fragment;
	    			return bbl.trytoBackstackTab();
	    		}
			}
    		catch ( RuntimeException e )
    		{
    			Crashlytics.log("trytoBackstackTab: swalloed exception:" + e.getMessage());
    		}
			
			return false;
		}

        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        	
        	addTab(tabSpec, clss, args, false);
        }
        
        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args, boolean invokeBackWhenTabSwitch) {
            
        	tabSpec.setContent(new DummyTabFactory(mActivity));
            String tag = tabSpec.getTag();

            TabInfo info = new TabInfo(tag, clss, args, invokeBackWhenTabSwitch);

            // Reuse a fragment already registered for this tab, e.g. from a
            // previously saved state.
            
        	Fragment fragment = null;
    		
    		// A failed lookup is logged and leaves fragment null, so the tab instantiates a new
    		// one when first selected.
    		try
    		{
    			fragment = mActivity.getSupportFragmentManager().findFragmentByTag(tag);
    		}
    		catch ( RuntimeException e )
    		{
    			Crashlytics.log("addTab: swalloed exception:" + e.getMessage());
    		}
    		
    		info.fragment = fragment;     

            mTabs.put(tag, info);
            
            // TabHost selects the first tab as it is added, which would fire onTabChanged
            // mid-setup. Removing the listener around addTab keeps fragments from being built
            // before onCreateOverride picks the starting tab.
            mTabHost.setOnTabChangedListener(null);
            mTabHost.addTab(tabSpec);
            mTabHost.setOnTabChangedListener(this);
            
            if ( mLastTab == null )
            	mLastTab = info;
        }

        
        /**
         * Switching from A to B: detach A's fragment, after letting it pop its stack if it asked
         * for that; attach B's fragment, or instantiate it with its stored args and tag; commit,
         * and execute at once. Reselecting the current tab does nothing.
         */
        public void onTabChanged(String tabId) {
            
        	TabInfo newTab = mTabs.get(tabId);            
            
            if ( mLastTab != newTab )
            {
            	// FragmentTransaction cannot be re-used
            	FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                
                if (mLastTab != null) 
                {
                    if (mLastTab.fragment != null) 
                    {
                    	// Runs while mLastTab still points at the outgoing tab, so it is that
                    	// tab's stack that gets popped.
                    	if ( mLastTab.invokeBackWhenTabSwitch == true )
                    		trytoBackstackTab();
                    	
                        ft.detach(mLastTab.fragment);
                    }
                }
                if (newTab != null) 
                {
                    if (newTab.fragment == null) 
                    {
                        newTab.fragment = Fragment.instantiate(mActivity, newTab.clss.getName(), newTab.args);
                        ft.add(mContainerId, newTab.fragment, newTab.tag);
                    } 
                    else 
                    {
                        ft.attach(newTab.fragment);
                    }
                }

                mLastTab = newTab;
                ft.commit();
                
                // Executing now makes the attach happen before updateHomeAsUp queries the new
                // fragment and before the ad check.
                mActivity.getSupportFragmentManager().executePendingTransactions();                
                updateHomeAsUp();   
                
                // Topics and My News events carry the favorite-topic count as a string; other tabs
                // log an empty parameter map.
                Map<String, String> params = Collections.emptyMap();
                
                if ( tabtag_Topics.equals(tabId) ||
                		tabtag_MyNews.equals(tabId) )
                {
                	params = Collections.singletonMap("number of favorite topics", Integer.toString(SharedData.favoriteTopicsCount()));
                }
                
                FlurryAgent.logEvent("User selected tab " + tabId, params);
                
                // Page ads are considered only on entering a news tab, and still go through the
                // three-hour throttle.
                if ( tabtag_MyNews.equals(tabId) || tabtag_TopNews.equals(tabId) )
                	mActivity.showPageAdIfRequired();
            }            
        }

        /**
         * Hides the up arrow when the current fragment lacks the back-stack interface or the query
         * throws. Either path ends by pushing the value to the navigation listener.
         */
        private void updateHomeAsUp() 
        {
        	boolean homeAsUp = false;
        	
        	try
    		{
	    		if ( mLastTab.fragment instanceof IBackButtonListener )
	    		{
	    			IBackButtonListener bbl = (IBackButtonListener)mLastTab.fragment;
	    			homeAsUp = bbl.showHomeAsUp();
	    			navigationControllerListener.setBackButtonVisibility(homeAsUp);
	    			return;
	    		}
			}
    		catch ( RuntimeException e )
    		{
    			Crashlytics.log("trytoBackstackTab: swalloed exception:" + e.getMessage());
    		}
    			
			navigationControllerListener.setBackButtonVisibility(homeAsUp);		
		}
        
        /**
         * Every implementation mirrors the visibility into mActivity.showHomeAsUp;
         * interceptBackButton returns true when the listener consumed the soft back.
         */
        private interface NavigationControllerListenerWhichAcceptsBack
        {
        	void setBackButtonVisibility(boolean isVisible);
        	boolean interceptBackButton();
        }
        
        private class SimpleNavigationListener implements NavigationControllerListenerWhichAcceptsBack
        {
			public void setBackButtonVisibility(boolean isVisible) {
				
				mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(isVisible);
				mActivity.getSupportActionBar().setHomeButtonEnabled(isVisible);		
				
				mActivity.showHomeAsUp = isVisible;
			}
			
			public boolean interceptBackButton() {

				return false;
			}
        }
        
        /**
         * Uses the action-bar logo as a button. At a tab's root the logo becomes iconResID, and a
         * soft back runs iconClicked; deeper in, the app icon returns with an up arrow. The home
         * button stays enabled in both states.
         */
        private abstract class IconNavigationListener implements NavigationControllerListenerWhichAcceptsBack
        {
        	private final int iconResID;
			private final int logoResID;
			private boolean iconVisible;
			
			protected IconNavigationListener(int iconResID)
			{
				this.iconResID = iconResID;
				this.logoResID = mActivity.getApplication().getApplicationInfo().icon;
			}

			public final void setBackButtonVisibility(boolean isVisible) {
				
				mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(isVisible);
				mActivity.showHomeAsUp = isVisible;

				mActivity.getSupportActionBar().setHomeButtonEnabled(true);                

				// The icon shows exactly when the up arrow doesn't, and this flag decides what
				// interceptBackButton does.
				iconVisible = !isVisible;
				
				if ( iconVisible )
					mActivity.getSupportActionBar().setLogo(iconResID);					
				else
					mActivity.getSupportActionBar().setLogo(logoResID);					
			}
			
			/**
			 * Only while the icon shows does it run iconClicked and return true; otherwise the
			 * caller falls through to popping the tab's back stack.
			 */
			public final boolean interceptBackButton() {

				if ( iconVisible )
					iconClicked();
				
				return iconVisible;
			}
			
			protected abstract void iconClicked();
        }
        
        private class ScoreboardNavigationListener extends IconNavigationListener 
        {
        	private final String scoreboardURL;
        	
        	public ScoreboardNavigationListener(String scoreboardURL) 
        	{
        		super(R.drawable.scoreboard_launch_button_up);
				this.scoreboardURL = scoreboardURL;
				
			}
			
			@Override
			protected void iconClicked() 
			{
				SimpleFragmentWrapperActivity.pushWebActivity(mActivity, scoreboardURL);				
			}        	
        }
        
        private class ShareAppIconNavigationListener extends IconNavigationListener
        {
        	public ShareAppIconNavigationListener()
        	{
        		super(R.drawable.ic_menu_share);
        	}
        	
			@Override
			protected void iconClicked() {
				
				shareFromActionBar();				
			}
        }
        
        /**
         * At a tab's root, hides the home area and shows a custom share button, and a soft back
         * there shares the app; deeper in, the custom view is removed and the up arrow returns.
         */
        private class ShareAppNavigationListener implements NavigationControllerListenerWhichAcceptsBack, View.OnClickListener
        {
        	private boolean shareAppVisisble;

			public void setBackButtonVisibility(boolean isVisible) {
				
				shareAppVisisble = !isVisible;
				
				mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(isVisible);
				mActivity.showHomeAsUp = isVisible;

				mActivity.getSupportActionBar().setHomeButtonEnabled(isVisible);                
				mActivity.getSupportActionBar().setDisplayShowHomeEnabled(isVisible);
				mActivity.getSupportActionBar().setDisplayShowCustomEnabled(shareAppVisisble);
					
				if ( shareAppVisisble )
				{
					mActivity.getSupportActionBar().setCustomView(R.layout.share_bar_button);
					
					Button btn = (Button)mActivity.getSupportActionBar().getCustomView().findViewById(R.id.share_bar_btn);
					btn.setOnClickListener(this);
				}	
				else
				{
					mActivity.getSupportActionBar().setCustomView(null);
				}
			}
			
			public boolean interceptBackButton() {

				if ( shareAppVisisble )
					onClick( null );
				
				return shareAppVisisble;
			}

			public void onClick(View v) 
			{
				shareFromActionBar();				
			}  
        }
        
        /**
         * Shared by the share button and share icon listeners; logs the tap, then runs
         * ShareAppTask against the activity.
         */
        private void shareFromActionBar() {
        	
        	FlurryAgent.logEvent("User tapped the 'share' button in the top bar");
        	            	
        	ShareAppTask tsk = new ShareAppTask();
        	tsk.performTask(mActivity);
		}
        
        /**
         * Like ShareAppNavigationListener, but the root custom bar holds both a share and a
         * scoreboard button.
         */
        private class ScoreboardAndShareAppNavigationListener implements NavigationControllerListenerWhichAcceptsBack, View.OnClickListener
        {
        	private boolean shareAppVisisble;
        	private final String scoreboardURL;
        	
			public ScoreboardAndShareAppNavigationListener(String scoreboardURL) {
				
				this.scoreboardURL = scoreboardURL;
			}

			public void setBackButtonVisibility(boolean isVisible) 
			{
				shareAppVisisble = !isVisible;
				
				ActionBar ab = mActivity.getSupportActionBar();
				
				ab.setDisplayHomeAsUpEnabled(isVisible);
				mActivity.showHomeAsUp = isVisible;
				
				ab.setHomeButtonEnabled(isVisible);                
				ab.setDisplayShowHomeEnabled(isVisible);
				ab.setDisplayShowCustomEnabled(shareAppVisisble);
					
				if ( shareAppVisisble )
				{
					ab.setCustomView(R.layout.share_app_scroeboard_bar);
					View customView = ab.getCustomView();
					
					Button btn = (Button)customView.findViewById(R.id.share_bar_btn);
					btn.setOnClickListener(this);
					
					btn = (Button)customView.findViewById(R.id.scroeboard_bar_btn);
					btn.setOnClickListener(this);
				}	
				else
				{
					mActivity.getSupportActionBar().setCustomView(null);
				}
			}
			
			/**
			 * Reports the soft back as handled whenever the custom bar is visible, without
			 * performing an action itself; the buttons act through onClick.
			 */
			public boolean interceptBackButton() {

				return shareAppVisisble;
			}

			/**
			 * Both buttons share this listener and are told apart by view ID; any other ID does
			 * nothing.
			 */
			public void onClick(View v) 
			{
				int id = v.getId();
				
				if ( id == R.id.scroeboard_bar_btn )
				{
					SimpleFragmentWrapperActivity.pushWebActivity(mActivity, scoreboardURL);
				}
				else if ( id == R.id.share_bar_btn )
				{
					TabManager.this.shareFromActionBar();
				}
			}
        }

		/**
		 * Lets other components set the up arrow directly through an AppNotifications payload,
		 * without the per-fragment query in updateHomeAsUp.
		 */
		public void onNotificationArrived(Object sender, Object payload) {

			boolean showHomeAsUp = AppNotifications.showHomeAsUpFromNotification(payload);			
			navigationControllerListener.setBackButtonVisibility(showHomeAsUp);
		}
    }

    /**
     * Base strategy with no page ad of its own. showPageAd still returns true, so
     * showPageAdIfRequired records the timestamp and the three-hour window restarts.
     */
    private class TechProductStrategy implements MyProductStrategy
	{
		@Override
		public boolean showPageAd() {
			
			return true;
		}

		@Override
		public void fuckAndroid(TextView label) {
			
			// dummy 
		}

		@Override
		public void populateTabs() {
			
			populateTechTabs();
		}

		@Override
		public void onResume() {
			
			// dummy
		}	
	}
    
    /**
     * Forwards every call to the wrapped strategy; decorators override only what they change.
     */
    private class ProductStrategyWrapper implements MyProductStrategy
	{
		private final MyProductStrategy realStrategy;
		
		protected ProductStrategyWrapper(MyProductStrategy realStrategy)
		{
			this.realStrategy = realStrategy;
		}
		
		@Override
		public boolean showPageAd() {
			return realStrategy.showPageAd();
		}

		@Override
		public void fuckAndroid(TextView label) {
			realStrategy.fuckAndroid(label);
		}

		@Override
		public void populateTabs() {
			realStrategy.populateTabs();
		}

		@Override
		public void onResume() {
			realStrategy.onResume();
		}	
	}
    
    /**
     * After the wrapped strategy resumes, sets the last tab's icon (More, in both tab layouts) to
     * the badge while C2DMReceiver reports a pending notification, and back to the plain icon
     * otherwise.
     */
    private class NotificationSupport extends ProductStrategyWrapper
	{
		public NotificationSupport(MyProductStrategy realStrategy) 
		{
			super(realStrategy);
		}
	
		public void onResume() 
		{ 
			super.onResume();	
			
			if ( C2DMReceiver.hasNotification(TabsFragmentActivity.this) ) 
				TabsFragmentActivity.this.setIndicator( mTabHost.getTabWidget().getTabCount() - 1, R.drawable.selector_tabbar_settings_badge);
			else
				TabsFragmentActivity.this.setIndicator( mTabHost.getTabWidget().getTabCount() - 1, R.drawable.selector_tabbar_settings);					
		}		
    }
	
	/**
	 * Replaces the wrapped strategy's tab list rather than extending it: the tech tabs, then
	 * Videos before More, keeping the first three indices. The wrapped populateTabs is not called.
	 */
	private class VideoProductStrategy extends ProductStrategyWrapper
	{
		private final String videoTopic;
				
		public VideoProductStrategy(String videoTopic, MyProductStrategy realStrategy) {
			
			super(realStrategy);
			this.videoTopic = videoTopic;
		}

		@Override
		public void populateTabs() {
			
			populateTopicsTab();
			populateMyNewsTab();
			populateTopNewsTab();
			populateVideosTab(videoTopic);			
			populateMoreTab();
		}			
	}
       
    /**
     * Shows a Tapuz page view as the page ad when the build has Tapuz ads. It returns true only
     * when setPageAd reports that an ad was set, and tips stay suppressed until didClose.
     */
    private class TapuzProductStrategy implements MyProductStrategy, TapuzPageView.TapuzPageViewDelegate 
	{
		@Override
		public boolean showPageAd() 
		{
			if ( RiversipApplication.hasTapuzAds() )
			{
				TapuzPageView pageView = new TapuzPageView(TabsFragmentActivity.this);
				pageView.setDelegate(this);
				
				if ( pageView.setPageAd(TabsFragmentActivity.this) )
				{				
					TipsViewController.setSuppressTips(true);
					pageView.setBackgroundColor(Color.WHITE);								
	
					return true;
				}					
			}
			
			return false;
		}

		@Override
		public void fuckAndroid(TextView label) {
			
			TextViewExtensionMethods.applyBoldPackageFont(label);
		}

		@Override
		public void populateTabs() {
			populateTechTabs();
		}

		@Override
		public void onResume() {
			//dummy
		}

		@Override
		public void didClose(TapuzPageView tapuzPageView) {
			TipsViewController.setSuppressTips(false);
		}
	}
	
	/**
	 * Product-specific hooks: whether a page ad was shown, styling of tab indicator labels, which
	 * tabs to add, and per-resume work.
	 */
	private interface MyProductStrategy
	{
		public boolean showPageAd();			
		public void fuckAndroid(TextView label);
		public void populateTabs();
		void onResume();
	}
}
