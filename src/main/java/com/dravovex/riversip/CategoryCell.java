/*
 * Non-interactive section header row. It shows a title, ignores presses and long presses, reports
 * itself disabled and uses view type 11.
 */
package com.dravovex.riversip;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CategoryCell implements IDisplayedItem {

    public CategoryCell(String header) {
        this.header = header;
    }

    @Override
    public final void InvokeItemPressed(IListItemContext listItemContext) {
        //no operation - just to implement interface
    }

    @Override
    public final void InvokeItemLongPressed(IListItemContext listItemContext) {
        //no operation - just to implement interface
    }

    @Override
    public View setDataView(View v, ViewGroup parent) {

        // Reuses a recycled view when given one. That view must contain category_title, or
        // findViewById returns null and setText throws.
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            v = inflater.inflate(R.layout.preference_category, parent, false);
        }

        TextView tvText = (TextView) v.findViewById(R.id.category_title);
        tvText.setText(header);

        return v;
    }

    /**
     * These final overrides stop subclasses from making the header pressable.
     */
    @Override
    public final boolean isEnabled() {
        return false;
    }

    @Override
    public final int viewType() {
        return 11;
    }

    private String header;
}
