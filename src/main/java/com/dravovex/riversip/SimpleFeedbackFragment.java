/*
 * Builds its view in code: a vertical layout with a five-line text field at the top and a
 * full-width send button below it. Send reads the text, posts it through RiversipClient in an
 * AsyncTask, and closes the host activity right away.
 */
package com.dravovex.riversip;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.dravovex.riversip.api.RiversipClient;
import com.dravovex.riversip.extra.RiversipApplication;

/**
 * A text field and a send button. Send posts the text off the UI thread and closes the screen.
 */
public class SimpleFeedbackFragment extends SherlockFragment {
	/**
	 * Created in onCreateView and read by send.
	 */
	private EditText text;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		text = new EditText(context);
		text.setHint(R.string.feedback_task_prompt);
		text.setGravity(Gravity.TOP);
		text.setMinLines(5);
		layout.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		Button send = new Button(context);
		send.setText(R.string.feedback_send);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		layout.addView(send, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		return layout;
	}

	/**
	 * The post is not awaited; its result is ignored.
	 */
	private void send() {
		// The client is taken on the UI thread before the task starts, so the background step
		// never needs getActivity after the screen has closed.
		final RiversipClient client = RiversipApplication.getApplication(getActivity()).getClient();
		AsyncTask<String, Integer, Object> task = new AsyncTask<String, Integer, Object>() {
			@Override
			protected Object doInBackground(String... params) {
				client.postUserFeedback(params[0]);
				return null;
			}
		};
		// The text is passed as params[0] exactly as typed, including when it is empty.
		task.execute(text.getText().toString());

		// Runs right after the task is started, without waiting for the post.
		getActivity().finish();
	}
}
