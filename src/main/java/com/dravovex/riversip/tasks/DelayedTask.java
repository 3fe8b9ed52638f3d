package com.dravovex.riversip.tasks;

/**
 * This class simply tracks an individual task
 *
 */
public class DelayedTask {
	/**
	 * the id of the task in question
	 */
	public int taskId;
	/**
	 * the invocation time of the task
	 */
	public long invocationTime;
}
