// Stand-in for the Facebook SDK 3.x's com.facebook.UiLifecycleHelper, which is not served: a plain
// stand-in that hands the activity's StatusCallback to the active session while the activity is
// resumed. The stand-in session signs in without a login activity, so there is no state to save
// or result to take back.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	/**
	 * This makes no active session when none is set, unlike the SDK's.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.addCallback(callback);
		}
	}

	public void onPause() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.removeCallback(callback);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
