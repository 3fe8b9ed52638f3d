/*
 * Tests how URLQuoteExtensionMethods builds avatar URLs from a quote's network and user, sized by
 * screen density. A second test fetches a Twitter avatar through the API with a client signed in
 * by OAuth against the content server. The helpers quote and screen build the smallest inputs: a
 * quote with only network and user set, and metrics with only densityDpi.
 */
package com.dravovex.riversip.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;

import com.dravovex.riversip.Host;
import com.dravovex.riversip.TabsFragmentActivity;
import com.dravovex.riversip.extra.RiversipApplication;

import contentserver.ContentServer;

import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

/** The quoting users' pictures: where each network keeps them, in the size the screen wants. */
@RunWith(RobolectricTestRunner.class)
public class URLQuoteExtensionMethodsTest {

	@Test
	public void avatarUrlsAreSizedForTheScreen() {
		String twitter = "http://api.twitter.com/1/users/profile_image?screen_name=gooner_kate&size=";
		String facebook = "http://graph.facebook.com/100000000011/picture?type=";
		URLQuote tweet = quote("Twitter", "gooner_kate");
		URLQuote post = quote("Facebook", "100000000011");
		// Parallel arrays indexed together: each density pairs with the Twitter size and Facebook
		// type at the same index.
		int[] densities = { DisplayMetrics.DENSITY_LOW, DisplayMetrics.DENSITY_MEDIUM, DisplayMetrics.DENSITY_HIGH, DisplayMetrics.DENSITY_XHIGH };
		// Extra-high density maps back to "normal" for Twitter, not past "bigger".
		String[] twitterSizes = { "mini", "normal", "bigger", "normal" };
		String[] facebookTypes = { "square", "square", "normal", "large" };
		for (int i = 0; i < densities.length; i++) {
			assertEquals(twitter + twitterSizes[i], URLQuoteExtensionMethods.thumbnailUrl(tweet, screen(densities[i])));
			assertEquals(facebook + facebookTypes[i], URLQuoteExtensionMethods.thumbnailUrl(post, screen(densities[i])));
		}
		// A network other than Twitter or Facebook gets no URL.
		assertNull(URLQuoteExtensionMethods.thumbnailUrl(quote("Google+", "someone"), screen(DisplayMetrics.DENSITY_MEDIUM)));
		// only Twitter's pictures are found through its API
		assertTrue(URLQuoteExtensionMethods.requiresComplicatedLogic(twitter + "normal"));
		assertFalse(URLQuoteExtensionMethods.requiresComplicatedLogic(facebook + "square"));
	}

	@Test
	public void aTwitterPictureIsFoundThroughTheSignedInAccountInItsSize() throws Exception {
		// Started before the activity, so the app and the Twitter calls below go to this server.
		ContentServer server = Host.freshProcess();
		// The activity is built so the application's HTTP client exists for the fetch below.
		TabsFragmentActivity main = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		Host.settle();
		// High density asks for the "bigger" size, which is why the avatar fetched below ends in
		// _bigger.png.
		String url = URLQuoteExtensionMethods.thumbnailUrl(quote("Twitter", "gooner_kate"), screen(DisplayMetrics.DENSITY_HIGH));

		// signed in on the server's Twitter
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer("consumer", "secret");
		RequestToken request = twitter.getOAuthRequestToken("riversip-test://callback");
		// The \A delimiter makes the whole page a single token, read at once by next.
		Scanner page = new Scanner(new URL(request.getAuthorizationURL()).openStream(), "UTF-8").useDelimiter("\\A");
		// The verifier is taken from the authorization page, as if the user had approved it.
		Matcher verifier = Pattern.compile("oauth_verifier=([^\"&]+)").matcher(page.next());
		assertTrue(verifier.find());
		twitter.getOAuthAccessToken(request, verifier.group(1));
		// Hands the signed-in client to URLQuoteExtensionMethods so getRemoteImageData can look
		// the user up through the API.
		URLQuoteExtensionMethods.init(twitter);
		assertNotNull(URLQuoteExtensionMethods.getRemoteImageData(url, RiversipApplication.getApplication(main).getClient()));
		// One user lookup, then one fetch of the avatar in the requested size.
		assertEquals(1, server.recorded("/1.1/users/show.json?screen_name=gooner_kate").size());
		assertEquals(1, server.recorded("/twitter/avatars/gooner_kate_bigger.png").size());
	}

	private static URLQuote quote(String network, String user) {
		URLQuote quote = new URLQuote();
		quote.sourceNetwork = network;
		quote.quotingUser = user;
		return quote;
	}

	private static DisplayMetrics screen(int densityDpi) {
		DisplayMetrics metrics = new DisplayMetrics();
		metrics.densityDpi = densityDpi;
		return metrics;
	}
}
