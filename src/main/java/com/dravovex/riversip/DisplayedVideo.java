/*
 * Shows a video as a list row with a background image, a title and a details line, and opens or
 * shares the video on tap or long press. A tap starts an ACTION_VIEW intent for the video's uri,
 * marks the item read, and reports the open only when the mark call returns true. A long press
 * opens the share dialog with the uri, title and source.
 */
package com.dravovex.riversip;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravovex.riversip.api.RelatedItem;
import com.dravovex.riversip.extra.SharedData;
import com.flurry.android.FlurryAgent;
import com.solnedex.components.LoaderImageView;

import java.util.Calendar;
import java.util.TimeZone;

class DisplayedVideo implements IDisplayedItem {
    private final RelatedItem article;

    public DisplayedVideo(RelatedItem article) {
        this.article = article;
    }

    public void InvokeItemPressed(IListItemContext listContext) {
        FlurryAgent.logEvent("Video item opened");
        Activity activity = listContext.getActivity();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(this.article.uri));
        ContextExtensionMethods.startActivity(activity, i);
        // The report is sent only when markArticleAsRead returns true.
        boolean isNew = SharedData.markArticleAsRead(this.article.itemID);
        if (isNew) {
            ViewArticleActivity.reportItemOpened(activity, this.article);
        }
    }

    public void InvokeItemLongPressed(IListItemContext listContext) {
        new ShareItemLogic(listContext.getActivity(), this.article.uri, this.article.title, this.article.associatedSource).showDialog();
    }

    public View setDataView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item, parent, false);
        }
        LoaderImageView background = (LoaderImageView) convertView.findViewById(R.id.video_background);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView details = (TextView) convertView.findViewById(R.id.details);
        title.setText(this.article.title);
        // Builds the details line from the elapsed time from
        // DisplayedSearchResults.calculateTimeFrame, the source, and the duration, with the parts
        // split by bold pipes in markup that Html.fromHtml renders.
        Object[] formatArgs = new Object[3];
        formatArgs[0] = DisplayedSearchResults.calculateTimeFrame(this.article.publicationDate, parent.getContext());
        formatArgs[1] = this.article.associatedSource;
        // The duration is turned into a UTC time so the %tM:%tS date conversion prints it as
        // minutes:seconds, whatever the device's zone. Anything past an hour wraps around.
        Calendar duration = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        duration.setTimeInMillis(this.article.durationSeconds * 1000L);
        formatArgs[2] = duration;
        // %3$ reuses the third argument for both fields; a duration of 125 seconds prints 02:05.
        details.setText(Html.fromHtml(String.format("%s <font color=\"#f7fcff\"><b>|</b></font> %s <font color=\"#f7fcff\"><b>|</b></font> %3$tM:%3$tS", formatArgs)));
        background.setUrlMayRequireScaleDown(true);
        background.setImageDrawable(thumbnailToLargeBackground(this.article.thumbnailUrl));
        return convertView;
    }

    /**
     * Replaces every "/default.jpg" in the thumbnail URL with "/0.jpg"; a URL without that text is
     * returned unchanged.
     */
    private static String thumbnailToLargeBackground(String url) {
        return url.replace("/default.jpg", "/0.jpg");
    }

    public boolean isEnabled() {
        return true;
    }

    public int viewType() {
        // A literal view type, distinct from the 2 and 9 used by topics and search results.
        return 18;
    }
}
