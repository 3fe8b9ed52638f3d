/*
 * A list row for a social network account that shows a title, an icon and a sign-in or sign-out
 * label driven by a SwitchCellAction; tapping the row flips the action's checked state.
 */
package com.dravovex.riversip;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class SocialNetworkCell extends SwitchCell {
    private String header;
    private SwitchCellAction action;
    private int drawableID;
    public SocialNetworkCell(String header, int drawableID, SwitchCellAction action) {
        super(header, null, action, false);
        // Kept here as well because SwitchCell's fields are private and this class binds its own
        // layout.
        this.header = header;
        this.action = action;
        this.drawableID = drawableID;
    }

    @Override
    public View setDataView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            //TODO: cache this
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.social_cell, parent, false);

        }
        TextView title = (TextView)convertView.findViewById(R.id.title);
        title.setText(header);
        TextView description = (TextView)convertView.findViewById(R.id.status);
        // A checked action reads as signed in, so the label offers sign-out; a null action shows
        // sign-in.
        String status = action != null && action.isChecked() ? parent.getContext().getString(R.string.signout) : parent.getContext().getString(R.string.signin);
        description.setText(status);

        ImageView thumbnail = (ImageView)convertView.findViewById(R.id.thumbnail);
        thumbnail.setImageResource(drawableID);
        return convertView;
    }

    @Override
    public void InvokeItemPressed(IListItemContext list) {
        if (action != null) {
            action.onCheckedChanged(!action.isChecked());
        }
    }
    @Override
    public int viewType() {
        // A reused convertView is assumed to come from social_cell, so this value differs from
        // SwitchCell's 12.
        return 13;
    }

    public boolean isEnabled() {
        return true;
    }
}
