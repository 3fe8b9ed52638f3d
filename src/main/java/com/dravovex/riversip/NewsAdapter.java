/*
 * Feeds a list view from a list of IDisplayedItem, letting each item supply its own view type, row
 * view and enabled state. updateItems swaps in a new list and tells the view to redraw.
 */
package com.dravovex.riversip;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

class NewsAdapter extends BaseAdapter {
    
    private ArrayList<IDisplayedItem> m_DisplayedItems;
    public final boolean invokeLastCellOnceOnScroll;
    
    public NewsAdapter(ArrayList<IDisplayedItem> items) {
        this(items, false);
    }
    
    public NewsAdapter(ArrayList<IDisplayedItem> items, boolean invokeLastCellOnceOnScroll) {
        m_DisplayedItems = items;
        this.invokeLastCellOnceOnScroll = invokeLastCellOnceOnScroll;
    }

    @Override
    public int getCount() {
        return m_DisplayedItems.size();
    }

    @Override
    public Object getItem(int position) {
        return m_DisplayedItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they do not follow an item after updateItems changes the
        // list.
        return position;
    }
    
    @Override
    public int getViewTypeCount() {
        // Every viewType() returned by the items must lie from 0 to 22, since Android sizes its
        // view recycling from this count.
        return 23;
    }
    
    @Override
    public int getItemViewType(int position){
        return m_DisplayedItems.get(position).viewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IDisplayedItem item = m_DisplayedItems.get(position);
        return item.setDataView(convertView, parent);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled row by row.
        return false;
    }
    
    @Override
    public boolean isEnabled(int position) {
        return m_DisplayedItems.get(position).isEnabled();
    }

    public IDisplayedItem getDisplayedItem(int selectedItemPosition) {
        return m_DisplayedItems.get(selectedItemPosition);
    }
    
    public void updateItems(ArrayList<IDisplayedItem> items)
    {
    	// The given list is kept by reference, so later changes the caller makes to it show up in
    	// the adapter.
    	m_DisplayedItems = items;
    	notifyDataSetChanged();
    }
}
