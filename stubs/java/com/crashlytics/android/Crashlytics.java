// Stand-in for Crashlytics' crash reporter (com.crashlytics.android.Crashlytics), which is not
// served: a plain stand-in that writes what it is given to the log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
	private static final String TAG = "Crashlytics";

	public static void start(Context context) {
		Log.i(TAG, "started for " + context.getPackageName());
	}

	public static void log(String msg) {
		Log.d(TAG, msg);
	}
}
