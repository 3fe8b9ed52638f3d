/*
 * A list cell showing a horizontal Gallery of topic names supplied by a delegate, with the
 * delegate's selected index drawn in a highlighted style. The cell reports itself disabled and
 * ignores presses. Input arrives only through the Gallery's item-click listener, which passes the
 * tapped item's text to delegate.topicSelected. Each bind builds a fresh adapter from the
 * delegate's current topics and selection.
 */
package com.dravovex.riversip;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.TextView;

public class TopicSelectorCell implements IDisplayedItem
{
	
	public static final int TOPIC_SELECTOR_CELL_VIEW_TYPE = 17;
	
	public static interface TopicSelectorCellDelegate
	{
		String[] getTopics();
		int getSelectedIndex();
		void topicSelected(String topicName);
	}
	
	private TopicSelectorCellDelegate delegate;
	
	public TopicSelectorCell(TopicSelectorCellDelegate delegate)
	{
		
		this.delegate = delegate;
		
	}
	
	private class MyListener implements Gallery.OnItemClickListener 
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) 
		{
			
			TopicSelectorCell.this.handleClick(view);
			
		}
	}
	
	/**
	 * Returns items and view types with the position taken modulo the array length, so the topics
	 * array must be non-empty. getCount is still the plain array length.
	 */
	private static class AndroidIsLameInfinity extends ArrayAdapter<String>
	{

		private final int size;
		private final int selectedPosition;
		
		public AndroidIsLameInfinity(Context context, int resource,
				int textViewResourceId, String[] objects, int selectedPosition) 
		{
			
			super(context, resource, textViewResourceId, objects);
			
			this.size = objects.length;
	
			this.selectedPosition = selectedPosition;
			
		}

		@Override
		public int getCount() 
		{

			return this.size;

		}

		@Override
		public String getItem(int position) 
		{
			
			return super.getItem(position % this.size);
			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			
			// Two view types keep recycled rows from mixing styles. A row styled as selected is
			// reused only for the selected position, so unselected rows never need their color
			// reset.
			View result = super.getView(position, convertView, parent);
			TextView tv = (TextView)result.findViewById(android.R.id.text1);
			if (getItemViewType(position) == 1) {
				tv.setTextColor(Color.WHITE);
				tv.setBackgroundResource(R.drawable.topicsbar_button_tapped);
			}
			return result;
			
		}

		@Override
		public boolean areAllItemsEnabled() 
		{
			
			return true;
		}

		@Override
		public int getItemViewType(int position) {
			// For example, with 5 topics and selection 2, positions 2 and 7 both give type 1.
			return ((position % this.size) == selectedPosition) ? 1 : 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

	}

	@Override
	public int viewType() 
	{
		
		return TopicSelectorCell.TOPIC_SELECTOR_CELL_VIEW_TYPE;

	}

	@Override
	public void InvokeItemPressed(IListItemContext context) 
	{
		
		//do nothing

	}

	@Override
	public void InvokeItemLongPressed(IListItemContext listViewContext) {
		
	}
	
	@Override
	public boolean isEnabled() 
	{
		
		return false;

	}
	
	/**
	 * Reuses convertView when given one, but always installs a new adapter and selection, since
	 * the delegate's topics or index may have changed.
	 */
	@Override
	public View setDataView(View convertView, ViewGroup parent) 
	{

		if (convertView == null)
		{

			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.topic_selector, parent, false);

		}

		Gallery children = (Gallery)convertView.findViewById(R.id.topic_selector_children);

		String[] concreteTopics = this.delegate.getTopics();
		
		int realSelectedPosition = this.delegate.getSelectedIndex();
		int selectedPosition = realSelectedPosition;
		ArrayAdapter<String> topics = new AndroidIsLameInfinity(parent.getContext(),
				R.layout.topic_in_topic_selector, 
				android.R.id.text1, 
				concreteTopics, 
				realSelectedPosition);
		children.setAdapter(topics);
		children.setSelection(selectedPosition);
		children.setOnItemClickListener(this.listener);
		
		return convertView;

	}
	
	/**
	 * The delegate receives the displayed text rather than an index, so it must match topics by
	 * name.
	 */
	private void handleClick(View v)
	{
		
		TextView textView = (TextView)v.findViewById(android.R.id.text1);
		String topic = textView.getText().toString();
		this.delegate.topicSelected(topic);
		
	}
	
	/**
	 * Set by a field initializer during construction, so it exists before setDataView uses it.
	 */
	private MyListener listener = new MyListener();
	
	

}
