/*
 * Shows a topic name as a list row with an optional favourite checkbox and a drill-down arrow, and
 * forwards taps to a callback. canBeStarred controls the checkbox, which reads and writes the
 * favourite topics kept in SharedData. canBeDrilled controls the arrow, whether the row is
 * enabled, and whether a tap or long press reaches the callback.
 */
package com.dravovex.riversip;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dravovex.riversip.extra.SharedData;
import com.solnedex.helpers.Helpers;

class DisplayedTopic implements IDisplayedItem {
    public static final int DISPLAYED_TOPIC_VIEW_TYPE = 2;
    private boolean canBeDrilled;
    private boolean canBeStarred;
    private DisplayedTopicCallback callback;
    private String title;

    /**
     * Receives the tapped topic's title; it is called only for drillable topics.
     */
    interface DisplayedTopicCallback {
        void topicTapped(String title);
    }

    public DisplayedTopic(String title, boolean canBeDrilled, boolean canBeStarred, DisplayedTopicCallback callback) {
        this.title = title;
        this.canBeDrilled = canBeDrilled;
        this.canBeStarred = canBeStarred;
        this.callback = callback;
    }

    public String toString() {
        return this.title;
    }

    public View setDataView(View convertView, final ViewGroup parent) {
        boolean viewWasReused = true;
        if (convertView == null) {
            viewWasReused = false;
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.newslist_item_topic, parent, false);
        }
        View logoView = convertView.findViewById(R.id.drill_down_arrow);
        TextView topicTitle = (TextView) convertView.findViewById(R.id.topicName);
        Helpers.setTextOnClusterPart(topicTitle, this.title, false);
        CheckBox fav = (CheckBox) convertView.findViewById(R.id.topicFavorite);
        // Turns off Android's saving and restoring of this checkbox's state by view id, which
        // every row shares; the checked state comes only from SharedData below.
        fav.setSaveEnabled(false);
        // On a recycled row the old listener still refers to the previous topic; removing it
        // before setChecked keeps this bind from adding or removing that other topic's favourite.
        if (viewWasReused) {
            fav.setOnCheckedChangeListener(null);
        }
        if (this.canBeStarred) {
            fav.setVisibility(View.VISIBLE);
            fav.setChecked(SharedData.FavoriteTopicContains(this.title));
            fav.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton btn, boolean checked) {
                    if (checked) {
                        SharedData.FavoriteTopicAdd(parent.getContext(), DisplayedTopic.this.title);
                    } else {
                        SharedData.FavoriteTopicRemove(parent.getContext(), DisplayedTopic.this.title);
                    }
                }
            });
        } else {
            // INVISIBLE keeps the checkbox's space in the layout, unlike the arrow below, which is
            // removed with GONE.
            fav.setVisibility(View.INVISIBLE);
        }
        logoView.setVisibility(this.canBeDrilled ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * Does nothing for non-drillable topics or when there is no callback; otherwise the title goes
     * to the callback and is also added as a keyword through DisplayedAd.
     */
    public void InvokeItemPressed(IListItemContext listContext) {
        if (this.canBeDrilled && this.callback != null) {
            this.callback.topicTapped(this.title);
            DisplayedAd.addKeyWord(this.title);
        }
    }

    public void InvokeItemLongPressed(IListItemContext listContext) {
        InvokeItemPressed(listContext);
    }

    public boolean isEnabled() {
        return this.canBeDrilled;
    }

    public int viewType() {
        return DISPLAYED_TOPIC_VIEW_TYPE;
    }

    /**
     * Checks the view type before casting, so any item can be passed in.
     */
    public static boolean isTappable(IDisplayedItem item) {
        return item.viewType() == DISPLAYED_TOPIC_VIEW_TYPE && ((DisplayedTopic) item).canBeDrilled;
    }

    public static View getTopicBar(View cell) {
        return cell.findViewById(R.id.topic_bar);
    }
}
