package com.dravovex.riversip.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dravovex.riversip.R;
import com.dravovex.riversip.components.TextViewExtensionMethods;
import com.crashlytics.android.Crashlytics;

/**
 * This class simply shows a traditional Android alert dialog with some OK/Decline etc. options.  If the user
 * cancels this dialog altogether, we use the delay interval.  If the user hits "remindMeLater" we use the delay interval.
 * Otherwise the task is not shown again.
 * 
 *
 */
final class AlertTaskExecutor {
	private final TaskManager taskManager;
	
	public AlertTaskExecutor(TaskManager taskManager){
		this.taskManager = taskManager;
	}
	
	public void performTask(final ITask task, final Context viewContext, final Context context){
		Crashlytics.log("going to setup dialog for " + viewContext.hashCode());
		AlertDialog.Builder builder = new AlertDialog.Builder(viewContext);
		builder.setTitle(task.getTitleId());
		builder.setCancelable(true);
		
		String doIt = context.getString(task.getActionId()); 
		String remindLater = context.getString(R.string.remind_me_later);
		String ohHell = context.getString(R.string.no_thanks); 
		// The dialog index is this order: 0 runs the task, 1 defers, 2 declines. dialogCompleted
		// relies on it.
		final CharSequence[] items = {doIt, remindLater, ohHell};

		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	dialogCompleted(task, item, viewContext);
		    }
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling counts as "remind me later", so the delay interval applies.
				dialogCompleted(task, 1, viewContext);	
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
		
		TextViewExtensionMethods.doYourMagicOnDialog(alert);
	}
	
	private void dialogCompleted(final ITask task, int index, Context viewContext){
		// Long.MAX_VALUE means the task is not scheduled again; only index 1 gets a finite time.
		long timeToRemind = Long.MAX_VALUE;
    	if(index == 1){
    		//remind me later
    		timeToRemind = System.currentTimeMillis() + task.delayInterval();
    	}
    	this.taskManager.setTaskNextInvocationTime(task, timeToRemind);
		
		// The next invocation time is recorded before the task runs, so the schedule is saved even
		// if performTask throws.
		if(index == 0){
			//go ahead with the actual task now
			task.performTask(viewContext);
		}
	}
}
