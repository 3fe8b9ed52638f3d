package com.dravovex.riversip.tasks;

import android.content.Context;

import com.dravovex.riversip.R;
import com.dravovex.riversip.SimpleFeedbackFragment;
import com.dravovex.riversip.SimpleFragmentWrapperActivity;
import com.dravovex.riversip.extra.RiversipApplication;

import java.util.Random;

public class AskFeedbackTask implements ITask {
	//whether this will happen in this session (this needs randomness
	//so we store state here)
	private boolean willShow;
	//the session in which willShow was evaluated
	private int willShowEvaluatedInSession;
		
	public AskFeedbackTask() {
		// The 15% draw is made once per session and cached, so repeated canInvoke calls in the
		// same session agree.
		Random rand = new Random();
		//only fire 15% of the time, but do so for the duration of the session
		willShow = rand.nextFloat() < 0.15f;
		willShowEvaluatedInSession = RiversipApplication.getCurrentSessionID();
	}
	
	@Override
	public int getId() {
		// Must stay unique among tasks, since ids key the persisted schedule.
		return 4;
	}

	@Override
	public long delayInterval() {
		//never re-try within the next 24 hours
		return 24l * 60l * 60l * 1000l;
	}

	@Override
	public long initialInterval() {
		//we make people use the app for 1 hour before we trouble them with this
		return 1 * 60l * 60l * 1000l;
	}

	@Override
	public int getTitleId() {
		return R.string.feedback_task_prompt;
	}

	@Override
	public int getActionId() {
		return R.string.settings_FeedbackButton;
	}

	@Override
	public void performTask(Context context) {
		//the user wants to give feedback, so give them the feedback page
		SimpleFragmentWrapperActivity.pushWrapperActivity(context, SimpleFeedbackFragment.class);

	}

	@Override
	public boolean canInvoke(Context context) {
		int currentSessionID = RiversipApplication.getCurrentSessionID();
		//decide if you should go off and ask
		if (this.willShowEvaluatedInSession != currentSessionID){
			//we've changed sessions since the last time this was evaluated, so re-evaluate it
			Random rand = new Random();
			//only fire 15% of the time
			this.willShow = rand.nextFloat() < 0.15f;
			this.willShowEvaluatedInSession = currentSessionID;
		}
		return this.willShow;
	}

}
