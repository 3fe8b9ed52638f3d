/*
 * Boots the app's shared services once, when the first activity reports creation, and then holds
 * app-wide state so activities do not have to. boot() builds the RiversipClient from overridable
 * host and config hooks, and it sets up notifications, cookies and tasks. It then starts service
 * requests for remote config, conversions and internet location, whose ResultReceivers fill the
 * config, conversions and session maps later. Static feature flags are read through static
 * getters, and activity lifecycle calls track the top activity, foreground state and a session
 * counter. A summary cache, locked on its own list, keeps one summary per topic, perspective and
 * type, and memory callbacks or topic changes clear it.
 */
package com.dravovex.riversip.extra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.dravovex.riversip.AppNotifications;
import com.dravovex.riversip.DisplayedAd;
import com.dravovex.riversip.INotificationListener;
import com.dravovex.riversip.R;
import com.dravovex.riversip.ShareWithTwitterActivity;
import com.dravovex.riversip.api.Cluster;
import com.dravovex.riversip.api.RealSummaryObjectized;
import com.dravovex.riversip.api.RiversipClient;
import com.dravovex.riversip.api.RiversipClientConfig;
import com.dravovex.riversip.api.RiversipClientDelegate;
import com.dravovex.riversip.api.URLQuoteExtensionMethods;
import com.dravovex.riversip.services.RiversipService;
import com.dravovex.riversip.tasks.TaskManager;
import com.flurry.android.FlurryAgent;
import com.solnedex.components.LoaderImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds app-wide data so that it is not kept in activities.
 */
public class RiversipApplication extends Application implements RiversipClientDelegate {
    
    /** The key Flurry uses to associate a FlurryAgent with this place. */
    private static String flurryKey = "YOUR_FLURRY_API_KEY";

    /**
     * Apart from isSubsystem, which boot derives, nothing in this class assigns these protected
     * static flags. They keep their declared values unless other code in the package or a subclass
     * writes them.
     */
    protected static boolean prominenceVisibility = true;
    protected static boolean sharesAppInHome;
    protected static boolean shareAppInHomeIsIcon;
    protected static boolean boostsDisplayRank;
    protected static boolean alwaysShowPreview;
    protected static boolean hasEditor;
    protected static boolean supportsConversion;
    protected static boolean hidesTopicBars;
    protected static boolean hasSections;

    protected static boolean defaultTabIsVideos;

    protected static boolean skipsInitialHelpScreens;

    /**
     * A null project ID makes supportsNotifications false, which skips C2DM registration in boot.
     * A null videoTopic makes hasVideo false, which skips the internet location fetch.
     */
    protected static String notificationsProjectID;
    protected static String videoTopic;
    protected static String allTopicsString = "All Topics";

    protected static boolean isTapuz;
    protected static boolean hasTapuzAds;
    /**
     * tapForTapEnabled is true only when this ID is non-null.
     */
    protected static String tapForTapID;
	protected static String likeButtonLocale = "en_US";
	protected static String scoreboardURL;
	/**
	 * boot sets this to true for any subsystem name other than "root".
	 */
	private static boolean isSubsystem;
	protected static double minimalVisualRank;
	protected static String dfpBannerUnitID;
	protected static String dfpInterstitialUnitID;

    /** Package info of the app, or a fallback if it couldn't be read. */
    private static PackageInfo safeInfo;
    protected static boolean isAndroid;
	/**
	 * This starts non-null, so admobEnabled returns true unless something reassigns the key to
	 * null.
	 */
	protected static String admobKey = "YOUR_ADMOB_PUBLISHER_ID";

    /**
     * This is null until boot runs, so getClient returns null before the first activityCreated
     * call.
     */
    private RiversipClient client;
    
    /**
     * Set by activityResumed and cleared by activityPaused. checkVersionUpdate shows its dialog
     * only while this is true.
     */
    private static boolean isAppInForeground;

    /** We could be starting and stopping activities like a crazy person, so just be sane about this */
    private static boolean booted;
    
    /**
     * A weak reference, so holding the last started activity does not keep it from being
     * collected. Each activityStarted call replaces it.
     */
    private static WeakReference<Activity> riversipTopActivity;

    /**
     * After five minutes in the background, we count the next resume as a completely new
     * session.
     */
    private static final long BACKGROUND_TIME_TO_COUNT_FOR_NEW_SESSION = 1000 * 60 * 5;
    /**
     * This starts at 0, so the first activityResumed sees a gap far above five minutes and moves
     * currentSession from 0 to 1.
     */
    private static long lastBackgroundTime;
    private static int currentSession;
    private TaskManager taskManager;
    
    /** The remote configuration values. */
    private Map<String, Object> config = Collections.emptyMap();
    
    /** 
     * Objects handed between components for one trip only; removed when read.
     */
    private Map<String, Object> oneTimePass = new HashMap<String, Object>();
    
    /**
     * Objects kept for the lifetime of the app session.
     */
    private Map<String, Object> sessionTimePass = new HashMap<String, Object>();
    
    /**
     * Guarded by synchronizing on the list itself. storeSummary keeps at most one entry per topic,
     * perspective and type.
     */
    private List<RealSummaryObjectized> sessionSummaries = new ArrayList<RealSummaryObjectized>();
    
    /**
     * This stays an empty map until a conversions request finishes, or for good when
     * supportsConversion is false.
     */
    private Map<String, Object> conversions = Collections.emptyMap();
    
    /**
     * When a topic's starred state toggles, every cached "My News" summary is dropped, so
     * getStoredSummary returns null for it until a new one is stored.
     */
    private INotificationListener topicsListener = new INotificationListener() {
        
        @Override
        public void onNotificationArrived(Object sender, Object payload) {
            invalidateSummary("My News");
        }
    };
    
    
    /**
     * Only the Flurry key is picked up here; the real setup waits for activityCreated. The method
     * is final, so subclasses change the key by overriding getFlurryKey.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        flurryKey = getFlurryKey();
    }
    
    public static boolean isTapuz() {
        return isTapuz;
    }

    public static boolean hasTapuzAds() {
        return hasTapuzAds;
    }
    
    public static boolean isAndroid() {
    	return isAndroid;
    }
    
    public static boolean boostsDisplayRank() {
    	return boostsDisplayRank;
    }
    
    public static boolean prominenceVisibility() {
        return prominenceVisibility;
    }

    public static boolean alwaysShowPreview() {
        return alwaysShowPreview;
    }
    
    public static String videoTopic() {
        return videoTopic;
    }
    
    public static boolean hasVideo() {
        return videoTopic != null;
    }
    
    public static boolean supportsNotifications() {
        return notificationsProjectID != null;
    }

    public static boolean hidesTopicBars() {
        return hidesTopicBars;
    }

    /**
     * nonStarrableTopics() returns this live set, not a copy, so callers that change it change it
     * for everyone.
     */
    private static Set<String> nonStarrableTopics = new HashSet<String>();
    
    public static Set<String> nonStarrableTopics() {
        return nonStarrableTopics;
    }
    
    /**
     * This is null until boot has run.
     */
    public static PackageInfo safeGetPackageInfo() {
        return safeInfo;
    }
    
    public static boolean hasSections() {
        return hasSections;
    }

    public static boolean defaultTabIsVideos() {
        return defaultTabIsVideos;
    }

    public static boolean skipsInitialHelpScreens() {
        return skipsInitialHelpScreens;
    }

    public static String getTapForTapID() {
        return tapForTapID;
    }

    public static boolean tapForTapEnabled() {
        return tapForTapID != null;
    }

    public static String notificationProjectID() {
        return notificationsProjectID;
    }

	public static String getLikeButtonLocale() {
		return likeButtonLocale;
	}

	public static boolean hasEditor() {
		return hasEditor;
	}

	public static boolean supportsConversion() {
		return supportsConversion;
	}
	
	public static String admobKey() {
		return admobKey;
	}
	
	public static boolean admobEnabled() {
		return admobKey != null;
	}

	public static boolean isSubsystem() {
		return isSubsystem;
	}

	public static String getAllTopicsString() {
		return allTopicsString;
	}
	
	public static String getScoreboardURL() {
		return scoreboardURL;
	}

	public static double getMinimalVisualRank() {
		return minimalVisualRank;
	}

	public static boolean getSharesAppInHome() {
		return sharesAppInHome;
	}

	public static String getDFPBannerUnitID() {
		return dfpBannerUnitID;
	}
	
	public static String getDFPInterstitialUnitID() {
		return dfpInterstitialUnitID;
	}
	
	public static boolean getShareAppInHomeIsIcon() {
		return shareAppInHomeIsIcon;
	}
	
	/**
     * The subsystem name; anything other than "root" marks the app as a subsystem.
     */
    protected String getSubsystem() {
        return "root";
    }

    /** The Flurry key used for analytics sessions. */
    protected String getFlurryKey() {
        return "YOUR_FLURRY_API_KEY";
    }
    
    /**
     * These host hooks feed the client config in boot, where the riversip.server system property
     * can still replace their scheme and authority.
     */
    protected String getSocialHost() {
        return "https://social.newsfeed.example/social/tech/";
    }

    protected String getContentHost() {
        return "http://api.newsfeed.example/";
    }

    /**
     * The host for static content; defaults to the content host.
     */
    protected String getStaticContentHost() {
        return getContentHost();
    }

    protected String getConfigDir() {
        return "config/root";
    }


    /**
     * Passed to the client config as previewLocale.
     */
    protected String getPreviewLocale() { return "en";}

    /**
     * The static booted flag is set before any work, so boot runs once per process even if several
     * activities call activityCreated, and a re-entrant call returns at once.
     */
    private void boot() {
        if (!booted) {
            booted = true;
            
            PackageInfo pi;
            
            // If the package lookup fails, a fallback with versionCode 1 is used.
            // checkVersionUpdate requires a versionCode above 1, so the fallback never triggers an
            // update prompt.
            try {
                pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                
                pi = new PackageInfo();
                pi.packageName = "com.dravovex.riversip";
                pi.versionName = "Newsfeed";
                pi.versionCode = 1;
            }
            
            safeInfo = pi;
            
            RiversipClientConfig config = new RiversipClientConfig();
            config.contentHost = getContentHost();
            config.staticContentHost = getStaticContentHost();
            config.socialHost = getSocialHost();
            // The riversip.server property points the hosts at another server, keeping their paths.
            String server = System.getProperty("riversip.server");
            if (server != null) {
                config.contentHost = config.contentHost.replaceFirst("^[a-z]+://[^/]+", server);
                config.staticContentHost = config.staticContentHost.replaceFirst("^[a-z]+://[^/]+", server);
                config.socialHost = config.socialHost.replaceFirst("^[a-z]+://[^/]+", server);
            }
            config.subsystem = getSubsystem();
            config.configDir = getConfigDir();
            config.previewLocale = getPreviewLocale();
            isSubsystem = getSubsystem().equals("root") ? false : true;
            
            // The client must exist before the image loader and the later fetches, which reach it
            // through this field.
            client = new RiversipClient(pi, config, this);
            URLQuoteExtensionMethods.init(ShareWithTwitterActivity.prepareTwitterInstanceForThumbnails(this));
            LoaderImageView.setLoader(new RiversipClientLoader(client));
            
            // The fetch is asynchronous, so config stays the empty map for the rest of boot and
            // until the service replies.
            fetchConfig();
            
            /* Tapuz starts on the "Latest" perspective */
    		SharedData.DEFAULT_PERSPECTIVE = isTapuz() ? 
    				RiversipClient.Perspective.Latest.toString() : 
    					SharedData.DEFAULT_PERSPECTIVE;
            
            // SharedData is refreshed before its favorite topics and installedVersion are read
            // below.
            SharedData.Update(this);
            
            DisplayedAd.addKeyWords(SharedData.getFavoriteTopics());
            
            AppNotifications.registerTopicStarredToggled(topicsListener);

            // Any stored installed version below 1097 takes this branch. The help request is
            // posted 700 ms later on a Handler bound to the looper of the thread running boot.
            if (SharedData.installedVersion < 1097) {
                if (!skipsInitialHelpScreens) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppNotifications.raiseHelpRequested(RiversipApplication.this);
                        }
                    }, 700);
                }
                FlurryAgent.logEvent("First session launched");
            }
            
            // Created after the first-run check and before installedVersion is overwritten.
            taskManager = new TaskManager(this, supportsNotifications());
            taskManager.setupTasksAfterLaunch();
            
            // The stored version is compared above first and only then updated. Moving this
            // earlier would mean the first-run branch never fires.
            if (pi.versionCode != SharedData.installedVersion) {
                SharedData.installedVersion = pi.versionCode;
            }
            
            // Registration needs both a project ID and the user's opt-in.
            if (supportsNotifications() && SharedData.userEnabledNotifications) {
                C2DMReceiver.register(this);
            }
            
            // Seeds the Wi-Fi state before any connectivity broadcast arrives.
            RiversipNetworkMonitor.checkConnectivityNow(this);
            
            // Initialize Cookies
            CookieSyncManager.createInstance(this);
            // This is where the CookieSyncManager instance is created. activityResumed and
            // activityPaused call getInstance, so activityCreated must have run before the first
            // resume.
            CookieManager.getInstance().setAcceptCookie(true);
            
            if (supportsConversion())
            	fetchConversions();
            
            if (hasVideo())
            	fetchInternetLocation();
            
            // Runs last, after the client, tasks, cookies and fetches are set up.
            onCreateOverride();
        }
    }

    /** Hook for subclasses, called at the end of boot. */
    protected void onCreateOverride() {
        
    }

    /**
     * Called from boot and again from connectivityChanged while the config is still empty.
     */
    private void fetchConfig() {
        // The receiver's handler is on the main looper, so the config is set and its listeners
        // are told on the main thread.
        Intent configReader = RiversipService.generateIntent_IOsConfig(this, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                
                // Only a finished result replaces the config; any other code leaves the previous
                // map in place.
                if (resultCode == RiversipService.SERVICE_FINISHED) {
                    // Wrapped as unmodifiable, so config listeners and readers of getConfig cannot
                    // change the shared map.
                    config = Collections.unmodifiableMap(RiversipService.extractConfig(resultData));
                    AppNotifications.raiseConfigurationReloaded(this, config);
                    // Runs after listeners are told, so the version check reads the new
                    // androidVersionCode.
                    checkVersionUpdate();
                }
            }
        });

        super.startService(configReader);
    }
 
    /**
     * If called off the main thread, this reposts itself to the main looper, because the dialog
     * must be built there.
     */
    private void checkVersionUpdate() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (safeInfo != null && safeInfo.versionCode > 1 && isAppInForeground) {
                try {
                    Activity topActivity = topActivity();
                    if (topActivity != null) {
                        // For example, with a config value of "1205" and an installed versionCode
                        // of 1200, the dialog is shown. A missing key yields "1", which never
                        // exceeds a versionCode above 1. A non-numeric value throws
                        // NumberFormatException, which the RuntimeException catch swallows.
                        int androidVersionCode = Integer.parseInt(getConfigOr("androidVersionCode","1"));
                        
                        if (androidVersionCode > safeInfo.versionCode) {
                            showVersionUpdateDialog(topActivity);
                        }
                    }
                } catch (RuntimeException e) {
                    // Ignore malformed config values and dialog failures
                }
            }
        }
        else {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    checkVersionUpdate();
                }
            });
        }
    }

    /**
     * The positive button opens the market details page for this package, and the negative button
     * only dismisses the dialog. The dialog is cancelable, so back also closes it.
     */
    private void showVersionUpdateDialog(final Activity topActivity) {
        AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(topActivity);
        confirmationDialog.setMessage(topActivity.getString(R.string.update_dialog_message, topActivity.getString(R.string.app_name)));
        confirmationDialog.setCancelable(true);
        confirmationDialog.setPositiveButton(topActivity.getString(R.string.update_now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW);
                googlePlayIntent.setData(Uri.parse("market://details?id="+safeInfo.packageName));
                topActivity.startActivity(googlePlayIntent);
            }
        });
        confirmationDialog.setNegativeButton(topActivity.getString(R.string.remind_me_later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        confirmationDialog.show();
    }

    private void fetchConversions() {
        // new Handler() binds to the looper of the thread that calls this, here the one running
        // boot, so the result is delivered on that thread.
        Intent configReader = RiversipService.generateIntent_GetConversions(this, new ResultReceiver(new Handler()) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                
                if (resultCode == RiversipService.SERVICE_FINISHED) {
                    // Conversions are parsed with the same extractConfig as the remote config.
                    conversions = Collections.unmodifiableMap(RiversipService.extractConfig(resultData));
                    AppNotifications.raiseConversionReloaded(this, conversions);
                }
            }
        });

        super.startService(configReader);
    }
    
    private void fetchInternetLocation() {
        Intent configReader = RiversipService.generateIntent_GetInternetLocation(this, new ResultReceiver(new Handler()) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                
                if (resultCode == RiversipService.SERVICE_FINISHED) {
                    String internetLocation = RiversipService.extractInternetLocation(resultData);
                    // Stored under the session key "internetLocation", so
                    // getStupidAndroidSession("internetLocation") returns null until this arrives.
                    sessionTimePass.put("internetLocation", internetLocation);
                }
            }
        });

        super.startService(configReader);
    }
    
    /**
     * Returns the empty map before the first successful fetch.
     */
    public final Map<String, Object> getConfig() { return config; }
    
    /** Returns the config value as a string, or the given default if the key is missing. */
    public final String getConfigOr(String key, String valIfNoKey) {
        Object result = config.get(key);
        // Any value type is turned into text with toString. For example, a stored Integer 5 comes
        // back as "5", and a missing key or a null value gives the default.
        return result != null ? result.toString() : valIfNoKey;
    }

    /**
     * Takes an object handed over for one trip only.
     * Returns null if no such object exists.
     */
    public final Object getStupidAndroidOnce(String key) {
        // The entry is removed as it is read, so a second read with the same key returns null.
        return oneTimePass.remove(key);
    }

    /**
     * Hands over an object for one trip only; it is removed when read.
     */
    public final void putStupidAndroidOnce(String key, Object obj) {
        oneTimePass.put(key, obj);
    }
    
    /**
     * Returns an object that is only Android-safe for the life of the app. Returns null if no
     * such object exists.
     */
    public final Object getStupidAndroidSession(String key) {
        return sessionTimePass.get(key);
    }
    
    /**
     * Stores an object that is only Android-safe for the life of the app.
     */
    public final void putStupidAndroidSession(String key, Object obj) {
        sessionTimePass.put(key, obj);
    }

    /**
     * Removes an object that is only Android-safe for the life of the app.
     */
    public final void removeStupidAndroidSession(String key) {
        sessionTimePass.remove(key);
    }
    
    /**
     * The lookup and the read happen under one lock, so the index cannot go stale between them.
     */
    public final RealSummaryObjectized getStoredSummary(String summaryTopic, int perspective, int type) {
        synchronized (sessionSummaries) {
            int index = findSummaryIndexCore(summaryTopic, perspective, type);
            
            return index == -1 ? null : sessionSummaries.get(index);
        }
    }
    
    public final void storeSummary(RealSummaryObjectized summary) {
        synchronized (sessionSummaries) {
            // An existing entry for the same key is replaced in place, keeping its position in the
            // list.
            int index = findSummaryIndexCore(summary.originatingTopic, summary.perspective, summary.type);
            
            if (index == -1) {
                sessionSummaries.add(summary);
            }
            else {
                sessionSummaries.set(index, summary);
            }
        }
    }
    
    /** Returns the first cluster of the first stored summary that has any, or null. */
    public final Cluster getRandomCluster() {
        synchronized (sessionSummaries) {
            for (RealSummaryObjectized summary : sessionSummaries) {
                if(summary.getClusters().size() > 0){
                    return summary.getClusters().get(0);
                }
            }
            return null;
        }
    }
    
    /**
     * Clears without raising any notification. The memory callbacks use this form.
     */
    private void invalidateAllSummariesCore() {
        synchronized (sessionSummaries) {
            sessionSummaries.clear();
        }
    }
    
    public final void invalidateAllSummaries() {
        invalidateAllSummariesCore();
        // The notification is raised after the lock is released.
        AppNotifications.raiseAllSummariesInvalidated(this);
    }
    
    /**
     * Drops every summary for the topic, whatever its perspective or type, and raises no
     * notification.
     */
    public final void invalidateSummary(String summaryTopic) {
        synchronized (sessionSummaries) {
            Iterator<RealSummaryObjectized> iter = sessionSummaries.iterator();
            
            while (iter.hasNext()) {
                RealSummaryObjectized summary = iter.next();
                if (summary.originatingTopic.equals(summaryTopic)) {
                    iter.remove();
                }
            }
        }
    }
    /**
     * This takes no lock itself; every caller holds the sessionSummaries lock while it runs. It
     * returns the position of the first match, or -1.
     */
    private final int findSummaryIndexCore(String summaryTopic, int perspective, int type) {
        int i = 0;
        for(RealSummaryObjectized cur : sessionSummaries)
        {
            if(cur.perspective == perspective && cur.originatingTopic.equals(summaryTopic) && cur.type == type) { return i; }
            
            ++i;
        }
        return -1;
    }

    /**
     * So we don't create a million different instances here and there.
     */
    public final RiversipClient getClient() {
        // Returns the single client built by boot, or null before boot.
        return client;
    }

    /**
     * Conversion configuration loaded by fetchConversions.
     */
    
	public final Map<String, Object> getConversion() {
		return conversions;
	}
	
    /**
     * Returns the application instance from any context.
     */
    public static RiversipApplication getApplication(Context anyContext) {
        // This throws ClassCastException if the context's application is not a
        // RiversipApplication.
        return (RiversipApplication) anyContext.getApplicationContext();
    }
    

    /** Boots the application when the first activity is created. */
    public static void activityCreated(Activity newActivity) {
        // This is only a fast path; boot checks the flag again itself.
        if (!booted) {
            getApplication(newActivity).boot();
        }
    }
    
    public static void activityStarted(Activity toStart) {
        // Uses the key that onCreate read from getFlurryKey.
        FlurryAgent.onStartSession(toStart, flurryKey);
        riversipTopActivity = new WeakReference<Activity>(toStart);
    }
    
    public static void activityStopped(Activity stoppedActivity) {
        FlurryAgent.onEndSession(stoppedActivity);
    }
    
    public static Activity topActivity() {
        // Returns null if no activity has started yet or the last one has been collected.
        return riversipTopActivity != null ? riversipTopActivity.get() : null;
    }
    
    public static void activityResumed() {
        isAppInForeground = true;
        
        // For example, paused at time t and resumed at t plus 6 minutes gives 360000 ms, which
        // exceeds 300000, so a new session starts. Resuming at t plus 4 minutes keeps the current
        // session.
        if(System.currentTimeMillis() - lastBackgroundTime > BACKGROUND_TIME_TO_COUNT_FOR_NEW_SESSION) {
            ++currentSession;
        }
        
        CookieSyncManager.getInstance().startSync();
    }
    
    public static void activityPaused() {
        isAppInForeground = false;
        
        // This timestamp is the reference for the session gap check in activityResumed.
        lastBackgroundTime = System.currentTimeMillis();
        CookieSyncManager.getInstance().stopSync();
    }
    
    public static boolean isAppInForeground() {
        return isAppInForeground;
    }

    public static int getCurrentSessionID() {
        return currentSession;
    }

    public final void connectivityChanged(boolean isConnected) {
        // An empty config after boot means no fetch has succeeded yet. Regaining connectivity
        // triggers a new fetch, and a fetch that keeps failing is retried on each later reconnect.
        if (config.size() == 0 && isConnected) {
            // Presumably, the app was launched w/o connectivity and we've
            // attained connectivity after boot. We can go ahead and pull the
            // config again now.
            fetchConfig();
        }
        
        AppNotifications.raiseConnectionChanged(this, isConnected);
    }

    /**
     * Adapts the client to LoaderImageView. URLs that need special handling go through
     * URLQuoteExtensionMethods, and all others through fetchUrlData.
     */
    private static class RiversipClientLoader implements LoaderImageView.LoaderImageHelper {
        private final RiversipClient client;

        public RiversipClientLoader(RiversipClient client) {
            this.client = client;
        }

        @Override
        public byte[] getRemoteImageData(String url) {
            byte[] data;
            
            try {
                data = URLQuoteExtensionMethods.requiresComplicatedLogic(url) ?
                        URLQuoteExtensionMethods.getRemoteImageData(url, client) : client.fetchUrlData(url);
            }
            catch (Exception e) {
                // Any failure is logged and turned into null, so the image loader gets null
                // instead of an exception.
                e.printStackTrace();
                data = null;
            }
            
            return data;
        }
    }

    @Override
    public final void onError(boolean social, Exception wontHappenToMe) {
        AppNotifications.raiseNetworkError(this, social);
    }
    
    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        
        // Clears the summary cache without notifying listeners.
        invalidateAllSummariesCore();
    }
    
    @Override
    public final void onTrimMemory(int level) {
        // super.onTrimMemory is called only on API 14 and above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            super.onTrimMemory(level);
        }
        
        // Levels at or above TRIM_MEMORY_UI_HIDDEN, which is reached once the UI is no longer
        // visible, clear the summary cache.
        if(level >= TRIM_MEMORY_UI_HIDDEN) {
            invalidateAllSummariesCore();
        }
    }
}
