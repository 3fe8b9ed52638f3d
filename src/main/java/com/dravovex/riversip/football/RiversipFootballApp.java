/*
 * Configures the shared RiversipApplication base for a football edition. The constructor sets the
 * inherited feature flags, the video topic, the ad unit identifiers and the notifications project
 * ID. The overrides return the content, static-content and social hosts, the analytics key, the
 * subsystem name and the config directory. Changing a host or directory here changes where this
 * edition gets its data.
 */
package com.dravovex.riversip.football;

import com.dravovex.riversip.extra.RiversipApplication;

public class RiversipFootballApp extends RiversipApplication  {
	public RiversipFootballApp() {
		alwaysShowPreview = true;
		boostsDisplayRank = true;
		videoTopic = "Football";
		prominenceVisibility = false;
		hasSections = true;
		notificationsProjectID = "YOUR_GCM_PROJECT_ID";
		supportsConversion = false;
		admobKey = "YOUR_ADMOB_KEY";
		sharesAppInHome = true;
		hidesTopicBars = false;
		defaultTabIsVideos = false;
		skipsInitialHelpScreens = false;
		
		dfpBannerUnitID = "YOUR_DFP_BANNER_UNIT_ID";
		dfpInterstitialUnitID = "YOUR_DFP_INTERSTITIAL_UNIT_ID";
	}
	
    @Override
    protected String getContentHost() {
    	return "http://content.example/premier/";
    }

	@Override
	protected String getFlurryKey() {
		return "YOUR_FLURRY_API_KEY";
	}
	
	@Override
	protected String getSocialHost() {
		return "https://social.example/social/premier/";
	}

	@Override
	protected String getSubsystem() {
		return "root";
	}
	
	@Override
	protected String getConfigDir() {
		return "config/root";

	}

	@Override
	protected String getStaticContentHost() {
		return "http://static.content.example/premier/";
	}
}
