/*
 * Holds the app's user state in static fields, loads it from a private SharedPreferences file
 * through Update, and saves it through Commit. Commit copies the fields into a ClonedState on the
 * calling thread, and a background AsyncTask then writes that copy, so callers can keep changing
 * the live collections. Collections are stored as JSON strings through RiversipEngine helpers and
 * parsed back in PerformUpdate. The favourite-topic methods change memory only, so callers must
 * call Commit afterwards. readArticlesStack is kept in memory and never saved.
 */
package com.dravovex.riversip.extra;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dravovex.riversip.AppNotifications;
import com.dravovex.riversip.R;
import com.dravovex.riversip.api.RiversipClient;
import com.dravovex.riversip.services.RiversipEngine;
import com.dravovex.riversip.tasks.DelayedTask;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SharedData {

	/**
	 * IDs of articles marked read; saved as a JSON array, so it survives restarts.
	 */
	private static final HashSet<Long> watchedArticles						= new HashSet<Long>();
	/**
	 * Read IDs ordered from least to most recently marked, with no duplicates; it starts empty
	 * each run even when watchedArticles is restored.
	 */
	private static final ArrayList<Long> readArticlesStack					= new ArrayList<Long>();
	private static final HashSet<String> FavoriteTopics  					= new HashSet<String>();
	public static RiversipClient.Perspective perspective					= RiversipClient.Perspective.Day;
	public static boolean isSocialSummaryEnabled  		 					= true;
	public static boolean userEnablesTips									= true;
	public static boolean userEnabledNotifications							= true;
	public static int  installedVersion  		 							= 0;
	/**
	 * Holds one of the SKIP_PREVIEW_MODE_* values; PerformUpdate falls back to
	 * SKIP_PREVIEW_MODE_SHOW_PROMPT when the key is missing.
	 */
	public static int skipPreviewMode										= 0;
	public static int textFontSize											= 0;
	public static int timesSeenSummaryView									= 0;
	
	/**
	 * PerformUpdate passes this to Perspective.valueOf, so it loads only while Perspective's
	 * toString returns the constant name; the same holds for the value Commit stores.
	 */
	static String DEFAULT_PERSPECTIVE = RiversipClient.Perspective.Day.toString();  

	public static final int SKIP_PREVIEW_MODE_SHOW_PROMPT = 0;
	public static final int SKIP_PREVIEW_MODE_ENABLED = 1;
	public static final int SKIP_PREVIEW_MODE_DISABLED = 2;
	
	public static HashMap<String, Integer> sourceToHits  						= new HashMap<String, Integer>();
	public static Set<Integer> seenTips = new HashSet<Integer>();
	public static ArrayList<DelayedTask> tasks = new ArrayList<DelayedTask>();
	
	public static boolean userAppliedBidi = false;
	public static boolean userReveresedGravity = false;
	public static boolean seenPrompt = false;
	public static boolean useDeviceBrowser = false;
	
	/**
	 * Name of the preferences file that Commit, PerformUpdate and Clear share. The other keys are
	 * literal strings, and each must be spelled the same in Commit and PerformUpdate or the value
	 * is lost on reload.
	 */
	private static final String PREF_RIVERSIP 		 = "PREF_RIVERSIP";
	private static final String PREF_ELEM_PERSPECTIVE 		 = "PREF_PERSPECTIVE";
	private static final String PREF_ELEM_WATCHEDARTICLES 	 = "PREF_ELEM_WATCHEDARTICLES";
	/**
	 * The key is used exactly as spelled; changing it would leave already stored favourites
	 * unread.
	 */
	private static final String PREF_ELEM_FAVORTIETOPICS  	 = "PREF_ELEM_FAVORTIETOPICS";
	
	// Snapshot of the shared state, written to preferences on a background thread.
	private static class ClonedState {
        public final RiversipClient.Perspective perspective	;
        public final boolean isSocialSummaryEnabled  								;
        public final boolean userEnablesTips										;
        public final int installedVersion											;
        public final Set<Integer> seenTips											;
        public final HashSet<String> favoriteTopics									;
        public final HashSet<Long> watchedArticles									;
        public final HashMap<String, Integer> sourceToHits							;
        public final boolean userReveresedGravity									;
        public final boolean userAppliedBidi										;
        public final boolean seenPrompt												;
        public final ArrayList<DelayedTask> tasks									;
        public final int skipPreviewMode											;
        public final boolean userEnabledNotifications								;
        public final boolean useDeviceBrowser										;
        public final int textFontSize												;
        public final int timesSeenSummaryView										;

        /**
         * Runs on the caller's thread. Collections are copied into new containers, so later edits
         * to the live sets don't race with the background write. The DelayedTask objects
         * themselves are shared, not copied.
         */
        public ClonedState() {
			this.perspective	= SharedData.perspective;
			this.isSocialSummaryEnabled = SharedData.isSocialSummaryEnabled;
			this.userEnablesTips		= SharedData.userEnablesTips;
			this.installedVersion		= SharedData.installedVersion;
			this.seenTips				= new HashSet<Integer>(SharedData.seenTips);
			this.favoriteTopics			= new HashSet<String>(SharedData.FavoriteTopics);
			this.watchedArticles		= new HashSet<Long>(SharedData.watchedArticles);
			this.sourceToHits			= new HashMap<String, Integer> (SharedData.sourceToHits);
			this.userReveresedGravity	= SharedData.userReveresedGravity;
			this.userAppliedBidi		= SharedData.userAppliedBidi;
			this.seenPrompt				= SharedData.seenPrompt;
			this.tasks					= new ArrayList<DelayedTask>(SharedData.tasks);
			this.skipPreviewMode		= SharedData.skipPreviewMode;
			this.userEnabledNotifications = SharedData.userEnabledNotifications;
			this.useDeviceBrowser 		 = SharedData.useDeviceBrowser;
			this.textFontSize			 = SharedData.textFontSize;
			this.timesSeenSummaryView	 = SharedData.timesSeenSummaryView;
		}
    }

    /**
     * The saved values are those at the moment of the call, not when the write happens.
     * readArticlesStack is not included.
     */
    public static void Commit(final Context context) {
    	
		AsyncTask<ClonedState, Void, Void> backgroundWorker = new AsyncTask<ClonedState, Void, Void>() {
			@Override
			protected Void doInBackground(ClonedState... params) {
				final ClonedState state = params[0];
				// The anonymous task keeps a reference to context until the write finishes.
				final SharedPreferences pref = context.getSharedPreferences(PREF_RIVERSIP, Context.MODE_PRIVATE);
				final SharedPreferences.Editor editor = pref.edit();
				editor.putString(PREF_ELEM_PERSPECTIVE, state.perspective.toString());
				editor.putString(PREF_ELEM_FAVORTIETOPICS, RiversipEngine.toJsonArray(state.favoriteTopics));
				editor.putString(PREF_ELEM_WATCHEDARTICLES, RiversipEngine.toJsonArray(state.watchedArticles));
				editor.putString("sourceToHits",  RiversipEngine.toJsonObject(state.sourceToHits));
				editor.putBoolean("isSocialSummaryEnabled", state.isSocialSummaryEnabled);
				editor.putBoolean("userEnablesTips", state.userEnablesTips);
				editor.putInt("installedVersion", state.installedVersion);
				editor.putString("seenTips", RiversipEngine.toJsonArray(state.seenTips));
				editor.putInt("skipPreviewMode", state.skipPreviewMode);
				editor.putInt("textFontSize", state.textFontSize);
				editor.putInt("timesSeenSummaryView", state.timesSeenSummaryView);
				
				editor.putBoolean("seenPrompt", state.seenPrompt);
				editor.putBoolean("userAppliedBidi", state.userAppliedBidi);
				editor.putBoolean("userReveresedGravity", state.userReveresedGravity);
				editor.putBoolean("userEnabledNotifications", state.userEnabledNotifications);
				editor.putBoolean("useDeviceBrowser", state.useDeviceBrowser);
				editor.putString("tasks", RiversipEngine.toJsonArray(state.tasks));
				
				// commit() blocks until the data is written, which is acceptable here because this
				// runs off the main thread.
				editor.commit();
				return null;
			}
		};
		
		// The snapshot is built here, before the task is queued.
		backgroundWorker.execute(new ClonedState());
    }

    /**
     * If the second PerformUpdate throws as well, the exception propagates to the caller. Clear
     * erases the stored values at once, so the retry cannot read the bad ones again.
     */
    public static void Update(final Context context)  {
    	
    	// if the stored state cannot be read, reset it and read again
    	
    	try {
    		PerformUpdate(context);
    	}    	
		catch (Exception e) {
			// Clear empties the file at once, so the retry finds no keys and every field takes its
			// getX default.
			Clear(context);
			PerformUpdate(context);
		}    
    }
    
	public static boolean isArticleRead(final Long itemID) {
		return watchedArticles.contains(itemID);
	}
	/**
	 * Returns true only the first time an ID is marked. Marking again moves the ID to the end of
	 * the stack: [5, 9] marked with 5 becomes [9, 5] and returns false. Because itemID is a Long,
	 * remove picks the remove(Object) overload rather than remove by index.
	 */
	public static boolean markArticleAsRead(final Long itemID) {
		boolean result = watchedArticles.add(itemID);
		readArticlesStack.remove(itemID);
		readArticlesStack.add(itemID);
		return result;
	}
	
	/**
	 * Returns -1 for IDs not marked since launch; 0 is the oldest mark.
	 */
	public static int getArticlePositionInStack(final Long itemID) {
		return readArticlesStack.indexOf(itemID);
	}
	
	/**
	 * Each collection is cleared before addAll, so repeated calls replace the contents instead of
	 * merging. If a parser throws after its clear, that collection stays empty and the exception
	 * reaches Update.
	 */
	private static void PerformUpdate(final Context context) {

		final SharedPreferences pref = context.getSharedPreferences(PREF_RIVERSIP, Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException for an unknown stored name, which triggers the
		// reset-and-retry in Update.
		perspective = RiversipClient.Perspective.valueOf(pref.getString(PREF_ELEM_PERSPECTIVE, DEFAULT_PERSPECTIVE));

		String temp = pref.getString(PREF_ELEM_FAVORTIETOPICS, "");
		FavoriteTopics.clear();
		FavoriteTopics.addAll(RiversipEngine.parseStringArray(temp));
		
		temp = pref.getString(PREF_ELEM_WATCHEDARTICLES, "");
		watchedArticles.clear();
		watchedArticles.addAll(RiversipEngine.parseLongArray(temp));
			
		temp = pref.getString("sourceToHits", "");
		sourceToHits.clear();
		sourceToHits.putAll(RiversipEngine.parseStringToIntegerMap(temp));
		
		temp = pref.getString("tasks", "");
		tasks.clear();
		tasks.addAll(RiversipEngine.parseTaskArray(temp));
		
		temp = pref.getString("seenTips", "");
		seenTips.clear();
		seenTips.addAll(RiversipEngine.parseIntArray(temp));
		
		isSocialSummaryEnabled = pref.getBoolean("isSocialSummaryEnabled", true);
		userEnablesTips = pref.getBoolean("userEnablesTips", true);
		seenPrompt = pref.getBoolean("seenPrompt", false);
		userReveresedGravity = pref.getBoolean("userReveresedGravity", false);
		userAppliedBidi = pref.getBoolean("userAppliedBidi", false);
		useDeviceBrowser = pref.getBoolean("useDeviceBrowser", false);
		userEnabledNotifications = pref.getBoolean("userEnabledNotifications", true);
		installedVersion = pref.getInt("installedVersion", 0);
		// These defaults repeat the field initialisers; keep both in step.
		skipPreviewMode = pref.getInt("skipPreviewMode", SKIP_PREVIEW_MODE_SHOW_PROMPT);
		textFontSize = pref.getInt("textFontSize", 0);
		timesSeenSummaryView = pref.getInt("timesSeenSummaryView", 0);
	}
	
	/**
	 * Only watchedArticles, FavoriteTopics and perspective are reset in memory. Commit then writes
	 * every field, so the cleared file gets back the other current values.
	 */
	public static void Clear(final Context context) {
		watchedArticles.clear();
		FavoriteTopics.clear();
		perspective = RiversipClient.Perspective.Day;
		context.getSharedPreferences(PREF_RIVERSIP, Context.MODE_PRIVATE).edit().clear().commit();
		Commit(context);
	}
	
	/**
	 * Topics in nonStarrableTopics are refused with a long toast. The added toast appears even if
	 * the topic was already starred; the notification and analytics event fire only when the set
	 * changed.
	 */
	public static void FavoriteTopicAdd(final Context context, final String topic) {
		
		if (!RiversipApplication.nonStarrableTopics().contains(topic)) {
			boolean didChange = FavoriteTopics.add(topic);

			Toast.makeText(context, context.getString(R.string.added_s_to_my_topics, topic), Toast.LENGTH_SHORT).show();
			
			if (didChange) {
				AppNotifications.raiseTopicStarredToggled(SharedData.class, topic);
				FlurryAgent.logEvent("User starred Topic", Collections.singletonMap("Topic", topic));
			}
		}
		else {
			Toast.makeText(context, context.getString(R.string.this_app_is_all_about_s, topic), Toast.LENGTH_LONG).show();
		}
	}
	
	public static void FavoriteTopicRemove(final Context context, final String topic) {
		// The toast appears even when the topic was not starred; the notification and event fire
		// only on a real removal.
		boolean didChange = FavoriteTopics.remove(topic);

		Toast.makeText(context, context.getString(R.string.removed_s_form_my_topics, topic), Toast.LENGTH_SHORT).show();
		
		if (didChange) {
			AppNotifications.raiseTopicStarredToggled(SharedData.class, topic);
			FlurryAgent.logEvent("User unstarred Topic", Collections.singletonMap("Topic", topic));
		}
	}

	public static boolean FavoriteTopicContains(final String topic) {
		return FavoriteTopics.contains(topic);
	}
	
	
	/**
	 * Returns a copy, so callers can't change the set; the order follows HashSet iteration, not
	 * the order topics were added.
	 */
	public static List<String> getFavoriteTopics() {
		return new ArrayList<String>(FavoriteTopics);
	}
	
	public static int favoriteTopicsCount() {
		return FavoriteTopics.size();
	}
}
