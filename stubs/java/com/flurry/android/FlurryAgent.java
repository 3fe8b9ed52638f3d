// Stand-in for Flurry's analytics SDK (com.flurry.android.FlurryAgent), which is not served:
// a plain stand-in that writes what it is given to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		// The API key goes unused, unlike Flurry's.
		Log.i(TAG, "session started in " + context.getClass().getName());
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session ended in " + context.getClass().getName());
	}

	public static void logEvent(String eventId) {
		Log.i(TAG, eventId);
	}

	public static void logEvent(String eventId, Map<String, ?> parameters) {
		Log.i(TAG, eventId + " " + parameters);
	}
}
