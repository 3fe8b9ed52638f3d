/*
 * Supplies the banner-ad row of a news list. The constructor picks one of three strategies from
 * application settings: a TapuzBannerView banner, a DFP banner, or an Admob banner. setDataView
 * builds the strategy's view only once per row view, and the Admob and DFP paths attach keywords
 * to their ad request. Those keywords are collected statically from topics and clusters the user
 * opens. The DFP path also listens for load results, keeps a shared loaded flag, and raises an
 * ads-reloaded notification whenever that flag flips.
 */
package com.dravovex.riversip;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dravovex.riversip.api.Cluster;
import com.dravovex.riversip.api.FiledUnder;
import com.dravovex.riversip.extra.RiversipApplication;
import com.dravovex.riversip.israelNews.TapuzBannerView;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.doubleclick.DfpAdView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DisplayedAd implements IDisplayedItem
{
    /**
     * Constant 5 keeps ad rows apart from the other row types shown here: articles 1 and 21,
     * filed-under 3, likes 22.
     */
    public static final int DISPLAYED_AD_VIEW_TYPE = 5;
    private final MyAdStrategy productStrategy;
    /**
     * Shared by every instance, with duplicates ignored. Keywords are read only when a banner view
     * is built, so a word added later reaches only banners built after it.
     */
    private static Set<String> keywords = new HashSet<String>();
    @Override
    public View setDataView(View convertView, ViewGroup parent)
    {
        // Only a fresh row gets a banner and an ad request. A recycled convertView is returned as
        // is, keeping the banner it already holds.
        if(convertView == null) {
            FrameLayout result = productStrategy.getDataView(parent);
            result.setBackgroundResource(R.drawable.top_bottom_edges);
            convertView = result;
        }
        return convertView;
    }

    /**
     * Each ad source decides the row's view. Presses on an ad row are ignored by all three
     * strategies.
     */
    private interface MyAdStrategy {
        void invokeItemPressed(IListItemContext list);
        void invokeItemLongPressed(IListItemContext list);
        FrameLayout getDataView(ViewGroup parent);
    }


    private class TapuzAdStrategy implements MyAdStrategy
    {

        @Override
        public void invokeItemPressed(IListItemContext list) {
            // We do nothing
        }

        @Override
        public void invokeItemLongPressed(IListItemContext list) {
            // We do nothing
        }

        @Override
        public FrameLayout getDataView(ViewGroup parent) {
            TapuzBannerView bannerView = new TapuzBannerView(parent.getContext());
            bannerView.setPosition(TapuzBannerView.POSITION_SCROLLING_BANNER);
            return bannerView;
        }
    }

    private class AdmobStrategy implements MyAdStrategy {

        @Override
        public void invokeItemPressed(IListItemContext list) {
            // We do nothing
        }

        @Override
        public void invokeItemLongPressed(IListItemContext list) {
            // We do nothing
        }

        @Override
        public FrameLayout getDataView(ViewGroup parent) {
            FrameLayout wrapper = new FrameLayout(parent.getContext());
            AdView adView;
            float density = parent.getContext().getResources().getDisplayMetrics().density;
            // Converts the 320x50 dp banner size to pixels, e.g. density 2.0 gives 640x100 px for
            // the light-gray placeholder.
            int widthAddition = (int) (320.0f * density);
            int heightAddition = (int) (50.0f * density);

            FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(widthAddition, heightAddition, Gravity.CENTER);

            // The gray placeholder is added before the ad view, so it sits beneath the centered
            // banner and fills the banner-sized area.
            View subView = new View(parent.getContext());
            subView.setBackgroundColor(Color.LTGRAY);
            wrapper.addView(subView, layoutParams);

            FrameLayout.LayoutParams adLayoutParams =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

            // Precondition: the parent's context must be an Activity, or the cast throws
            // ClassCastException.
            adView = createAdView((Activity) parent.getContext());

            wrapper.addView(adView, adLayoutParams);

            AdRequest request = new AdRequest();
            request.addKeywords(keywords);
            adView.loadAd(request);

            return wrapper;
        }

        /**
         * Factory hook overridden by DFPStrategy, so the layout and keyword request above are
         * shared by both ad sources.
         */
        protected AdView createAdView(Activity activity) {
            return new AdView(activity, AdSize.BANNER, RiversipApplication.admobKey());
        }
    }

    private class DFPStrategy extends AdmobStrategy implements AdListener {
        private final String dfpBannerUnitID;

        public DFPStrategy(String dfpBannerUnitID) {
            super();
            this.dfpBannerUnitID = dfpBannerUnitID;
        }

        @Override
        protected AdView createAdView(Activity activity) {
            AdView result = new DfpAdView(activity, AdSize.BANNER, dfpBannerUnitID);
            result.setAdListener(this);
            return result;
        }

        @Override
        public void onDismissScreen(Ad ad) {
        }

        @Override
        public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
            // Notifies only on a change: the first failure after a success clears the flag and
            // notifies, and further failures stay silent.
            if(dfpAdLoaded) {
                dfpAdLoaded = false;
                AppNotifications.raiseAdsReloaded(this);
            }
        }

        @Override
        public void onLeaveApplication(Ad ad) {

        }

        @Override
        public void onPresentScreen(Ad ad) {

        }

        @Override
        public void onReceiveAd(Ad ad) {
            // Since the flag starts true, a success notifies only when a failure has come before
            // it.
            if(!dfpAdLoaded) {
                dfpAdLoaded = true;
                AppNotifications.raiseAdsReloaded(this);
            }
        }
    }

    public DisplayedAd() {
        // Checked in order: the TapuzBannerView banner first, then a non-null DFP unit id, and
        // Admob otherwise.
        if(RiversipApplication.hasTapuzAds()) {
            this.productStrategy = new TapuzAdStrategy();
        } else if (RiversipApplication.getDFPBannerUnitID() != null) {
            this.productStrategy = new DFPStrategy(RiversipApplication.getDFPBannerUnitID());
        } else {
            this.productStrategy = new AdmobStrategy();
        }
    }


    @Override
    public void InvokeItemPressed(IListItemContext list) {
        productStrategy.invokeItemPressed(list);
    }

    @Override
    public void InvokeItemLongPressed(IListItemContext list) {
        productStrategy.invokeItemLongPressed(list);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public int viewType() {
        return DISPLAYED_AD_VIEW_TYPE;
    }

    public static void addKeyWord(String topic) {
        keywords.add(topic);
    }

    public static void addKeyWords(Cluster cluster) {
        // Adds the _1 value of each FiledUnder entry of the cluster.
        for(FiledUnder cur : cluster.getFiledUnder()) {
            keywords.add(cur._1);
        }
    }

    public static void addKeyWords(List<String> favoriteTopics) {
        keywords.addAll(favoriteTopics);
    }

    /**
     * Static, so every DFPStrategy shares one loaded state.
     */
    private static boolean dfpAdLoaded = true;



}
