/*
 * Keeps the user prompts (share, rate, social, feedback and similar tasks) and decides when one of
 * them is shown. The constructor builds the in-memory task list and registers a listener for the
 * user-task notification. setupTasksAfterLaunch then gives every task a persisted DelayedTask
 * entry in SharedData.tasks, keyed by task id. Each notification runs timeToPerformUserTask, which
 * hands at most one overdue, invokable task to an executor. setTaskNextInvocationTime reschedules
 * a task and commits SharedData, so stored entries and ITask objects stay linked only through
 * matching ids.
 */
package com.dravovex.riversip.tasks;

import android.content.Context;

import com.dravovex.CollectionUtils;
import com.dravovex.Predicate;
import com.dravovex.TimeConstants;
import com.dravovex.riversip.AppNotifications;
import com.dravovex.riversip.INotificationListener;
import com.dravovex.riversip.extra.RiversipApplication;
import com.dravovex.riversip.extra.SharedData;

import java.util.ArrayList;
import java.util.List;

public final class TaskManager
{
	private final Context context;
	/**
	 * Kept in insertion order; getTaskFromStoredTask returns the first task whose id matches, so
	 * ids must be distinct.
	 */
	private List<ITask> tasks = new ArrayList<ITask>(8);
	/**
	 * Every user-task notification funnels into timeToPerformUserTask; the sender and arguments
	 * are ignored.
	 */
	private INotificationListener eventListener = new INotificationListener()
	{
		@Override
		public void onNotificationArrived(Object sender, Object eventArgs)
		{
			timeToPerformUserTask();
		}
	};
	/**
	 * Starts at 0, so the one-hour gate in timeToPerformUserTask passes on the first call after
	 * construction.
	 */
	private long lastPromptTime;
	
	public TaskManager(Context context, boolean registerNotifications)
	{
		this.context = context;
		
		this.tasks.add(new ShareAppTask());
		this.tasks.add(new RateAppTask());
		this.tasks.add(new FacebookPromptTask());
		this.tasks.add(new AskFeedbackTask());
		
		if (registerNotifications)
		{
			this.tasks.add(new RegisterNotificationsTask());
		}
		
		this.tasks.add(new TwitterPromptTask());
		this.tasks.add(new LikeAppTask());
		
		// Each constructed manager registers its own listener, so two managers would each react to
		// the same notification.
		AppNotifications.registerTimeToPerformUserTask(eventListener);
	}
	
	/**
	 * Existing stored entries keep their saved invocation time; only ids with no entry get one at
	 * now plus initialInterval, e.g. TwitterPromptTask at now + 60000 ms.
	 */
	public void setupTasksAfterLaunch()
	{
		long currentTime = System.currentTimeMillis();
		
		List<DelayedTask> storedTasks = SharedData.tasks;
		int oldCount = storedTasks.size();

		for (final ITask task: tasks)
		{
			DelayedTask existingTask = CollectionUtils.findFirst(storedTasks, new Predicate<DelayedTask>(){
					@Override
					public boolean accept(DelayedTask storedTask){
						return storedTask.taskId == task.getId();
					}});
			
			if (existingTask == null)
			{
				long taskInitialTime = currentTime + task.initialInterval();
				int taskId = task.getId();
				
				DelayedTask newTask = new DelayedTask();
				newTask.invocationTime = taskInitialTime;
				newTask.taskId = taskId;
				
				storedTasks.add(newTask);
			}
		}
		
		// Persisting only when the entry count grew avoids a commit on launches where every task
		// already had an entry.
		if (oldCount != storedTasks.size())
		{
			SharedData.Commit(this.context);
		}
	}
	
	public void timeToPerformUserTask()
	{
		long currentTime = System.currentTimeMillis();
		
		// One prompt per hour at most: with the last prompt at 1,000,000 ms and a call at
		// 4,000,000 ms, the difference of 3,000,000 is below 3,600,000, so nothing runs.
		if (currentTime - this.lastPromptTime > TimeConstants.HOUR_MILLIS) // 1hr
		{
			List<DelayedTask> storedTasks = SharedData.tasks;
			
			// Scans in stored list order, which setTaskNextInvocationTime changes by moving
			// rescheduled entries to the end.
			for (DelayedTask storedTask : storedTasks)
			{
				if (storedTask.invocationTime < currentTime)
				{
					// If the task refuses (canInvoke false or no matching ITask), the scan moves
					// on and lastPromptTime stays unchanged, so the next notification can try
					// again.
					if (performTask(storedTask))
					{
						this.lastPromptTime = currentTime;
						break;
					}
				}
			}
		}
	}
	
	private boolean performTask(DelayedTask task)
	{
		boolean performedTask = false;
		// Stored entries whose id has no ITask here, such as the notifications task when it was
		// not added, are skipped.
		ITask iTask = getTaskFromStoredTask(task);
		
		if (iTask != null)
		{
			// The UI goes on the top activity, while canInvoke and the alert executor also get the
			// manager's own context.
			Context topActivity = RiversipApplication.topActivity();
			Context currentContext = this.context;
			
			if (iTask.canInvoke(currentContext))
			{
				if (iTask instanceof ITaskUsingCustomView)
				{
					new CustomViewTaskExecutor(this).performTask((ITaskUsingCustomView)iTask, topActivity);
				}
				else
				{
					new AlertTaskExecutor(this).performTask(iTask, topActivity, currentContext);
				}

				// Counts as performed once handed to an executor, whatever the user then does.
				performedTask = true;
			}
		}
		
		return performedTask;
	}
	
	
	
	private DelayedTask getStoredTaskFromTask(final ITask task)
	{
		DelayedTask result = CollectionUtils.findFirst(SharedData.tasks, new Predicate<DelayedTask>(){
			@Override
			public boolean accept(DelayedTask storedTask)
			{
				return storedTask.taskId == task.getId();
			}});
			
		// A missing entry is created and appended to SharedData.tasks; its invocation time is left
		// for the caller to set.
		if (result == null)
		{
			DelayedTask newTask = new DelayedTask();
			newTask.taskId = task.getId();
			result = newTask;
			SharedData.tasks.add(newTask);
		}
		
		return result;
	}
	
	private ITask getTaskFromStoredTask(final DelayedTask storedTask)
	{
		return CollectionUtils.findFirst(this.tasks, new Predicate<ITask>(){
			@Override
			public boolean accept(ITask task){
				return task.getId() == storedTask.taskId;
			}});
	}
	
	/**
	 * Moving the entry to the end of the list makes timeToPerformUserTask reach it after the other
	 * overdue entries; the change is committed at once.
	 */
	void setTaskNextInvocationTime(ITask task, long nextInvocationTime)
	{
		DelayedTask storedTask = getStoredTaskFromTask(task);
		storedTask.invocationTime = nextInvocationTime;
		
		SharedData.tasks.remove(storedTask);
		SharedData.tasks.add(storedTask);
		SharedData.Commit(this.context);
	}
}
