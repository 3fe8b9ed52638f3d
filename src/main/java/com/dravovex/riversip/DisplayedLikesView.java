/*
 * Shows a row of quotes (likes) and forwards a click on any single quote to the onPressed action,
 * while presses on the row itself do nothing.
 */
package com.dravovex.riversip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dravovex.Action;
import com.dravovex.ViewUtils;
import com.dravovex.riversip.api.URLQuote;

import java.util.List;

public class DisplayedLikesView implements IDisplayedItem {

    private final List<URLQuote> likes;
    private final Action<View> onPressed;

    public DisplayedLikesView(List<URLQuote> likes, Action<View> onPressed) {
        this.likes = likes;
        this.onPressed = onPressed;
    }

    @Override
    public void InvokeItemPressed(IListItemContext list) {
        // do nothing.
    }

    @Override
    public void InvokeItemLongPressed(IListItemContext list) {
    }

    @Override
    public View setDataView(View convertView, ViewGroup parent) {
        // Quotes and their clicks are bound on every call, as a recycled view may show another
        // likes row.
        if (convertView == null) {
            Context ctx = parent.getContext();
            LayoutInflater layoutInflater = LayoutInflater.from(ctx);

            convertView = layoutInflater.inflate(R.layout.likes_view, parent, false);
        }
        LinearLayout quotes = (LinearLayout) convertView.findViewById(R.id.quotes_view);
        DisplayedSearchResults.populateQuotes(quotes, likes);

        if (onPressed != null) {
            // forward clicks on each quote to the onPressed action
            ViewUtils.foreachDirectChild(quotes, new Action<View>() {
                @Override
                public void act(View view) {
                    view.setOnClickListener(clickListener);
                }
            });
        }
        return convertView;
    }

    /**
     * One listener serves every quote. It is attached only when onPressed is non-null, so act is
     * never called on a null action.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onPressed.act(view);
        }
    };

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public int viewType() {
        // Fixed view type 22 keeps likes rows from being recycled as any other row type shown
        // here.
        return 22;
    }
}
