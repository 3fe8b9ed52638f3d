/*
 * A horizontal bar of three checkable text views, inflated from a layout, lets the user pick the
 * Latest, Day or Week perspective. Each view is tagged with its perspective and stored in a map,
 * so both code and clicks can find the view to check. setCurrentPerspective changes the checked
 * view without notifying anyone. A click also logs an analytics event and then calls the listener.
 * Exactly one view should stay checked, because the click handler toggles the old and new views
 * instead of resetting all of them.
 */
package com.dravovex.riversip.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.dravovex.riversip.R;
import com.dravovex.riversip.api.RiversipClient.Perspective;
import com.dravovex.riversip.extra.RiversipApplication;
import com.flurry.android.FlurryAgent;

import java.util.Collections;
import java.util.HashMap;

public class PerspectivesBar extends LinearLayout {

	public interface  OnCheckedChangedListener {
		public void onCheckedChanged(Perspective newPerspective);
	}

	/**
	 * Stays null until setCheckedChangedListener is called; clicks still switch the checked view
	 * without a listener.
	 */
	private OnCheckedChangedListener checkedChangedListener = null;
	private Perspective currentPerspective;
	private HashMap<Perspective, CheckedTextView> perspectiveToView;

	public PerspectivesBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeComponent(context);
	}

	public PerspectivesBar(Context context) {
		super(context);
		initializeComponent(context);
	}
	
	/**
	 * The listener is stored first, but the initial perspective goes through
	 * setCurrentPerspective, so the listener is not called for it.
	 */
	public void setCheckedChangedListener(OnCheckedChangedListener checkedChangedListener, Perspective initialPerspective) {
		this.checkedChangedListener = checkedChangedListener;
		setCurrentPerspective(initialPerspective);
	}
	
	public Perspective getCurrentPerspective() {
		return currentPerspective;
	}
	
	/**
	 * Unchecks every view, then checks the one mapped to the perspective; a perspective with no
	 * view leaves all of them unchecked. Setting the current value again does nothing, and the
	 * listener is never notified from here.
	 */
	public void setCurrentPerspective(Perspective perspective) {
		if (currentPerspective != perspective) {
			currentPerspective = perspective;
			
			for (CheckedTextView view : perspectiveToView.values()) {
				view.setChecked(false);
			}
			
			CheckedTextView init = perspectiveToView.get(currentPerspective);
			if (init != null) {
				init.setChecked(true);
			}
		}
	}
	
	/**
	 * Wires one child view with the click handler, the tag and the map entry; the click handler
	 * reads the tag back as the new perspective.
	 */
	private CheckedTextView findAndSetSubPerspective(int id, Perspective persepctive) {
		CheckedTextView v = (CheckedTextView) findViewById(id);
		v.setOnClickListener(mUserCheckedListener);
		v.setTag(persepctive);

		perspectiveToView.put(persepctive, v);
		if (RiversipApplication.isTapuz()) {
			TextViewExtensionMethods.applyBoldPackageFont(v);
		}
		return v;
	}

	private void initializeComponent(Context context) {
		checkedChangedListener = null;
		perspectiveToView = new HashMap<Perspective, CheckedTextView>();

		LayoutInflater.from(context).inflate(R.layout.perspectivesbar, this, true);

		findAndSetSubPerspective(R.id.perspective_latest, Perspective.Latest);
		findAndSetSubPerspective(R.id.perspective_day, Perspective.Day);
		findAndSetSubPerspective(R.id.perspective_week, Perspective.Week);
	}

	/**
	 * Switches the checked perspective to the clicked one and notifies the listener.
	 */
	private OnClickListener mUserCheckedListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A click on the view that is already checked changes nothing, so no event is logged
			// and the listener is not called.
			if (!currentPerspective.equals(v.getTag())) {
				perspectiveToView.get(currentPerspective).toggle();
				currentPerspective = (Perspective) v.getTag();
				CheckedTextView temp = perspectiveToView.get(currentPerspective);
				temp.toggle();
				
				// The event carries the new perspective's length in hours, boxed as a Long.
				FlurryAgent.logEvent("Perspective changed", Collections.singletonMap("Time Perspective", Long.valueOf(currentPerspective.hours())));
				if (checkedChangedListener != null) {
					checkedChangedListener.onCheckedChanged(currentPerspective);
				}
			}
		}
	};
}
