// Stand-in for the TapForTap ad SDK's com.tapfortap.TapForTap, which is not served: a plain
// stand-in that writes what it is given to the log.
package com.tapfortap;

import android.app.Activity;
import android.util.Log;

public class TapForTap {
	static String appId;

	public static void setDefaultAppId(String appId) {
		TapForTap.appId = appId;
	}

	/**
	 * This only logs, where the SDK contacts its server.
	 */
	public static void checkIn(Activity activity) {
		Log.i("TapForTap", "check-in of " + appId + " from " + activity.getClass().getName());
	}
}
