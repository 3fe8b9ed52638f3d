/*
 * A list row with a main line and a secondary line that hands taps to an optional action.
 * setDataView inflates the layout only when no recycled view is given, then refills both texts on
 * every call. A null action makes the row disabled, and taps on it do nothing.
 */
package com.dravovex.riversip;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravovex.riversip.components.TextViewExtensionMethods;
import com.dravovex.riversip.extra.RiversipApplication;

public class TwoLineActionCell implements IDisplayedItem {
	ActionCell.HowIMissDelegates action;
	protected final String mainText;
	protected final String secondText;

	public TwoLineActionCell(String mainText, String secondText,
			ActionCell.HowIMissDelegates action)
	{
		super();

		this.mainText = mainText;
		this.secondText = secondText;
		this.action = action;
	}
	
	@Override
	public int viewType() {
		// The row type tells recycled views apart: views of this type carry the text1/text2
		// layout. The badge subclass returns its own number because its layout differs.
		return 10;
	}

	@Override
	public void InvokeItemPressed(IListItemContext list) {
		// With no action a press is ignored, which matches isEnabled returning false.
		if (this.action != null)
			this.action.InvokeItemPressed(list);
	}

	@Override
	public void InvokeItemLongPressed(IListItemContext list) {
	}

	@Override
	public View setDataView(View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.two_line_list_item,
					parent, false);
			// The bold font is set only at inflation, so a recycled view keeps it and it is not
			// reapplied on each bind.
			if (RiversipApplication.isTapuz()) {
			TextView d = (TextView)convertView.findViewById(android.R.id.text1);
			TextViewExtensionMethods.applyBoldPackageFont(d);
			}
			
		}

		TextView t = (TextView)convertView.findViewById(android.R.id.text1);
		TextView d = (TextView)convertView.findViewById(android.R.id.text2);

		t.setText(mainText);
		d.setText(secondText);
		SwitchCell.applySimpleTapuzProductStrategy(convertView, android.R.id.text1, android.R.id.text2);
		
		return convertView;
	}

	@Override
	public boolean isEnabled() {
		return this.action != null;
	}

}
