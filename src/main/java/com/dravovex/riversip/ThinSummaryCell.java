/*
 * A footer row holding back, mark-all-as-read and load buttons that forward their clicks to the
 * owning NewsListFragment3 as trytoBackstackTab, markAllAsRead and refresh.
 */
package com.dravovex.riversip;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class ThinSummaryCell implements IDisplayedItem {
    private NewsListFragment3 owner;
    public ThinSummaryCell(NewsListFragment3 owner) {
        this.owner = owner;
    }

    @Override
    public void InvokeItemPressed(IListItemContext list) {

    }

    @Override
    public void InvokeItemLongPressed(IListItemContext list) {

    }

    @Override
    public View setDataView(View convertView, ViewGroup parent) {
        if (convertView==null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.thin_topic_bottom, parent, false);
        }

        Button back = (Button)convertView.findViewById(R.id.back);
        Button markAllAsRead = (Button)convertView.findViewById(R.id.mark_all_as_read);
        Button loadMore = (Button)convertView.findViewById(R.id.load_from_server);

        // Listeners are set on every bind, replacing any that a reused view still holds from an
        // earlier owner.
        markAllAsRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                owner.markAllAsRead();
            }
        });


        loadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                owner.refresh();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                owner.trytoBackstackTab();
            }
        });
        return convertView;
    }

    @Override
    public boolean isEnabled() {
        // Reports the row itself as not selectable; its buttons handle their own clicks.
        return false;
    }

    @Override
    public int viewType() {
        // A reused view must come from thin_topic_bottom, since setDataView inflates only when
        // convertView is null.
        return 14;
    }
}
