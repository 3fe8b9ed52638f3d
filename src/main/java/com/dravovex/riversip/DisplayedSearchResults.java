/*
 * Renders one related article as a search-result row in a list and handles taps on it. The
 * constructor picks a strategy once, by RiversipApplication.isTapuz(): TapuzProductStrategy or
 * TechProductStrategy. Each strategy inflates its own layout and binds the title, source, date or
 * elapsed time, quote thumbnails, read or unread styling and a preview image sized by displayRank.
 * Both strategies read the outer item's fields and call back into populateQuotes, isArticleRead
 * and setImageSizeCore. The static helpers for quote thumbnails, relative time and date formatting
 * are also used by other list items, such as the video row.
 */
package com.dravovex.riversip;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravovex.Action;
import com.dravovex.CollectionUtils;
import com.dravovex.Converter;
import com.dravovex.ViewUtils;
import com.dravovex.riversip.api.RelatedItem;
import com.dravovex.riversip.api.RiversipClient;
import com.dravovex.riversip.api.ThumbnailInfo;
import com.dravovex.riversip.api.URLQuote;
import com.dravovex.riversip.api.URLQuoteExtensionMethods;
import com.dravovex.riversip.components.RiversipImageView;
import com.dravovex.riversip.components.TextViewExtensionMethods;
import com.dravovex.riversip.extra.RiversipApplication;
import com.dravovex.riversip.extra.SharedData;
import com.flurry.android.FlurryAgent;
import com.solnedex.helpers.Helpers;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DisplayedSearchResults implements IDisplayedItem {
    /**
     * Returned by viewType() and checked by hasQuotes before it casts an item to this class, so
     * another item type must not report this value.
     */
    public static final int DISPLAY_SEARCH_RESULTS_VIEW_TYPE = 9;
    /**
     * Preview limit in dp per unit of prominence factor; a factor of 3 caps the longer image side
     * at 90 dp before conversion to pixels.
     */
    private static final double FACTOR_SIZE_PREVIEW_HEIGHT = 30.0;
    private static final double FACTOR_SIZE_PREVIEW_WIDTH = 30.0;
    private static final double MAX_POSSIBLE_RANK = 10.0;
    /**
     * Positional pattern for the tech layout's details line: argument 1 is the elapsed-time text
     * and argument 2 is the source name.
     */
    static final String articleDetailFormat = "%1$s | %2$s";
    /**
     * Shared by all instances and created lazily by TapuzProductStrategy.setDataView;
     * setILDateAndTime reads dateFormat and timeFormat without a null check, so it must not run
     * before that method has filled them.
     */
    private static SimpleDateFormat dateFormat;
    private static SimpleDateFormat timeFormat;
    /**
     * View ids in the Tapuz layout whose backgrounds switch between the read and unread selectors;
     * each id must exist in that layout, because the lookup result is used without a null check.
     */
    private static final int[] searchResultsDetailsPack = {R.id.itemview_time, R.id.itemview_date,
            R.id.itemview_ArticleDetails};
    private static final int[] techSearchResultsDetailsPack = {R.id.itemview_ArticleDetails};
    protected final RelatedItem article;
    /**
     * Prominence of the row; the strategies raise it to at least 1 and use it to size the title
     * font and the preview image.
     */
    protected final double displayRank;
    /**
     * When false, the strategies hide the quotes strip instead of filling it.
     */
    private boolean showQuotes = true;
    private final MyProductStrategy strategy;
    /**
     * Threshold on the clamped prominence for showing a preview on unread rows; prominence is
     * never below 1 there, so 0 lets every unread row with a valid thumbnail show it, while 2
     * hides previews on rows ranked below 2.
     */
    private final double minimalRankToShowImage;

    public DisplayedSearchResults(RelatedItem article, double displayRank) {
        this.article = article;
        this.displayRank = displayRank;
        // The strategy is fixed per item here; the protected factory methods below let subclasses
        // supply their own strategy subclasses.
        if (RiversipApplication.isTapuz()) {
            this.strategy = getTapuzProductStrategy();
        } else {
            this.strategy = getTechProductStrategy();
        }
        if (RiversipApplication.alwaysShowPreview()) {
            this.minimalRankToShowImage = 0.0d;
        } else {
            this.minimalRankToShowImage = 2.0d;
        }
    }

    protected TapuzProductStrategy getTapuzProductStrategy() {
        return new TapuzProductStrategy();
    }

    protected TechProductStrategy getTechProductStrategy() {
        return new TechProductStrategy();
    }

    /**
     * Hands the whole binding to the strategy chosen in the constructor; convertView is either
     * null or a recycled row.
     */
    public View setDataView(View convertView, ViewGroup parent) {
        return this.strategy.setDataView(convertView, parent);
    }

    /**
     * Overridable source of quotes; populateQuotes and hasQuotes both read through it.
     */
    protected List<URLQuote> getQuotes() {
        return this.article.getQuotes();
    }

    /**
     * Each thumbnail gets its own listener, but every listener opens the quotes view with the
     * whole list and this item's article, not only the tapped user's quotes.
     */
    protected void setClickListener(View view, final List<URLQuote> quotes) {
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FlurryAgent.logEvent("Quotes view opened from Search Results");
                QuoteCell.pushQuotesViewIntoView(v.getContext(), quotes, DisplayedSearchResults.this.article);
            }
        });
    }

    /**
     * Fills the strip first and then attaches listeners to the children just added; the order
     * matters because the static overload removes and recreates all children, which drops any
     * earlier listeners.
     */
    private void populateQuotes(LinearLayout quotesView) {
        final List<URLQuote> quotes = getQuotes();
        populateQuotes(quotesView, quotes);
        ViewUtils.foreachDirectChild(quotesView, new Action<View>() {
            public void act(View v) {
                setClickListener(v, quotes);
            }
        });
    }

    /**
     * Rebuilds the strip from scratch on every bind, because a recycled row still holds the
     * previous item's thumbnails. Null or empty input hides and clears the strip. Quotes are
     * grouped by quotingUser, and each group yields one thumbnail whose count argument is the
     * group size, so three quotes by one user and one quote by another give two images, built with
     * counts 3 and 1. A group is skipped when its first quote has no thumbnail URL.
     */
    static void populateQuotes(LinearLayout quotesView, List<URLQuote> quotes) {
        if (quotes == null || quotes.size() <= 0) {
            quotesView.setVisibility(View.GONE);
            quotesView.removeAllViews();
            return;
        }
        quotesView.setVisibility(View.VISIBLE);
        quotesView.removeAllViews();
        DisplayMetrics metrics = quotesView.getResources().getDisplayMetrics();
        // One thumbnail per quoting user
        Iterator<List<URLQuote>> it = CollectionUtils.groupBy(quotes, new Converter<URLQuote, String>() {
            public String accept(URLQuote quote) {
                return quote.quotingUser;
            }
        }).values().iterator();
        while (it.hasNext()) {
            List<URLQuote> curList = it.next();
            // Only the first quote of a group supplies the image; the others only add to the
            // count.
            String url = URLQuoteExtensionMethods.thumbnailUrl(curList.get(0), metrics);
            if (url != null) {
                RiversipImageView addition = new RiversipImageView(quotesView.getContext(), curList.size());
                addition.setImageDrawable(url);
                // A 42 dp square converted with the screen density, plus the view's shadow height
                // added to the height; at density 2.0 this is 84 px wide.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (42.0f * metrics.density), (int) ((42.0f * metrics.density) + addition.getShadowHeight()));
                params.setMargins(5, 2, 5, 2);
                quotesView.addView(addition, params);
            }
        }
    }

    /**
     * Returns the elapsed time since publicationDate (epoch milliseconds) as a localized string,
     * measured in ten-minute units. Below 6 units it shows minutes rounded down to a multiple of
     * ten; below 144 units (24 hours) it shows whole hours; otherwise it shows whole days. For
     * example, 45 minutes is 4.5 units and shows 40 minutes, 3 hours is 18 units and shows 3
     * hours, and 2 days is 288 units and shows 2 days. The 0.1 floor turns future dates into 0
     * minutes.
     */
    static String calculateTimeFrame(long publicationDate, Context ctx) {
        // Elapsed time measured in units of ten minutes
        double diffInMin = Math.max(((System.currentTimeMillis() - publicationDate) / 1000.0d) / 600.0d, 0.1d);
        if (diffInMin < 6.0d) {
            return ctx.getString(R.string.m_ago, new Object[]{Integer.valueOf(((int) diffInMin) * 10)});
        } else if (diffInMin < 144.0d) {
            return ctx.getString(R.string.h_ago, new Object[]{Integer.valueOf((int) (diffInMin / 6.0d))});
        } else {
            return ctx.getString(R.string.d_ago, new Object[]{Integer.valueOf((int) ((diffInMin / 6.0d) / 24.0d))});
        }
    }

    protected boolean isArticleRead() {
        return SharedData.isArticleRead(this.article.itemID);
    }

    public void setShowQuotes(boolean showQuotes) {
        this.showQuotes = showQuotes;
    }

    protected void onItemPressed(IListItemContext listContext, RelatedItem article, boolean firstTimeRead) {
        FlurryAgent.logEvent("Item opened from search view", Collections.singletonMap("Source", article.associatedSource));
        ViewArticleActivity.pushArticleView(listContext.getActivity(), article, null);
    }

    /**
     * Final, so subclasses customize through onItemPressed instead. The read flag is taken before
     * onItemPressed runs, so an override receives the state from before the article was opened;
     * the base onItemPressed ignores it. itemTapped on the list context runs last.
     */
    public final void InvokeItemPressed(IListItemContext listContext) {
        long itemID = this.article.itemID;
        boolean firstTimeRead = !SharedData.isArticleRead(itemID);
        onItemPressed(listContext, this.article, firstTimeRead);
        listContext.itemTapped();
    }

    public void InvokeItemLongPressed(IListItemContext listContext) {
    }

    public int viewType() {
        return DISPLAY_SEARCH_RESULTS_VIEW_TYPE;
    }

    public boolean isEnabled() {
        return true;
    }

    public long getItemId() {
        return this.article.itemID;
    }

    /**
     * Shows the article thumbnail, or hides the image view when the thumbnail info is not valid.
     * The stored size is treated as dp and shrunk with its aspect ratio kept, so its longer side
     * fits factor * 30, where factor is prominence raised to at least 2; a square image takes the
     * width branch. Example: a 120x80 image with prominence 3 gives factor 3 and a limit of 90, so
     * it becomes 90 wide and 80*90/120 = 60 high. Smaller images are never enlarged. Both sides
     * are then converted to pixels, and the shadow height is added to the height.
     */
    private void setImageSizeCore(RiversipImageView itemImage, double prominence, Resources r) {
        double factor = Math.max(prominence, 2.0d);
        ThumbnailInfo thumbnailInfo = this.article.getThumbnailInfo();
        if (thumbnailInfo.isValid()) {
            itemImage.setImageDrawable(RiversipClient.getThumbnailUrl(thumbnailInfo.getName()));
            itemImage.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = itemImage.getLayoutParams();
            layoutParams.height = (int) thumbnailInfo.getHeight();
            layoutParams.width = (int) thumbnailInfo.getWidth();
            if (layoutParams.height > layoutParams.width) {
                // The limit is truncated to whole dp before the comparison, so a factor of 2.55
                // gives 76, not 76.5.
                double previewMaxHeight = (int) (factor * FACTOR_SIZE_PREVIEW_HEIGHT);
                if (layoutParams.height > previewMaxHeight) {
                    layoutParams.width = (int) ((layoutParams.width * previewMaxHeight) / layoutParams.height);
                    layoutParams.height = (int) previewMaxHeight;
                }
            } else {
                double previewMaxWidth = (int) (factor * FACTOR_SIZE_PREVIEW_WIDTH);
                if (layoutParams.width > previewMaxWidth) {
                    layoutParams.height = (int) ((layoutParams.height * previewMaxWidth) / layoutParams.width);
                    layoutParams.width = (int) previewMaxWidth;
                }
            }
            layoutParams.height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, layoutParams.height, r.getDisplayMetrics())) + itemImage.getShadowHeight();
            layoutParams.width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, layoutParams.width, r.getDisplayMetrics()));
            return;
        }
        itemImage.setVisibility(View.GONE);
    }

    // Hebrew day-of-week prefix
    private static String fuckingAndroid(Date d) {
        // Date.getDay() returns 0 for Sunday through 6 for Saturday in the device's time zone;
        // each index picks a prefix ending in a space, so it runs straight into the formatted
        // date.
        switch (d.getDay()) {
            case 0:
                return "א' ";
            case 1:
                return "ב' ";
            case 2:
                return "ג' ";
            case 3:
                return "ד' ";
            case 4:
                return "ה' ";
            case 5:
                return "ו' ";
            case 6:
                return "ש' ";
            default:
                return "oops";
        }
    }

    /**
     * Writes the time as " HH:mm " and the date as the weekday prefix plus "d.MM" (for example
     * 5.03), both from the shared Locale.ENGLISH formats; the combined date string is passed
     * through logicalToVisualIfYouNeed before display.
     */
    static void setILDateAndTime(long millisSinceEpoch, TextView date, TextView time) {
        Date d = new Date(millisSinceEpoch);
        time.setText(timeFormat.format(d));
        date.setText(TextViewExtensionMethods.logicalToVisualIfYouNeed(fuckingAndroid(d) + dateFormat.format(d)));
    }

    public static View getQuotesView(View cell) {
        return cell.findViewById(R.id.quotes_view);
    }

    /**
     * Only items that report the search-results view type are cast; every other type answers
     * false.
     */
    public static boolean hasQuotes(IDisplayedItem item) {
        if (item.viewType() != DISPLAY_SEARCH_RESULTS_VIEW_TYPE) {
            return false;
        }
        return ((DisplayedSearchResults) item).getQuotes().size() > 0;
    }

    /**
     * Layout for the Tapuz product: separate local time and date views, right-aligned title text,
     * and a smaller title font of 14 plus 1.2 per prominence unit.
     */
    protected class TapuzProductStrategy implements MyProductStrategy {
        private static final double FACTOR_SIZE_TITLE_FONT = 1.2;
        private static final double TITLE_MINIMAL_FONT_SIZE = 14.0;

        public View setDataView(View convertView, ViewGroup parent) {
            // Both formats are created together on the first bind, so checking one of them covers
            // the other.
            if (DisplayedSearchResults.dateFormat == null) {
                Locale locale = Locale.ENGLISH;
                DisplayedSearchResults.dateFormat = new SimpleDateFormat("d.MM", locale);
                DisplayedSearchResults.timeFormat = new SimpleDateFormat(" HH:mm ", locale);
            }
            // Title alignment is set only on a freshly inflated view; a recycled view keeps the
            // alignment it got when it was inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(layoutResId(), parent, false);
                TextView itemTitle = (TextView) convertView.findViewById(R.id.itemview_Title);
                TextViewExtensionMethods.iWantToChangeAlignmentForHebrewTextOnTextView(itemTitle, Gravity.RIGHT);
            }
            TextView itemArticleDetails = (TextView) convertView.findViewById(R.id.itemview_ArticleDetails);
            TextView itemTitle = (TextView) convertView.findViewById(R.id.itemview_Title);
            TextView itemTime = (TextView) convertView.findViewById(R.id.itemview_time);
            TextView itemDate = (TextView) convertView.findViewById(R.id.itemview_date);
            RiversipImageView itemImage = (RiversipImageView) convertView.findViewById(R.id.itemview_Image);
            LinearLayout quotesView = (LinearLayout) convertView.findViewById(R.id.quotes_view);
            View articleBox = convertView.findViewById(R.id.main_article_box);
            double prominence = DisplayedSearchResults.this.displayRank;
            Helpers.setTextOnClusterPart(itemArticleDetails, DisplayedSearchResults.this.article.associatedSource, false);
            TextViewExtensionMethods.iWantToChangeAlignmentForHebrewTextOnTextViewIfContainsHebrew(itemArticleDetails, Gravity.RIGHT, Gravity.RIGHT);
            Helpers.setTextOnClusterPart(itemTitle, DisplayedSearchResults.this.article.title, false);
            TextViewExtensionMethods.logicalToVisualIfYouNeed(itemTitle);
            DisplayedSearchResults.setILDateAndTime(DisplayedSearchResults.this.article.publicationDate, itemDate, itemTime);
            // Ranks below 1 are raised to 1, so the title font never drops under 14 + 1.2 = 15.2.
            if (prominence < 1.0d) {
                prominence = 1.0d;
            }
            if (DisplayedSearchResults.this.showQuotes) {
                DisplayedSearchResults.this.populateQuotes(quotesView);
            } else {
                quotesView.setVisibility(View.GONE);
            }
            Resources r = parent.getResources();
            int[] detailsPackArray = getDetailsPack();
            // Read rows are toned down: prominence is capped at 2 (title at most 16.4), no preview
            // image is shown, and the read backgrounds and title colour are used. Both branches
            // set every background and colour, because a recycled view may still carry the other
            // state.
            if (DisplayedSearchResults.this.isArticleRead()) {
                prominence = Math.min(prominence, 2.0d);
                itemImage.setVisibility(View.GONE);
                double titleFontSize = TITLE_MINIMAL_FONT_SIZE + FACTOR_SIZE_TITLE_FONT * prominence;
                itemTitle.setTextSize((float) titleFontSize);
                for (int curView : detailsPackArray) {
                    View detailsPack = convertView.findViewById(curView);
                    detailsPack.setBackgroundResource(R.drawable.selector_article_details_read);
                }
                articleBox.setBackgroundResource(R.drawable.selector_article_background_read);
                itemTitle.setTextColor(r.getColor(R.color.clusterTitleTextRead));
            } else {
                for (int curView : detailsPackArray) {
                    View detailsPack = convertView.findViewById(curView);
                    detailsPack.setBackgroundResource(R.drawable.selector_article_details);
                }
                articleBox.setBackgroundResource(R.drawable.selector_article_background);
                itemTitle.setTextColor(r.getColor(R.color.clusterTitleTextUnread));
                // Unread titles grow without an upper bound: prominence 3 gives 14 + 3.6 = 17.6.
                double titleFontSize = TITLE_MINIMAL_FONT_SIZE + FACTOR_SIZE_TITLE_FONT * prominence;
                itemTitle.setTextSize((float) titleFontSize);
                // Unread rows show a preview only when prominence reaches the threshold set in the
                // constructor.
                if (prominence >= DisplayedSearchResults.this.minimalRankToShowImage) {
                    DisplayedSearchResults.this.setImageSizeCore(itemImage, prominence, r);
                } else {
                    itemImage.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        /**
         * Overridable list of detail views to restyle; here they are the time, date and details
         * views.
         */
        protected int[] getDetailsPack() {
            return DisplayedSearchResults.searchResultsDetailsPack;
        }

        public int layoutResId() {
            return R.layout.israel_news_search_article;
        }
    }

    protected class GolfProductStrategy extends TechProductStrategy {
        protected GolfProductStrategy() {
            super();
        }

        protected double getMinimalRankToShowPreview() {
            return 0.0d;
        }
    }

    /**
     * Layout for other products: one details line joining elapsed time and source, no separate
     * date views, and a larger title font of 16 plus 1.4 per prominence unit.
     */
    protected class TechProductStrategy implements MyProductStrategy {
        private static final double FACTOR_SIZE_TITLE_FONT = 1.4;
        private static final double TITLE_MINIMAL_FONT_SIZE = 16.0;

        public View setDataView(View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(layoutResId(), parent, false);
            }
            TextView itemArticleDetails = (TextView) convertView.findViewById(R.id.itemview_ArticleDetails);
            TextView itemTitle = (TextView) convertView.findViewById(R.id.itemview_Title);
            RiversipImageView itemImage = (RiversipImageView) convertView.findViewById(R.id.itemview_Image);
            LinearLayout quotesView = (LinearLayout) convertView.findViewById(R.id.quotes_view);
            View articleBox = convertView.findViewById(R.id.main_article_box);
            double prominence = DisplayedSearchResults.this.displayRank;
            // The details line is built with articleDetailFormat from calculateTimeFrame's text
            // and the source name.
            Helpers.setTextOnClusterPart(itemArticleDetails, String.format(articleDetailFormat,
                    DisplayedSearchResults.calculateTimeFrame(DisplayedSearchResults.this.article.publicationDate, parent.getContext()),
                    DisplayedSearchResults.this.article.associatedSource), false);
            Helpers.setTextOnClusterPart(itemTitle, DisplayedSearchResults.this.article.title, false);
            if (prominence < 1.0d) {
                prominence = 1.0d;
            }
            if (DisplayedSearchResults.this.showQuotes) {
                DisplayedSearchResults.this.populateQuotes(quotesView);
            } else {
                quotesView.setVisibility(View.GONE);
            }
            Resources r = parent.getResources();
            int[] detailsPackArray = getDetailsPack();
            // Same read styling as the Tapuz strategy, with read titles capped at 16 + 1.4 * 2 =
            // 18.8.
            if (DisplayedSearchResults.this.isArticleRead()) {
                prominence = Math.min(prominence, 2.0d);
                itemImage.setVisibility(View.GONE);
                double titleFontSize = TITLE_MINIMAL_FONT_SIZE + FACTOR_SIZE_TITLE_FONT * prominence;
                itemTitle.setTextSize((float) titleFontSize);
                for (int detailsId : detailsPackArray) {
                    View detailsPack = convertView.findViewById(detailsId);
                    detailsPack.setBackgroundResource(R.drawable.selector_article_details_read);
                }
                articleBox.setBackgroundResource(R.drawable.selector_article_background_read);
                itemTitle.setTextColor(r.getColor(R.color.clusterTitleTextRead));
            } else {
                for (int detailsId : detailsPackArray) {
                    View detailsPack = convertView.findViewById(detailsId);
                    detailsPack.setBackgroundResource(R.drawable.selector_article_details);
                }
                articleBox.setBackgroundResource(R.drawable.selector_article_background);
                itemTitle.setTextColor(r.getColor(R.color.clusterTitleTextUnread));
                // Unread example: prominence 1 gives 17.4, and prominence 4 gives 21.6.
                double titleFontSize = TITLE_MINIMAL_FONT_SIZE + FACTOR_SIZE_TITLE_FONT * prominence;
                itemTitle.setTextSize((float) titleFontSize);
                if (prominence >= DisplayedSearchResults.this.minimalRankToShowImage) {
                    DisplayedSearchResults.this.setImageSizeCore(itemImage, prominence, r);
                } else {
                    itemImage.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        public int layoutResId() {
            return R.layout.search_article;
        }

        protected int[] getDetailsPack() {
            return DisplayedSearchResults.techSearchResultsDetailsPack;
        }
    }

    /**
     * What each strategy provides: the layout it inflates and how it binds this item into a row.
     */
    protected interface MyProductStrategy {
        int layoutResId();

        View setDataView(View convertView, ViewGroup parent);
    }
}
