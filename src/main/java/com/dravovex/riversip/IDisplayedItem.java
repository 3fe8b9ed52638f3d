/*
 * Contract for one list row: binding its view, handling presses, reporting enablement and type.
 */
package com.dravovex.riversip;

import android.view.View;
import android.view.ViewGroup;

interface IDisplayedItem {
	void InvokeItemPressed(IListItemContext list);
	void InvokeItemLongPressed(IListItemContext list);
	View setDataView(View convertView, ViewGroup parent);
	boolean isEnabled();
	int viewType();
}
