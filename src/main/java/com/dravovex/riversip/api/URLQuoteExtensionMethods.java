package com.dravovex.riversip.api;

import android.net.UrlQuerySanitizer;
import android.util.DisplayMetrics;

import java.util.concurrent.atomic.AtomicReference;

import twitter4j.Twitter;
import twitter4j.User;

public final class URLQuoteExtensionMethods {
	
	private static final String TWITTER_PREFIX = "http://api.twitter.com/1/users/profile_image?screen_name=";
	/**
	 * Stays null until init is called, and only the first non-null instance is ever stored.
	 */
	private static AtomicReference<Twitter> twitter = new AtomicReference<Twitter>(null);
	
	/**
	 * Generates a thumbnail URL for the quoting user, sized for the screen density.
	 * 
	 * @return A URL that can be used to fetch the thumbnail with a stock REST client. The image might certainly not exist on the remote host
	 */
	public static String thumbnailUrl(URLQuote source, DisplayMetrics displayMetrics ) {
		String ret = null;
		// A sourceNetwork other than Twitter or Facebook returns null, and a null sourceNetwork
		// throws.
		if (source.sourceNetwork.equals("Twitter")) {
			String size = "normal";
			// Densities other than the listed ones keep the default size.
			switch (displayMetrics.densityDpi) {
				case DisplayMetrics.DENSITY_LOW:
					size = "mini";
					break;
				case DisplayMetrics.DENSITY_HIGH:
					size = "bigger";
					break;
			}
			ret = TWITTER_PREFIX + source.quotingUser + "&size=" + size;
		} else if (source.sourceNetwork.equals("Facebook")) {
			String size = "square";
			switch (displayMetrics.densityDpi) {
				case DisplayMetrics.DENSITY_HIGH:
					size = "normal";
					break;
				case DisplayMetrics.DENSITY_XHIGH:
					size = "large";
					break;
			}
			ret =  "http://graph.facebook.com/" + source.quotingUser + "/picture?type=" + size;
		} 
		return ret;
	}
	
	/**
	 * 
	 * @param imageUrl The thumbnail URL for a quote
	 * @return true if the URL must be resolved through the Twitter API
	 */
	public static boolean requiresComplicatedLogic(String imageUrl) {
		// Only Twitter thumbnail URLs start with this prefix, so these are the ones
		// getRemoteImageData must resolve.
		return imageUrl.startsWith(TWITTER_PREFIX);
	}
	
	/**
	 * Resolves a Twitter thumbnail URL to the user's real profile image URL through the Twitter library,
	 * then fetches the image data through the RiversipClient.
	 */
	public static byte[] getRemoteImageData(String imageUrl, RiversipClient riversipClient) throws Exception {
		byte[] data = null;
		UrlQuerySanitizer querySanitizer = new UrlQuerySanitizer();
		// screen_name and size are not registered with the sanitizer, so their values would be
		// dropped without this.
		querySanitizer.setAllowUnregisteredParamaters(true);
		querySanitizer.parseUrl(imageUrl);
		String name = querySanitizer.getValue("screen_name");
		String size = querySanitizer.getValue("size");
		// Returns null without calling Twitter when either parameter is missing.
		if ( name != null && size != null) {
			Twitter twitterInstance = twitter.get();
			// Fails loudly if init was never called or the instance has no access token.
			if (twitterInstance == null || twitterInstance.getOAuthAccessToken() == null) {
				throw new RuntimeException("URLQuoteExtensionMethods wasn't initialized with a proper twitter instance (see init)");
			}
			User user = twitterInstance.showUser(name);
			String realURL = null;
			if (size.equals("normal")) {
				realURL = user.getProfileImageURL();
			} else if (size.equals("mini")) {
				realURL = user.getMiniProfileImageURL();
			} else if (size.equals("bigger")) {
				realURL = user.getBiggerProfileImageURL();
			}
			// An unknown size value or a missing sized URL falls back to the normal profile image.
			if (realURL == null) {
				realURL = user.getProfileImageURL();
			}
			if (realURL != null)
			{
				data = riversipClient.fetchUrlData(realURL);
			}
		} 
		return data;
	}
	
	/**
	 * Sets the twitter instance to be used by this Extension. If this application / library does not support twitter integration, then 
	 * there is no need to call this method
	 * 
	 * @param twitterInstance A Twitter instance with OAuthAccessToken already set 
	 */
	public static void init(Twitter twitterInstance) {
		if (twitterInstance != null) {
			// compareAndSet keeps the first instance, so later init calls are ignored.
			twitter.compareAndSet(null, twitterInstance);
		}
	}
}
