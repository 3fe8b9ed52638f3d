package com.dravovex.riversip.tasks;

import android.content.Context;

/**
 * This interface represents a task the system is willing to perform if the user is willing too.
 * Tasks include things like ask for ratings, share the app, that sort of thing
 *
 */
interface ITask {
	
	/**
	 * represents a unique identifier for this task
	 * 
	 * @return
	 */
	public int getId();
	
	/**
	 * the number of milliseconds to delay between performing (or declining) the task multiple opportunities
	 * 
	 * note: a task should have an explicit delay to ensure the user isn't harassed between cancels
	 * 
	 * @return
	 */
	public long delayInterval();
	
	/**
	 * the minimum number of milliseconds to wait before starting
	 * 
	 * @return
	 */
	public long initialInterval();
	
	/**
	 * returns the R.string identifier of the string to show the user to let then know what task we'd like to perform
	 * 
	 * @return
	 */
	public int getTitleId();
	
	/**
	 * returns the R.string identifier of the string to show the user on the elective action button
	 * 
	 * @return
	 */
	public int getActionId();
	
	/**
	 * this method, called in a UI context, performs the task once the user agreed to it
	 * 
	 * @param context the UI context of the current activity
	 */
	public void performTask(Context context);
	
	/**
	 * UI tasks often want to show up when current conditions are satisfied (e.g. the user has created 3 accounts
	 * or has used 3 sources)
	 * 
	 * @return
	 */
	public boolean canInvoke(Context context);
}
