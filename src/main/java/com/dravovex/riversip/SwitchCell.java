/*
 * A list row with a title, a description, an optional divider and a checkbox whose state is read
 * from and written to a SwitchCellAction. setDataView inflates switch_cell only when no view is
 * passed in for reuse, then rebinds the text, the divider and the checkbox listener on every call.
 * When RiversipApplication.isTapuz() is true, the text views also go through
 * TextViewExtensionMethods for right alignment.
 */
package com.dravovex.riversip;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dravovex.riversip.components.TextViewExtensionMethods;
import com.dravovex.riversip.extra.RiversipApplication;

public class SwitchCell implements IDisplayedItem  {
    private String header;
    private String description;
    private SwitchCellAction action;
    private final boolean addSeparator;

    public SwitchCell(String header, String description, SwitchCellAction action, boolean addSeparator) {
        this.header = header;
        this.description = description;
        this.action = action;
        this.addSeparator = addSeparator;
    }

    @Override
    public void InvokeItemPressed(IListItemContext list) {

    }

    @Override
    public void InvokeItemLongPressed(IListItemContext list) {

    }

    @Override
    public View setDataView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            //TODO: cache this
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.switch_cell, parent, false);
            // The bold font is set once on inflate, since it stays on the view when that view is
            // reused.
            if (RiversipApplication.isTapuz()){
                TextView title = (TextView) convertView.findViewById(R.id.title);
                TextViewExtensionMethods.applyBoldPackageFont(title);
            }
        }
        View divider = convertView.findViewById(R.id.divider);
        // INVISIBLE rather than GONE keeps the space the divider takes.
        divider.setVisibility(addSeparator ? View.VISIBLE : View.INVISIBLE);
        TextView title = (TextView)convertView.findViewById(R.id.title);
        title.setText(header);
        TextView description = (TextView)convertView.findViewById(R.id.description);
        description.setText(this.description);

        CheckBox cb = (CheckBox)convertView.findViewById(R.id.switch_cell_checkbox);
        // reset prev state..
        cb.setOnCheckedChangeListener(null);
        // The listener is cleared first so that setChecked on a recycled box does not fire the
        // previous row's action with this row's value.
        if (action != null) {
            cb.setChecked(action.isChecked());
        }

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
             if (action!=null) {
                 action.onCheckedChanged(isChecked);
             }
            }
        });

        //tapuz strategy: right alignment and visual ordering for the text views
        applySimpleTapuzProductStrategy(convertView, R.id.title, R.id.description);

        return convertView;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public int viewType() {
        return 12;
    }

    /**
     * Each id must name a TextView inside convertView; nothing happens unless isTapuz() is true.
     * Runs on every bind, after the text is set.
     */
    static void applySimpleTapuzProductStrategy(View convertView, int ... ids) {
        if (RiversipApplication.isTapuz()){
                for (int id : ids) {
                    TextView textView = (TextView)convertView.findViewById(id);
                    TextViewExtensionMethods.iWantToChangeAlignmentForHebrewTextOnTextView(textView, Gravity.RIGHT);
                    TextViewExtensionMethods.logicalToVisualIfYouNeed(textView);
                }
        }
    }

    /**
     * isChecked supplies the state to show; onCheckedChanged receives each change the user makes.
     */
    public interface SwitchCellAction {
        void onCheckedChanged(boolean newValue);
        boolean isChecked();

    }
}
