package com.dravovex.riversip.tasks;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dravovex.riversip.R;
import com.crashlytics.android.Crashlytics;

/**
 * This class shows a dialog that holds the contents of a custom view that the task wants to show
 *
 */
final class CustomViewTaskExecutor implements DialogInterface.OnDismissListener, View.OnClickListener {
	private final TaskManager taskManager;
	private Dialog dialog;
	private ITaskUsingCustomView task;
	
	public CustomViewTaskExecutor(TaskManager taskManager){
		this.taskManager = taskManager;
	}
	
	public void performTask(final ITaskUsingCustomView task, Context viewContext){
		
		this.task = task;
		Crashlytics.log("going to setup dialog for " + viewContext.hashCode());
		
		//a.  create a dialog in the view context
		//b.  allow cancelling by touching outside the dialog
		//c.  set the on dismiss listener
		//d.  title the dialog with the descriptor
		//e.  get the content host inside the dialog
		//f.  inflate the view into the host
		//g.  get the action and cancel buttons
			//h.  if either of them has an id of ACTION_EMBEDDED_IN_VIEW hide it, the view
			//handles that itself
		//i.  put text in the buttons with string IDs
			//j.  add a listener to the buttons with the onClick method in this class
		//k.  if both the action and cancel buttons are hidden then ALSO hide the bottom_stack
			//l.  hand the task a dialog wrapper as if it were a regular dialog
		//m.  show the dialog
		
		//a. create the dialog
		dialog = new Dialog(viewContext);
		//specify the xml we're using for the dialog -- this has a host in it 
		dialog.setContentView(R.layout.task_dialog);
		//d.
		dialog.setTitle(task.getTitleId());
		//allow touching off the dialog
		dialog.setCanceledOnTouchOutside(true);
		//set the on dismiss listener
		dialog.setOnDismissListener(this);
		//e. get the content host inside the dialog (we'll mutate it to add whatever content this task calls for -- e.g. a view!
		FrameLayout contentView = (FrameLayout) this.dialog.findViewById(R.id.content_view);
		
		//f. inflate the view this task suggests into the host
		LayoutInflater inflater = dialog.getLayoutInflater();
		// setupView runs before the dialog is shown, so views in the host may not have their final
		// size yet.
		task.setupView(contentView, inflater);
		//g. grab the buttons
		Button okButton = (Button) this.dialog.findViewById(R.id.confirm);
		Button cancelButton = (Button) this.dialog.findViewById(R.id.cancel);
		
		//i. set the button text
		int actionID = task.getActionId();
		// ACTION_EMBEDDED_IN_VIEW is -1, which is not a valid string resource id, so it cannot be
		// passed to setText.
		if (actionID == ITaskUsingCustomView.ACTION_EMBEDDED_IN_VIEW){
			//drop the button
			okButton.setVisibility(View.GONE);
		} else {
			okButton.setText(actionID);
			okButton.setOnClickListener(this);
		}
		int cancelID = task.getCancelId();
		if (cancelID == ITaskUsingCustomView.ACTION_EMBEDDED_IN_VIEW){
			//drop the button too
			cancelButton.setVisibility(View.GONE);
		} else {
			//set cancel text
			cancelButton.setText(cancelID);
			cancelButton.setOnClickListener(this);
		}
		// The wrapper is handed over only when both buttons are hidden; otherwise
		// useThisDialogWrapper is never called.
		if (cancelID == actionID && actionID == ITaskUsingCustomView.ACTION_EMBEDDED_IN_VIEW){
			//k. if both buttons are gone, remove the whole button stack from the custom dialog
			View bottomStack = dialog.findViewById(R.id.bottom_stack);
			bottomStack.setVisibility(View.GONE);
			
			//tell the view to use this dialog wrapper because it's different, but similar, to the regular Dialog object
			this.task.useThisDialogWrapper(
					new SimpleDialogWrapper(this.dialog),
					contentView);
		}

		//show the dialog
		this.dialog.show();
	}
	
	/**
	 * handles the onClick method for when a button in the custom view is clicked
	 * @param clickedView the view that was clicked
	 */
	public void onClick (View clickedView) {
		//first, close the dialog
		this.dialog.dismiss();
		
		//now perform the original task
		if (clickedView.getId() == R.id.confirm) {
			//perform the task!
			this.task.performTask(clickedView.getContext());
		}
		//if they canceled, it's entirely equivalent to having touched off the dialog
	}
	
	/**
	 * Called when the dialog is dismissed, or if the user touches it off.
	 *
	 * @param dialog The dialog that was dismissed will be passed into the
	 *            method.
	 */
	public void onDismiss (DialogInterface dialog){
		// Every way out, confirm, cancel or touching outside, ends here, so this task is never
		// rescheduled after being shown once.
		this.taskManager.setTaskNextInvocationTime(task, Long.MAX_VALUE);
	}
	
	/**
	 * A dialog wrapper like the one defined in TaskDialogWrapper for when the task's buttons
	 * are embedded in the view rather than around an alert dialog.
	 */
	private static class SimpleDialogWrapper implements TaskDialogWrapper{
		private final Dialog myDialog;
		
		public SimpleDialogWrapper(Dialog concreteDialog){
			this.myDialog = concreteDialog;
		}
		
		@Override
		public void dismiss() {
			this.myDialog.dismiss();
		}
		
	}
}
