/*
 * Renders a topic row with an add or delete button and acts on both. Tapping the row logs an
 * analytics event and opens news for the topic. The button adds the topic to favorites or removes
 * it from them through SharedData. The isAdd flag, fixed at construction, picks the button's
 * background, label and action.
 */
package com.dravovex.riversip;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dravovex.riversip.extra.SharedData;
import com.flurry.android.FlurryAgent;

import java.util.Collections;

class EditableFiledUnder implements IDisplayedItem, View.OnClickListener{
	private String topic;
	private boolean isAdd;
	public EditableFiledUnder(String topic) {
		this(topic,false);
	}
	public EditableFiledUnder(String topic, boolean isAdd) {
		this.topic = topic;
		this.isAdd = isAdd;
	}
	@Override
	public void InvokeItemPressed(IListItemContext list) {
		FlurryAgent.logEvent("Topic Drilled down from Filed Under", Collections.singletonMap("Topic", topic));
		NewsWrapperActivity.pushNewsActivity(list.getActivity(), topic);
	}

	@Override
	public void InvokeItemLongPressed(IListItemContext list) {
	}

	@Override
	public View setDataView(View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.editable_topiclist_item, parent, false);
		}
		TextView topicHeader = (TextView) convertView.findViewById(R.id.topicHeader);
		Button button = (Button) convertView.findViewById(R.id.topicDeleteButton);
		// The listener is reattached on every bind because a recycled row may have been bound by
		// another item; without this, the button would act on that item's topic.
		button .setOnClickListener(this);
		
		if (isAdd) {
			// Add
			button.setBackgroundResource(R.drawable.selector_settings_button_feedback);
			button.setText(parent.getContext().getString(R.string.add));
		} else {
			//Delete
			button.setBackgroundResource(R.drawable.selector_settings_button_reset);
			button.setText(parent.getContext().getString(R.string.delete));
		}
		topicHeader.setText(topic);
		return convertView;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public int viewType() {
		return 7;
	}

	@Override
	public void onClick(View v) {
		// Uses the clicked button's context, since this item holds no context of its own.
		if (isAdd) {
			// Add
			SharedData.FavoriteTopicAdd(v.getContext(), topic);
		} else {
			//Delete
			SharedData.FavoriteTopicRemove(v.getContext(), topic);
		}
	}

}
