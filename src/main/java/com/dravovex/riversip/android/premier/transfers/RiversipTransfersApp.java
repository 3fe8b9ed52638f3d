/*
 * Configures the shared application base class for the transfers subsystem. The overridden getters
 * supply the content, social and static hosts, the subsystem name and the config directory, and
 * the constructor sets the inherited feature flags and ad unit IDs.
 */
package com.dravovex.riversip.android.premier.transfers;

import com.dravovex.riversip.extra.RiversipApplication;

public class RiversipTransfersApp extends RiversipApplication {

	@Override
	protected String getContentHost() {
		return "http://flagship.content-host.example/premier/";
	}

	@Override
	protected String getSocialHost() {
		return "https://social.content-host.example/social/premier/";
	}

	@Override
	protected String getFlurryKey() {
		return "YOUR_FLURRY_API_KEY";
	}

	@Override
	protected String getSubsystem() {
		return "transfers";
	}

	@Override
	protected String getConfigDir() {
		return "config/transfers";
	}

	@Override
	protected String getStaticContentHost() {
		return "http://static.flagship.content-host.example/premier/";
	}
	
	/**
	 * These inherited fields are assigned only after the base constructor has finished, so code
	 * running inside that constructor sees their earlier values.
	 */
	public RiversipTransfersApp() {
		alwaysShowPreview = true;
		boostsDisplayRank = true;
		prominenceVisibility = false;
		hasSections = false;
		notificationsProjectID = "YOUR_GCM_PROJECT_ID";
		supportsConversion = false;
		sharesAppInHome = true;
		hidesTopicBars = false;
		defaultTabIsVideos = false;
		skipsInitialHelpScreens = false;
		dfpBannerUnitID = "YOUR_DFP_BANNER_UNIT_ID";
		dfpInterstitialUnitID = "YOUR_DFP_INTERSTITIAL_UNIT_ID";
		minimalVisualRank = 6.0;
	}

}
