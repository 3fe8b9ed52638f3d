/*
 * A CategoryCell whose title is right-aligned after the parent binds it; the parent's view must
 * contain R.id.category_title, and the alignment is reapplied on every bind, reused views
 * included.
 */
package com.dravovex.riversip;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravovex.riversip.components.TextViewExtensionMethods;

public class TapuzCategoryCell extends CategoryCell {
    public TapuzCategoryCell(String header) {
        super(header);
    }

    @Override
    public View setDataView(View convertView, ViewGroup parent) {
       View view = super.setDataView(convertView, parent);
       TextView title = (TextView)view.findViewById(R.id.category_title);

        TextViewExtensionMethods.iWantToChangeAlignmentForHebrewTextOnTextView(title, Gravity.RIGHT);

        return view;
    }


}
