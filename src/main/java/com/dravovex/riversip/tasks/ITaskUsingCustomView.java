package com.dravovex.riversip.tasks;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * This class represents a UI flow that has some embedded View instead of just a string
 * 
 *
 */
interface ITaskUsingCustomView extends ITask {

	//if getActionId (or getCancelId) returns this flag, the matching button is hidden
	//because the view embeds its own button (for example the like button)
	public final static int ACTION_EMBEDDED_IN_VIEW = -1;
	
	/**
	 * returns the R.string identifier of the cancel button, or ACTION_EMBEDDED_IN_VIEW to hide it
	 * @return the id of the button cancellation is bound too
	 */
	public int getCancelId();
	
	/**
	 * Called to setup the view
	 * @param contentHost a layout that the view can add itself to
	 */
	public void setupView(FrameLayout contentHost, LayoutInflater inflater);
	
	/**
	 * Tells the view which dialog wrapper it is talking to.  This allows it to talk back to the dialog
	 * in a standard way.
	 *  
	 * @param dialogWrapper the dialog to talk to
	 * @param contentHost a reference to the content host, useful of things like figuring out the size of the dialog right after dialog wrapper creation
	 */
	public void useThisDialogWrapper(TaskDialogWrapper dialogWrapper, FrameLayout contentHost);
}
