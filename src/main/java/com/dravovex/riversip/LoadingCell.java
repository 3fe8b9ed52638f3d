/*
 * Disabled row that inflates the loading_cell layout. A press forwarded to it, as
 * ListItemsActivity does for the last row, goes to the optional delegate, and nothing happens
 * without one.
 */
package com.dravovex.riversip;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravovex.riversip.components.TextViewExtensionMethods;
import com.dravovex.riversip.extra.RiversipApplication;

public class LoadingCell implements IDisplayedItem {
	private ActionCell.HowIMissDelegates delegate;
	public LoadingCell() {;}
	
	public LoadingCell(ActionCell.HowIMissDelegates action) {
		delegate = action;
	}

	@Override
	public void InvokeItemPressed(IListItemContext list) {
		if (delegate != null) {
			delegate.InvokeItemPressed(list);
		}
	}

	@Override
	public void InvokeItemLongPressed(IListItemContext list) {
	}
	
	@Override
	public View setDataView(View convertView, ViewGroup parent) {
		if (convertView == null) {
		    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		    convertView = inflater.inflate(R.layout.loading_cell, parent,false);
		    // Bidi conversion is applied only on fresh inflation, when
		    // RiversipApplication.isTapuz() and userAppliedBidi both hold; recycled views keep
		    // what they already had.
		    if (RiversipApplication.isTapuz()) {
		    	if(TextViewExtensionMethods.userAppliedBidi){
		    		TextView textView = (TextView)convertView.findViewById(R.id.textView);
		    		TextViewExtensionMethods.logicalToVisualIfYouNeed(textView);
		    	}
		    }
		}
		return convertView;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public int viewType() {
		return 15;
	}
}
