/*
 * Adds a badge image to the two-line action row. On every bind it asks the supplied predicate,
 * passing this cell, whether the badge should be visible. It inflates its own layout and returns
 * its own view type, because that layout holds the extra badge view.
 */
package com.dravovex.riversip;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravovex.Predicate;
import com.dravovex.riversip.components.TextViewExtensionMethods;
import com.dravovex.riversip.extra.RiversipApplication;

public class TwoLineActionCellWithBadge extends TwoLineActionCell {
	public TwoLineActionCellWithBadge(String mainText, String secondText,
			ActionCell.HowIMissDelegates action, Predicate<TwoLineActionCellWithBadge> badgeEnabled) {
		super(mainText, secondText, action);
		this.badgeEnabled = badgeEnabled;
	}

	@Override
	public int viewType() {
		return 19;
	}
	
	
	@Override
	@SuppressLint("NewApi")
	public View setDataView(View convertView, final ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.two_line_list_item_with_badge,
					parent, false);
			// As in the parent, the bold font goes on only when the view is first inflated.
			if (RiversipApplication.isTapuz()) {
			TextView d = (TextView)convertView.findViewById(android.R.id.text1);
			TextViewExtensionMethods.applyBoldPackageFont(d);
			}
		}

		TextView t = (TextView)convertView.findViewById(android.R.id.text1);
		TextView d = (TextView)convertView.findViewById(android.R.id.text2);
		ImageView badge = (ImageView)convertView.findViewById(R.id.badge);

		t.setText(mainText);
		d.setText(secondText);
		
		// The predicate runs on each bind, not in the constructor, so a change in badge state
		// shows once the row is rebound. A null predicate would throw here.
		boolean enabled = this.badgeEnabled.accept(this);
		// GONE rather than INVISIBLE, so a hidden badge takes no room in the row's layout.
		badge.setVisibility(!enabled ? View.GONE :  View.VISIBLE);
				
		SwitchCell.applySimpleTapuzProductStrategy(convertView, android.R.id.text1, android.R.id.text2);
		
		return convertView;
	}	

	private Predicate<TwoLineActionCellWithBadge> badgeEnabled;
}
