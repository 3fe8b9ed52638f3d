/*
 * List adapter that keeps its own pool of item views and returns the same View objects across
 * updateItems calls. recycleBin holds every view created so far, and curViews maps each list
 * position to the pool entry it uses. updateItems reassigns pooled views to the new items by view
 * type and marks them dirty, so getView rebinds each one once; positions with no match get a new
 * view. A display-properties notification empties the pool, so every row is rebuilt.
 */
package com.dravovex.riversip;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A NewsAdapter with a recycle bin that remembers views across 'updateItems' calls.
 * The cache is cleared when display properties change.
 */
class SelfRecyclingAdapter extends NewsAdapter implements INotificationListener {

    /**
     * isUsed means the entry is assigned to a position in the current items; isDirty means its
     * view must be rebound before it is shown.
     */
    private static class CrippledRecycleBinEntry {
        private final int viewType;
        private final View view;

        public boolean isUsed;
        public boolean isDirty;

        public CrippledRecycleBinEntry(int viewType, View view) {
            this.viewType = viewType;
            this.view = view;
        }
    }

    private ArrayList<CrippledRecycleBinEntry> recycleBin;
    /**
     * Indexed by list position; a null slot means getView must create a new view for that
     * position.
     */
    private CrippledRecycleBinEntry curViews[];

    public SelfRecyclingAdapter(ArrayList<IDisplayedItem> displayedItems) {
        super(displayedItems);

        recycleBin = new ArrayList<CrippledRecycleBinEntry>(90);
        curViews = new CrippledRecycleBinEntry[90];

        AppNotifications.registerDisplayPropertiesChanged(this);
    }

    public SelfRecyclingAdapter(ArrayList<IDisplayedItem> displayedItems, boolean invokeLastCellOnceOnScroll) {
        super(displayedItems, invokeLastCellOnceOnScroll);

        recycleBin = new ArrayList<CrippledRecycleBinEntry>(90);
        curViews = new CrippledRecycleBinEntry[90];

        AppNotifications.registerDisplayPropertiesChanged(this);
    }

    @Override
    public void updateItems(ArrayList<IDisplayedItem> items) {
        // Runs before the base class takes the new items, so positions are remapped to pooled
        // views for the list about to be shown.
        recycleAll(items);

        super.updateItems(items);
    }

    private void recycleAll(ArrayList<IDisplayedItem> displayedItems) {
        for (CrippledRecycleBinEntry bin : recycleBin) {
            bin.isUsed = false;
            bin.isDirty = false; // Reset any dirty status
        }

        int itemsCount = displayedItems.size();
        // A larger array from growBufferCore starts empty, so only the reuse path needs clearing.
        // For example, 100 items with 90 slots gives a new array of 180.
        if (itemsCount < curViews.length) {
            Arrays.fill(curViews, null);
        } else {
            growBufferCore(itemsCount);
        }

        int prevViewsCount = recycleBin.size();
        if (prevViewsCount > 0) {
            // Try to match all required views available in cache
            for (int i = 0; i < itemsCount; i++) {
                final int curViewType = displayedItems.get(i).viewType();

                for (CrippledRecycleBinEntry bin : recycleBin) {
                    if (!bin.isUsed && bin.viewType == curViewType) {
                        bin.isUsed = true;
                        bin.isDirty = true;

                        curViews[i] = bin;
                        break;
                    }
                }
            }
        }
    }

    private void growBufferCore(int itemsCount) {
        // Doubling keeps growth rare; a request larger than twice the current size is met exactly.
        int newSize = Math.max(itemsCount, curViews.length * 2);
        curViews = new CrippledRecycleBinEntry[newSize];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Grows while keeping existing mappings; position 200 with 180 slots yields max(201, 360)
        // = 360 slots.
        if (position >= curViews.length) {
            CrippledRecycleBinEntry[] oldViews = curViews;
            growBufferCore(position + 1);
            System.arraycopy(oldViews, 0, curViews, 0, oldViews.length);
        }

        CrippledRecycleBinEntry bin = curViews[position];
        View result;
        if (bin == null) {
            // With no pooled view here, the base adapter builds one, which joins the pool already
            // marked in use.
            result = super.getView(position, null, parent);

            final int curViewType = super.getItemViewType(position);
            bin = new CrippledRecycleBinEntry(curViewType, result);
            bin.isUsed = true;

            recycleBin.add(bin);
            curViews[position] = bin;
        } else {
            result = bin.view;

            // A pooled view is rebound once after being assigned or invalidated, and is returned
            // unchanged otherwise.
            if (bin.isDirty) {
                super.getView(position, result, parent);
                bin.isDirty = false;
            }
        }

        return result;
    }

    /**
     * Gets the item view assuming it was created already for the specified position
     * @return The View at the specified position or null if 'getView' was never called at that position
     */
    public View justGetView(int position) {
        CrippledRecycleBinEntry bin = curViews[position];
        return (bin != null) ? bin.view : null;
    }

    @Override
    public int getItemViewType(int position) {
        // -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, so ListView leaves recycling to this adapter;
        // the real type is read from super where needed.
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Invalidate views of the given type
     */
    public void invalidateViews(int viewType) {
        // Matching views are rebound on their next getView, once the list redraws.
        for (CrippledRecycleBinEntry bin : curViews) {
            if (bin != null && bin.viewType == viewType) {
                bin.isDirty = true;
            }
        }

        super.notifyDataSetChanged();
    }

    public void invalidateViews(int ... viewType) {
        for (CrippledRecycleBinEntry bin : curViews) {
            if (bin != null) {
                int binViewType = bin.viewType;

                for (int i = 0; i < viewType.length; i++) {
                    if (viewType[i] == binViewType) {
                        bin.isDirty = true;
                        break;
                    }
                }
            }
        }

        super.notifyDataSetChanged();
    }

    /**
     * Unmaps matching views from their positions so getView builds new ones there.
     */
    public void purgeViewsFromCache(int viewType) {
        for (int i = 0; i < curViews.length; i++) {
            CrippledRecycleBinEntry bin = curViews[i];
            if (bin != null && bin.viewType == viewType) {
                curViews[i] = null;
            }
        }

        super.notifyDataSetChanged();
    }

    // INotificationListener implementation
    @Override
    public void onNotificationArrived(Object sender, Object payload) {
        // Drops every pooled view, so all rows are rebuilt with the new display properties.
        recycleBin.clear();
        Arrays.fill(curViews, null);

        super.notifyDataSetChanged();
    }
}
