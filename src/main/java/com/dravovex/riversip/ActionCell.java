/*
 * List row that runs either a Runnable or a delegate when tapped, and shows a pressable background
 * only when one of them is set.
 */
package com.dravovex.riversip;

import android.widget.RelativeLayout;
import android.widget.TextView;

class ActionCell extends MessageView {
	public interface HowIMissDelegates {
		void InvokeItemPressed(IListItemContext listItemContext);
	}

	public ActionCell(String header, Runnable handler) {
		super(header);
		this.action = handler;
	}

	public ActionCell(String header, HowIMissDelegates action) {
		super(header);
		this.betterAction = action;
	}

	public ActionCell(String header, Styler styler, HowIMissDelegates action) {
		super(header, styler);
		this.betterAction = action;
	}
	
	@Override
	public void InvokeItemPressed(IListItemContext listItemContext)
	{
		// Each constructor sets just one handler, so only one branch fires for a given cell; if
		// both were set, the Runnable would run first.
		if (this.action != null) {
			this.action.run();
		} 
		
		if (this.betterAction != null) {
			this.betterAction.InvokeItemPressed(listItemContext);
		}
	}
	
	private Runnable action;
	private HowIMissDelegates betterAction;

	@Override
	protected void onSetDataView(TextView tv, RelativeLayout panel) {
		super.onSetDataView(tv, panel);

		// The selector background marks tappable rows; rows without a handler keep the parent
		// styling.
		if (isEnabled()) {
			tv.setBackgroundResource(R.drawable.selector_action_cell);
		}
	}

	@Override
	public boolean isEnabled() {
		return this.action != null || this.betterAction != null;
	}

}
