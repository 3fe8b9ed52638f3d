/*
 * Defines task 3, which asks the user to sign in with Facebook: first after one minute (60 × 1000
 * = 60,000 ms), then every six hours (21,600,000 ms). Accepting hands the context to
 * ShareWithFacebookActivity.signin.
 */
package com.dravovex.riversip.tasks;

import android.content.Context;

import com.dravovex.riversip.R;
import com.dravovex.riversip.ShareWithFacebookActivity;

public class FacebookPromptTask implements ITask {
	@Override
	public int getId() {
		return 3;
	}

	@Override
	public long delayInterval() {
		//show again every 6 hours
		return 6l * 60l * 60l * 1000l;
	}

	@Override
	public long initialInterval() {
		//after a minute
		return 60 * 1000l;
	}

	@Override
	public int getTitleId() {
		return R.string.facebook_signin_title;
	}

	@Override
	public int getActionId() {
		return R.string.facebook_signin_action;
	}

	@Override
	public void performTask(Context context) {
		ShareWithFacebookActivity.signin(context);
	}

	/**
	 * Returns false for every context, whatever the intervals say.
	 */
	@Override
	public boolean canInvoke(Context context) {
		return false;
	}
}
