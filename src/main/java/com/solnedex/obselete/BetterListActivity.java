/*
 * Declares a ListActivity subclass that keeps two lists of items. Each item builds its own row
 * view and handles taps, long presses and context-menu choices.
 */
package com.solnedex.obselete;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class BetterListActivity extends ListActivity {
	
	protected ArrayList<IDisplayedItem> m_DisplayedItems, m_HiddenItems;
	
	/**
	 * Only this class and its nested types can implement this private interface; the press
	 * handlers each return an Intent.
	 */
	private interface IDisplayedItem {
			
		public View setDataView(View convertView, ViewGroup viewGroup);
		public Intent InvokeItemPressed(Context applicationContext);
		public void InvokeItemLongPressed(MenuInflater menuInflater, ContextMenu menu);
		public Intent InvokeContextItemSelected(Context applicationContext, MenuItem item);
	}

}
