/*
 * Shows one related article of a news cluster as a list row, on top of the binding done by
 * DisplayedSearchResults. The view type is fixed at construction from whether the article has
 * preview text. Each product strategy uses that type to choose its layout and then calls
 * setDataViewCore. That method fills in the cluster's prominence and source count, and shows or
 * hides the preview from read state and display rank. A press opens the article and may count a
 * hit for its source, while a long press opens more coverage. Both presses add the cluster's
 * topics to the ad keywords.
 */
package com.dravovex.riversip;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravovex.riversip.api.Cluster;
import com.dravovex.riversip.api.ClusterExtensionMethods;
import com.dravovex.riversip.api.RelatedItem;
import com.dravovex.riversip.api.URLQuote;
import com.dravovex.riversip.components.RiversipImageView;
import com.dravovex.riversip.components.TextViewExtensionMethods;
import com.dravovex.riversip.extra.RiversipApplication;
import com.dravovex.riversip.extra.SharedData;
import com.flurry.android.FlurryAgent;
import com.solnedex.helpers.Helpers;

import java.util.Collections;
import java.util.List;

public class DisplayedArticle extends DisplayedSearchResults {

    private final int myViewType;
    public static final int DISPLAYED_ARTICLE_VIEW_TYPE = 1;
    /**
     * Equals 21, so rows with and without a preview get separate view types and their different
     * layouts are recycled apart.
     */
    public static final int DISPLAYED_ARTICLE_VIEW_TYPE_NO_PREVIEW = DisplayedArticle.DISPLAYED_ARTICLE_VIEW_TYPE + 20;
    private Cluster partOfCluster;
    /**
     * Field ids handed to the superclass through getDetailsPack. This pack adds time and date to
     * the two ids the tech pack also uses.
     */
    private static final int[] searchResultsDetailsPackForArticle = new int[]{
            R.id.itemview_time,
            R.id.itemview_date,
            R.id.itemview_ArticleDetails,
            R.id.itemview_SourcesAmount};

    private static final int[] techDetailsPackForArticle = new int[]{
            R.id.itemview_ArticleDetails,
            R.id.itemview_SourcesAmount};


    @Override
    protected DisplayedSearchResults.TapuzProductStrategy getTapuzProductStrategy() {
        return new TapuzProductStrategyForArticle();
    }

    @Override
    protected DisplayedSearchResults.TechProductStrategy getTechProductStrategy() {
        return new TechProductStrategyForArticle();
    }

    private class TechProductStrategyForArticle extends DisplayedSearchResults.TechProductStrategy {
        @Override
        public int layoutResId() {
            return hasPreview() ? R.layout.newslist_item_article : R.layout.newslist_item_article_no_preview;
        }

        @Override
        public View setDataView(View convertView, ViewGroup parent) {
            // Runs after the superclass binding, so the cluster-specific values set in
            // setDataViewCore are the last ones written to the row.
            View result = super.setDataView(convertView, parent);
            setDataViewCore(result, parent);
            return result;
        }

        @Override
        protected int[] getDetailsPack() {
            return techDetailsPackForArticle;
        }
    }

    private class TapuzProductStrategyForArticle extends DisplayedSearchResults.TapuzProductStrategy {
        @Override
        protected int[] getDetailsPack() {
            return searchResultsDetailsPackForArticle;
        }

        @Override
        public int layoutResId() {
            return hasPreview() ? R.layout.israel_news_newslist_item_article : R.layout.israel_news_newslist_item_article_no_preview;
        }

        @Override
        public View setDataView(View convertView, ViewGroup parent) {
            View result = super.setDataView(convertView, parent);
            setDataViewCore(result, parent);
            TextView itemPreview = (TextView) result.findViewById(R.id.itemview_Summary);
            // Only runs when setDataViewCore left the preview visible, so hidden previews skip
            // alignment and bidi conversion.
            if (itemPreview.getVisibility() == View.VISIBLE) {
                TextViewExtensionMethods.iWantToChangeAlignmentForHebrewTextOnTextView(itemPreview,Gravity.RIGHT);

                TextViewExtensionMethods.logicalToVisualIfYouNeed(itemPreview);
            }

            // The source count is converted only when the userAppliedBidi flag is set.
            if (TextViewExtensionMethods.userAppliedBidi) {
                TextView itemArticleSources = (TextView) result.findViewById(R.id.itemview_SourcesAmount);
                TextViewExtensionMethods.logicalToVisualIfYouNeed(itemArticleSources);
            }

            return result;
        }
    }

    private boolean prominenceIsVisible = true;
    /**
     * Articles ranked below this value show no preview. It is 0.0 when previews are always shown
     * and 2.0 otherwise.
     */
    private final double minimalRankToShowPreview;

    public DisplayedArticle(RelatedItem relatedItem, Cluster partOfCluster) {
        // Takes the display rank from the cluster.
        this(relatedItem, partOfCluster, partOfCluster.displayRank);
    }

    public DisplayedArticle(RelatedItem relatedItem,
                            Cluster partOfCluster,
                            double displayRank) {
        super(relatedItem, displayRank);
        this.partOfCluster = partOfCluster;
        // A null or empty preview gives the no-preview type, which also selects the no-preview
        // layouts.
        if (relatedItem.previewText == null || relatedItem.previewText.length() == 0) {
            myViewType = DISPLAYED_ARTICLE_VIEW_TYPE_NO_PREVIEW;
        } else {
            myViewType = DISPLAYED_ARTICLE_VIEW_TYPE;
        }

        if(RiversipApplication.alwaysShowPreview()) {
            minimalRankToShowPreview = 0.0;
        } else {
            minimalRankToShowPreview = 2.0;
        }
    }

    private boolean hasPreview() {
        return myViewType == DISPLAYED_ARTICLE_VIEW_TYPE;
    }

    private void setDataViewCore(View convertView, ViewGroup parent) {
        TextView itemProminance = (TextView) convertView.findViewById(R.id.itemview_Prominence);
        TextView itemArticleSources = (TextView) convertView.findViewById(R.id.itemview_SourcesAmount);
        TextView itemPreview = (TextView) convertView.findViewById(R.id.itemview_Summary);
        // Reset on every bind, because a recycled row may still carry the 100-line limit set below
        // for rows with an image.
        itemPreview.setMaxLines(2);

        double realProminence = partOfCluster.prominence;
        int amountOfSources = partOfCluster.maxItemsCount;
        if (prominenceIsVisible) {
            itemProminance.setVisibility(View.VISIBLE);
            // Formats with one decimal in the default locale, e.g. prominence 3.46 becomes "3.5".
            Helpers.setTextOnClusterPart(itemProminance, String.format("%.1f", realProminence), false);
        } else {
            itemProminance.setVisibility(View.GONE);
        }
        // A count of zero or less passes null as the text. A count of 4 passes the n_sources
        // string formatted with 4.
        Helpers.setTextOnClusterPart(
                itemArticleSources,
                amountOfSources > 0 ? itemArticleSources.getContext().getString(
                        R.string.n_sources, amountOfSources) : null,
                true);

        // A read article gets the read-rank background and never shows a preview, whatever its
        // rank.
        if (isArticleRead()) {
            itemProminance.setBackgroundResource(R.drawable.selector_article_rank_read);
            itemPreview.setVisibility(View.GONE);
        } else {
            RiversipImageView itemImage = (RiversipImageView) convertView.findViewById(R.id.itemview_Image);

            itemProminance.setBackgroundResource(R.drawable.selector_article_rank);

            // Example: displayRank 1.5 shows a preview only when the threshold is 0.0, while
            // displayRank 2.0 always passes when preview text exists.
            if (displayRank >= minimalRankToShowPreview && hasPreview()) {

                // Next to a visible image, the line limit is lifted but the height is capped at
                // the image's layout height, so the text fills up to the image's height.
                if (itemImage.getVisibility() == View.VISIBLE) {
                    itemPreview.setMaxLines(100);
                    itemPreview.setMaxHeight(itemImage.getLayoutParams().height);
                }

                Helpers.setTextOnClusterPart(itemPreview, this.article.previewText, true);
            } else {
                itemPreview.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected List<URLQuote> getQuotes() {
        return partOfCluster.getQuotes();
    }

    @Override
    protected void setClickListener(View view, final List<URLQuote> likes) {
        // The likes argument is not used. Each click reads the cluster's quotes at that moment.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("Quotes view opened from Summary View");
                QuoteCell.pushQuotesViewIntoView(view.getContext(), partOfCluster.getQuotes(), partOfCluster);
            }
        });
    }

    @Override
    protected void onItemPressed(IListItemContext list, RelatedItem articleP, boolean firstTimeReadArticle) {
        FlurryAgent.logEvent("Item opened from either summary view or more coverage",
                Collections.singletonMap("Source", articleP.associatedSource));
        ViewArticleActivity.pushArticleView(list.getActivity(), articleP, partOfCluster);

        // the cluster's leading article does not count as a hit for its source
        if (firstTimeReadArticle && ClusterExtensionMethods.leadingItem(this.partOfCluster) != articleP) {
            String source = articleP.associatedSource;
            // A source with no entry starts at 0, so its first counted hit stores 1, and a stored
            // 2 becomes 3.
            Integer prevCount = SharedData.sourceToHits.get(source);
            if (prevCount == null) {
                prevCount = 0;
            }
            prevCount = prevCount + 1;
            SharedData.sourceToHits.put(source, prevCount);
        }

        DisplayedAd.addKeyWords(partOfCluster);
    }

    @Override
    public void InvokeItemLongPressed(IListItemContext list) {
        FlurryAgent.logEvent("More Coverage opened from Long Press");
        MoreCoverageController.pushMoreCoverageIntoView(list.getActivity(), this.partOfCluster, null);
        // indicate that user pressed on the item
        list.itemTapped();
        DisplayedAd.addKeyWords(partOfCluster);
    }

    @Override
    public int viewType() {
        return myViewType;
    }

    /**
     * True for both article view types, 1 and 21.
     */
    public static boolean itemTypeImpliesArticle(IDisplayedItem item) {
        int viewType = item.viewType();
        return viewType == DISPLAYED_ARTICLE_VIEW_TYPE || viewType == DISPLAYED_ARTICLE_VIEW_TYPE_NO_PREVIEW;
    }

    public void setProminenceIsVisible(boolean prominenceIsVisible) {
        this.prominenceIsVisible = prominenceIsVisible;
    }

    public boolean isProminenceIsVisible() {
        return prominenceIsVisible;
    }

    public static View getProminenceView(View cell) {
        return cell.findViewById(R.id.itemview_Prominence);
    }

    public static boolean hasQuotes(IDisplayedItem news) {
        boolean result = false;
        if (DisplayedArticle.itemTypeImpliesArticle(news)) {
            // The cast assumes that any item reporting an article view type is a DisplayedArticle.
            DisplayedArticle realItem = (DisplayedArticle) news;
            if (realItem.getQuotes().size() > 0) {
                result = true;
            }
        }

        return result;
    }

}
