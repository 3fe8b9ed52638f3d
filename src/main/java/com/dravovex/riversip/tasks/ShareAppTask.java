/*
 * Defines task 1, which asks the user to share the app. It is first offered after three days and
 * then every 24 hours, and canInvoke accepts any context. Accepting opens a second list dialog
 * with five share options. The clicked index goes through handleClick to one ShareAppLogic method.
 */
package com.dravovex.riversip.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dravovex.riversip.R;
import com.dravovex.riversip.ShareAppLogic;
import com.dravovex.riversip.components.TextViewExtensionMethods;
import com.crashlytics.android.Crashlytics;

/**
 * this class asks the user to share the App
 *
 */
public class ShareAppTask implements ITask {

	@Override
	public int getId() {
		return 1;
	}

	@Override
	public long delayInterval() {
		//show again after 24 hours...
		return 24l * 60l * 60l * 1000l;
	}

	@Override
	public long initialInterval() {
		// Three days in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259,200,000.
		return 3l * 24l * 60l * 60l * 1000l;
	}

	@Override
	public int getTitleId() {
		return R.string.settings_ShareDescription;
	}

	@Override
	public int getActionId() {
		return R.string.settings_ShareTitle;
	}

	@Override
	public void performTask(final Context context) {
		Crashlytics.log("going to setup dialog for " + context.hashCode());
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.settings_ShareTitle);
		
		String fb = context.getString(R.string.item_share_facebook); 
		String twitter = context.getString(R.string.item_share_twitter); 
		String email = context.getString(R.string.item_share);
		String clip = context.getString(R.string.copy_url); 
		String cancel = context.getString(R.string.cancel);
		// The order here sets the indices handleClick switches on: 0 Facebook, 1 Twitter, 2 mail,
		// 3 clipboard and 4 cancel.
		final CharSequence[] items = {fb, twitter, email, clip, cancel};

		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// Passes the context given to performTask, not the dialog, so ShareAppLogic is
		    	// built from the caller's context.
		    	ShareAppTask.this.handleClick(context, item);
		    }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
		
		// Runs after show(), once the dialog's views exist.
		TextViewExtensionMethods.doYourMagicOnDialog(alert);

	}
	
	/**
	 * handles the actual logic when the user clicks a button on the above dialog
	 * @param context
	 * @param indexOfItem index of the item the user clicked
	 */
	private void handleClick(Context context, int indexOfItem){
		
		//the last item is cancel
		if(indexOfItem < 4){
			// A new ShareAppLogic is created on each click, and only for indices 0 to 3, so cancel
			// (index 4) builds nothing.
			ShareAppLogic logic = new ShareAppLogic(context);
			switch (indexOfItem) {
			case 0:
				logic.shareWithFacebook();
				break;
			case 1:
				logic.shareWithTwitter();
				break;
			case 2:
				logic.shareByMail();
				break;
			case 3:
				logic.shareByClipboard();
				break;
			default:
				logic.shareByMail();
				break;
			}
		}

	}

	@Override
	public boolean canInvoke(Context context) {
		return true;
	}

}
