package com.dravovex.riversip.tasks;

import android.content.Context;
import android.widget.Toast;

import com.dravovex.riversip.R;
import com.dravovex.riversip.extra.C2DMReceiver;
import com.dravovex.riversip.extra.SharedData;

/**
 * This class attempts to register the user for VISIBLE 
 * notifications
 */
public class RegisterNotificationsTask implements ITask {

	@Override
	public int getId() {
		return 5;
	}

	@Override
	public long delayInterval() {
		//try again after a day (some people stay in the app for a very long time, so...)
		return 24l * 60l * 60l * 1000l;
	}

	@Override
	public long initialInterval() {
		//show up one minute into opening the app
		return 1l *  60l * 1000l;
	}

	@Override
	public int getTitleId() {
		//print a little description of the notifications setting
		return R.string.settings_NotificationsSwitchDescription;
	}

	@Override
	public int getActionId() {
		return R.string.settings_NotificationsSwitch;
	}

	@Override
	public void performTask(Context context) {
		
		//the user means to register, we do it now!
		SharedData.userEnabledNotifications = true;
		// The flag is committed before registering, so a failed registration does not bring the
		// prompt back.
		SharedData.Commit(context);
		C2DMReceiver.register(context);
		Toast.makeText(context, R.string.settings_NotificationsEnabled, Toast.LENGTH_LONG).show();
	}

	@Override
	/**
	 * only ask while the user hasn't enabled notifications
	 */
	public boolean canInvoke(Context context) {
		// After acceptance the prompt is never offered again, whatever its next invocation time.
		return !SharedData.userEnabledNotifications;
	}
}
