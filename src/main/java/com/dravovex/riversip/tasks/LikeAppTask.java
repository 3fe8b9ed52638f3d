package com.dravovex.riversip.tasks;

import android.content.Context;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dravovex.riversip.LikeItem;
import com.dravovex.riversip.R;

final class LikeAppTask implements ITaskUsingCustomView {

	@Override
	public int getId() {
		return 7;
	}

	@Override
	public long delayInterval() {
		//try again once every 24 hours
		return 24l * 60l * 60l * 1000l;
	}

	@Override
	public long initialInterval() {
		//show in 3 days
		return 3l * 24l * 60l * 60l * 1000l;
	}

	@Override
	public int getTitleId() {
		return R.string.facebook_like_title;
	}

	@Override
	public int getActionId() {
		// No OK button is shown; the embedded like box acts instead, so performTask does nothing.
		return ITaskUsingCustomView.ACTION_EMBEDDED_IN_VIEW;
	}

	@Override
	public int getCancelId() {
		//print the normal no thanks
		return R.string.no_thanks;
	}

	@Override
	public void performTask(Context context) {
		//do nothing, there is no task
	}

	@Override
	public boolean canInvoke(Context context) {
		//there are no real preconditions for showing this
		return true;
	}

	@Override
	public void setupView(final FrameLayout contentHost, LayoutInflater inflater) {
		inflater.inflate(R.layout.facebook_like_prompt, contentHost);
		
		final WebView likebox = (WebView) contentHost.findViewById(R.id.like);
	
		// The width and height are read once the dialog has been laid out.
		likebox.post(new Runnable() {
			@Override
			public void run() {
				LikeItem.makeLikeButton(likebox, contentHost.getWidth(), likebox.getHeight());
			}
		});
	}

	/**
	 * tell us whose dialog we're using, and where it lives in the world --
	 */
	public void useThisDialogWrapper(TaskDialogWrapper dialogWrapper, FrameLayout contentHost) {
		//not sure if we want to use this info for anything...
	}

}
