package com.dravovex.riversip.tasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dravovex.riversip.ContextExtensionMethods;
import com.dravovex.riversip.R;

public class RateAppTask implements ITask {

	@Override
	public int getId() {
		return 2;
	}

	@Override
	public long delayInterval() {
		//if she can't do it now, wait two days before bothering her again
		return 48l * 60l * 60l * 1000l;
	}

	@Override
	public long initialInterval() {
		//wait four days before asking for ratings
		return 4l * 24l * 60l * 60l * 1000l;
	}

	@Override
	public int getTitleId() {
		return R.string.rate_app_title;
	}

	@Override
	public int getActionId() {
		return R.string.rate_app;
	}

	@Override
	public void performTask(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Opens the store listing for this app's own package name.
		intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
		ContextExtensionMethods.startActivity(context,intent);
	}

	@Override
	public boolean canInvoke(Context context) {
		return true;
	}

}
