/*
 * Shows one topic that a cluster is filed under as a list row, and opens a screen listing all such
 * topics for a cluster. pushFiledUnderIntoView builds one row per FiledUnder entry and hands them
 * to a NewsAdapter in a ListItemsActivity styled by FiledUnderStyler. Each row shows the topic
 * text, right-aligned for the Tapuz product. It can also show a splitter, a hot marker, and a
 * favorite star that reads and writes SharedData favorites. Pressing a row opens that topic's news
 * and adds the topic to the ad keywords.
 */
package com.dravovex.riversip;

import android.app.Activity;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dravovex.riversip.api.Cluster;
import com.dravovex.riversip.api.FiledUnder;
import com.dravovex.riversip.components.TextViewExtensionMethods;
import com.dravovex.riversip.extra.RiversipApplication;
import com.dravovex.riversip.extra.SharedData;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

class DisplayedFiledUnder implements IDisplayedItem {
    final boolean showSplitter;
    final boolean isHot;
    final String topic;
    private final int starrableVisibility;


    public DisplayedFiledUnder(String topictext, boolean showsplitter, boolean isHot, int starrableVisibility) {
        super();
        topic = topictext;
        showSplitter = showsplitter;
        this.isHot = isHot;
        this.starrableVisibility = starrableVisibility;
        // Both strategies are stateless shared singletons, chosen per row from the application's
        // product flag.
        if (RiversipApplication.isTapuz()) {
            productStrategy = TapuzProductStrategy.instance;
        } else {
            productStrategy = TechProductStrategy.instance;
        }
    }

    @Override
    public void InvokeItemPressed(IListItemContext list) {
        FlurryAgent.logEvent("Topic Drilled down from Filed Under or Topics screen",
                Collections.singletonMap("Topic", topic));
        NewsWrapperActivity.pushNewsActivity(list.getActivity(), topic);
        DisplayedAd.addKeyWord(topic);
    }

    @Override
    public void InvokeItemLongPressed(IListItemContext list) {
        // do nothing
    }

    @Override
    public View setDataView(View convertView, ViewGroup parent) {
        // Inflates only when no recycled view is given. Every field below is rebound on each call,
        // so a reused view shows this row's data.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.topiclist_item, parent, false);
        }

        TextView header = (TextView) convertView.findViewById(R.id.topicHeader);
        View splitter = convertView.findViewById(R.id.topicSplitter);
        View hotTopic = convertView.findViewById(R.id.hot_topic);
        View star = convertView.findViewById(R.id.topicFavorite);

        productStrategy.setText(header, topic);
        // INVISIBLE keeps the splitter's space, so rows keep the same height whether or not a
        // splitter shows.
        splitter.setVisibility(showSplitter ? View.VISIBLE : View.INVISIBLE);
        // Only VISIBLE binds the star, which must then be a CheckBox in the layout. Any other
        // value is applied to the star as is.
        if (starrableVisibility == View.VISIBLE) {
            CheckBox cb = (CheckBox) star;
            // Clears the old listener before setChecked, so restoring a recycled row's state does
            // not add or remove a favorite for the topic it showed before.
            cb.setOnCheckedChangeListener(null);
            cb.setChecked(SharedData.FavoriteTopicContains(topic));
            cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        SharedData.FavoriteTopicAdd(buttonView.getContext(), topic);
                    } else {
                        SharedData.FavoriteTopicRemove(buttonView.getContext(), topic);
                    }
                }
            });
            star.setVisibility(View.VISIBLE);
        } else {
            star.setVisibility(starrableVisibility);
        }

        // GONE, unlike the splitter, gives the hot marker no space when the topic is not hot.
        hotTopic.setVisibility(isHot ? View.VISIBLE : View.GONE);
        return convertView;
    }

    private interface MyProductStrategy {
        void setText(TextView header, String topic);
    }

    private static class TechProductStrategy implements MyProductStrategy {
        public static final TechProductStrategy instance = new TechProductStrategy();

        @Override
        public void setText(TextView header, String topic) {
            header.setText(topic);
        }
    }

    private static class TapuzProductStrategy implements MyProductStrategy {
        public static final TapuzProductStrategy instance = new TapuzProductStrategy();

        @Override
        public void setText(TextView header, String topic) {
            TextViewExtensionMethods.iWantToChangeAlignmentForHebrewTextOnTextView(header, Gravity.RIGHT);
            header.setText(topic);
        }
    }

    final MyProductStrategy productStrategy;

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public int viewType() {
        return DISPLAY_FILED_UNDER_VIEW_TYPE;
    }

    public static final int DISPLAY_FILED_UNDER_VIEW_TYPE = 3;


    public static void pushFiledUnderIntoView(Activity context, Cluster cluster) {
        ArrayList<IDisplayedItem> items = new ArrayList<IDisplayedItem>();
        int index = 0;
        // Index of the last entry, so every row but the last gets a splitter. With 3 entries max
        // is 2, and rows 0 and 1 get one. With none the loop never runs.
        int max = cluster.getFiledUnder().size() - 1;
        Set<String> nonStarrable = RiversipApplication.nonStarrableTopics();
        for (FiledUnder filedUnder : cluster.getFiledUnder()) {
            int starVisibility = View.GONE;
            // Topics in the non-starrable set get no star. Rows built here are never marked hot.
            if (!nonStarrable.contains(filedUnder._1)) {
                starVisibility = View.VISIBLE;
            }
            DisplayedFiledUnder addition = new DisplayedFiledUnder(filedUnder._1,
                    index < max, false, starVisibility);

            items.add(addition);
            index++;
        }
        NewsAdapter adapter = new NewsAdapter(items);

        ListItemsActivity.pushListItemsActivity(context, adapter, context.getString(R.string.related_topics), FiledUnderStyler.instance);
    }

    /**
     * Gives the topics list a translucent selection color, with no menu, no long press, and
     * nothing on resume.
     */
    private static class FiledUnderStyler implements ListItemsActivity.ListItemsActivityDelegate {
        public static final FiledUnderStyler instance = new FiledUnderStyler();

        @Override
        public void onCreate(ListItemsActivity listItemsActivity, Bundle savedInstanceState) {
            ListView listView = listItemsActivity.getListView();

            PaintDrawable pd = new PaintDrawable(listView.getResources().getColor(R.color.TopicListItemBackgroundSelectedTransparent));

            listView.setSelector(pd);
        }

        @Override
        public void onResume(ListItemsActivity listItemsActivity) {
            // do nothing
        }

        @Override
        public boolean onOptionsItemSelectedOverride(ListItemsActivity list, MenuItem item) {
            return false;
        }

        @Override
        public boolean onCreateOptionsMenu(ListItemsActivity list, Menu menu) {
            return false;
        }

        @Override
        public boolean longPressEnabled() {
            return false;
        }

    }
}
