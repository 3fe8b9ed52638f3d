/*
 * Wraps a REST content service behind typed calls: each public method builds a relative path from
 * the subsystem, configDir and URL-encoded arguments, then hands it to one of four RestFulClient
 * instances. Plain reads go through client, fire-and-forget posts go through dynamicClient, and
 * credentialed reads are POSTed through socialClient with a JSON array of network keys and come
 * back wrapped in SocialResponse instead of throwing. Errors raised by client and socialClient
 * reach the RiversipClientDelegate through the two inner delegates, tagged as social or not. The
 * constructor overwrites the static host, subsystem and previewLocale, so the static URL helpers
 * reflect the most recently constructed instance.
 */
package com.dravovex.riversip.api;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.solnedex.restfulclient.RestFulClient;
import com.solnedex.restfulclient.RestFulClient.RawInputHandler;
import com.solnedex.restfulclient.RestFulClientDelegate;
import com.solnedex.restfulclient.RestFulClientParameters;
import com.solnedex.restfulclient.RestFulException;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RiversipClient {

	public static final String REQUEST_ALL_TOPICS = "All Topics";

	/**
	 * Static and replaced by every constructor call; the static helpers below read it, so before
	 * any client is built they use this default.
	 */
	private static String host = "http://api.contentservice.example/";
	private static String subsystem = "root";

	private final String configDir;
	private static String previewLocale = "en";

	private final RestFulClient client;
	private final RestFulClient dynamicClient;
	private final RestFulClient socialClient;
	private final RestFulClient genericClient;
	private final RiversipClientDelegate delegate;

	/**
	 * Each constant's hours value becomes a path segment of the summary, news and video requests,
	 * so Week puts 168 into the URL and Latest puts 0.
	 */
	public static enum Perspective {

		Latest(0), Day(24), Week(168);

		private final long hours;

		Perspective(long hours) {
			this.hours = hours;
		}

		public long hours() {
			return hours;
		}
	}

	public static class SocialRequest {

		public final String networkName;
		public final String userName;
		public final String userKey;

		public SocialRequest(String networkName, String userName, String userKey) {
			this.networkName = networkName;
			this.userName = userName;
			this.userKey = userKey;
		}
	}

	/**
	 * Carries a social call's outcome without throwing; socialRequest fills responseCode 0 and a
	 * null response when the request could not be made at all.
	 */
	public static class SocialResponse<T> {

		public final int responseCode;
		public final T response;
		public final Exception exception;

		public SocialResponse(T response, int responseCode, Exception exception) {
			this.responseCode = responseCode;
			this.response = response;
			this.exception = exception;
		}
	}
	
	public static class SocialRegistrationResponse extends SocialResponse<String> {
		
		private String userName;
		private String serverKey;
		private Exception parseException;
		
		
		public SocialRegistrationResponse(String response, int responseCode, Exception exception)
		{
			super(response, responseCode, exception);
			// Only 200 and 201 are parsed, and any other code leaves both fields null with no
			// parseException, so a caller can tell a rejected call from a malformed body by
			// checking getParseException.
			if (responseCode == 200 || responseCode == 201) {
				JSONObject json;
				try {
					json = new JSONObject(response);
					userName = json.getString("userName");
					serverKey = json.getString("serverKey");
				} catch (JSONException e) {
					// Kept so a caller can see why a successful status still produced null
					// userName and serverKey.
					parseException = e;
					userName = null;
					serverKey = null;
				}
			} else {
				userName = null;
				serverKey = null;				
			}
		}
		
		public String getUserName()
		{
			return userName;
		}
		
		public String getServerKey()
		{
			return serverKey;
		}
		
		public Exception getParseException() 
		{
			return parseException;
		}
	}

	/**
	 * Turns URLEncoder's form encoding into path encoding: "New York" becomes "New+York" and then
	 * "New%20York", while a literal plus was already escaped as %2B and is left alone.
	 */
	private static String encode(String input) {
		String ret = null;
		ret = URLEncoder.encode(input);
		ret = ret.replace("+", "%20");
		return ret;
	}

	private static final String get_hot_topics = "api/hot_topics.json";
	private static final String invokationFormat_GetXHtmlPreview = "api/get_XHTML_Preview/style3/%1$d.htm";
	private static final String socialRegister = "api/register.json";

	public RiversipClient(PackageInfo currentPackage, RiversipClientConfig config, RiversipClientDelegate delegate) {
		super();
		host = config.staticContentHost;
		subsystem = config.subsystem;
		this.configDir = config.configDir;
		previewLocale = config.previewLocale;
		this.delegate = delegate;

		HashMap<String, String> headers = new HashMap<String, String>(1);
		headers.put("Authorization", "Basic <BASE64_CREDENTIALS>");
		// Built as package/versionName(versionCode), so package "com.example.app" at version "1.2"
		// with code 12 gives "com.example.app/1.2(12)".
		String userAgent = currentPackage.packageName + '/' + currentPackage.versionName + '('
				+ currentPackage.versionCode + ')';
		RestFulClientParameters clientParams = new RestFulClientParameters(host, 5000, 7500, 3, userAgent, headers,
				false);
		this.client = new RestFulClient(clientParams);

		// Reuses the same header map and user agent as client but targets contentHost instead of
		// the static host.
		RestFulClientParameters dynamicClientParams = new RestFulClientParameters(config.contentHost, 5000, 7500, 3,
				userAgent, headers, false);
		this.dynamicClient = new RestFulClient(dynamicClientParams);
		
		RestFulClientParameters socialClientParams = new RestFulClientParameters(config.socialHost, 5000, 7500, 2, userAgent, headers, true);
		socialClient = new RestFulClient(socialClientParams);
		
		// Only client and socialClient get delegates, so failures inside dynamicClient and
		// genericClient never reach reportError.
		client.setDelegate(new RegularDelegate());
		socialClient.setDelegate(new SocialDelegate());

		// The empty base and empty headers mean genericClient is given absolute URLs, and its
		// requests carry none of the headers set above.
		RestFulClientParameters genericClientParams = new RestFulClientParameters("", 4000, 4500, 2, userAgent, new HashMap<String,String>(0), false);
		genericClient = new RestFulClient(genericClientParams);

	}

	// === Common Utility ===

	public String Invoke_IOSConfig_AsString() throws RestFulException {
		return client.getResponse(String.format("%s/ios_config.json", this.configDir));
	}

	// === Autocomplete ===

	public String Invoke_Autocomplete_AsString(String query) throws RestFulException {
		return client.getResponse(String.format("api4/%1$s/autocomplete/%2$s.json", subsystem, encode(query)));
	}

	// === Search ===

	public SearchResults Invoke_Search(String query, RawInputHandler<SearchResults> handler) throws RestFulException {

		return client.getResponse(String.format("api3/%1$s/search/%2$s.json", subsystem, encode(query)), handler);
	}

	public SocialResponse<SearchResults> Invoke_Search(SocialRequest[] credentials, String query, RawInputHandler<SearchResults> handler) throws RestFulException {

		// Same path as the plain search, but POSTed through socialRequest with the credentials as
		// the body.
		return socialRequest(credentials, String.format("api3/%1$s/search/%2$s.json", subsystem, encode(query)), handler);
	}

	// === GetCluster ===

	public String Invoke_GetCluster_AsString(long itemID) throws RestFulException {

		return client.getResponse(String.format("api4/%1$s/get_cluster/%2$d.json", subsystem, itemID));
	}

	// === GetRealSummary ===

	public RealSummaryObjectized Invoke_GetRealSummary(Perspective perspective, int offset, int limit, String topic,
			RawInputHandler<RealSummaryObjectized> handler) throws RestFulException {

		// With subsystem "root", Day, topic "All Topics", offset 0 and limit 20 this builds
		// "api4_5/root/get_real_summary/24/All%20Topics/0/20.json".
		return client.getResponse(String.format("api4_5/%1$s/get_real_summary/%2$d/%3$s/%4$d/%5$d.json", subsystem, perspective.hours(), encode(topic),
				offset, limit), handler);
	}

	// === GetMyNews ===

	public RealSummaryObjectized getMyNews(Perspective perspective, int offset, int limit, String[] topics,
			RawInputHandler<RealSummaryObjectized> handler) throws RestFulException {
		// generateTopicsUrl sorts the topics array in place, so the caller's array comes back
		// reordered.
		String topicsString = generateTopicsUrl(topics);

		// With Week, offset 10, limit 5 and topics {"b","a"} the path is
		// "api3/root/get_my_news/168/10/5/a/b.json"; the topics follow the limit with no separator
		// added here because each already starts with a slash.
		return client.getResponse(
				String.format("api3/%s/get_my_news/%d/%d/%d%s.json", subsystem, perspective.hours(), offset, limit,
						topicsString), handler);
	}
	
	public RealSummaryObjectized getVideos(String country, Perspective perspective, int offset, int limit, String topic, 
			RawInputHandler<RealSummaryObjectized> handler) throws RestFulException {
		String method;
		// A null or empty country drops to the api4 path without a country segment; a non-empty
		// country is inserted as given, without encode.
		if (country != null && country.length() > 0) {
			method = String.format("api5/%s/get_videos_summary/%s/%d/%s/%d/%d.json", subsystem, country, perspective.hours(), encode(topic), offset, limit);
		} else {
			method = String.format("api4/%s/get_videos_summary/%d/%s/%d/%d.json", subsystem, perspective.hours(), encode(topic), offset, limit);
		}

		return client.getResponse(method, handler);
	}

	public void postItemOpened(String itemUrl) {
		// Nothing is returned, so the caller never learns the outcome, and dynamicClient has no
		// delegate to report errors.
		dynamicClient.postResponse("api/item_opened.do", Collections.singletonMap("uuri", itemUrl));
	}

	public void postItemShared(String itemUrl) {
		dynamicClient.postResponse("api/item_shared.do", Collections.singletonMap("uuri", itemUrl));
	}

	public void postDeviceToken(String deviceToken) {
		dynamicClient.postResponse(String.format("api3/%s/notify_android_device_token.do", subsystem),
				Collections.singletonMap("DT", deviceToken));
	}
	
	public void postUserFeedback(String feedback) {
		dynamicClient.postSimpleText("api/user_feedback.do", feedback);
	}

	
	public SocialResponse<RealSummaryObjectized> getMyNews(SocialRequest[] credentials, Perspective perspective, int offset, int limit, String[] topics,
			RawInputHandler<RealSummaryObjectized> handler) throws RestFulException {
		String topicsString = generateTopicsUrl(topics);

		return socialRequest(credentials, String.format("api3/%s/get_my_news/%d/%d/%d%s.json", subsystem, perspective.hours(), offset, limit,
				topicsString), handler);
	}
	
	public RealSummaryObjectized getNotifications(int offset, int limit, RawInputHandler<RealSummaryObjectized> handler) throws RestFulException {
		return client.getResponse(String.format("api3/%s/get_notifications_summary/%d/%d.json", subsystem, offset, limit), handler);
	}


	public SocialResponse<RealSummaryObjectized> getNotifications(SocialRequest[] credentials, int offset, int limit,
			RawInputHandler<RealSummaryObjectized> handler) throws RestFulException {
		return socialRequest(credentials, String.format("api3/%s/get_notifications_summary/%d/%d.json", subsystem, offset, limit), handler);
	}

	private static String generateTopicsUrl(String[] topics) {
		// Sorting makes the same topic set always produce the same path, so {"sports","art"}
		// becomes "/art/sports"; an empty array adds nothing to the path.
		Arrays.sort(topics);
		StringBuilder topicsStringBuilder = new StringBuilder();

		for (String t : topics) {
			topicsStringBuilder.append('/').append(encode(t));
		}
		return topicsStringBuilder.toString();
	}

	// Get Hot Topics

	public String getHotTopics() throws RestFulException {
		return client.getResponse(get_hot_topics);
	}

	// Get Sections

	public String getSections() throws RestFulException {
		return client.getResponse(String.format("%s/sections.json", this.configDir));
	}
	
	public String getConversion() throws RestFulException {
		return client.getResponse(String.format("%s/upconversion.json", this.configDir));
	}
	
	public String getConversionIcon() {
		return String.format("%s%s/upconversion.png", host, this.configDir);
	}

	// === Social feature =====
	
	public SocialResponse<RealSummaryObjectized> getRealSummary(SocialRequest[] credentials, Perspective perspective, int offset, int limit, String topic,
			RawInputHandler<RealSummaryObjectized> handler) throws RestFulException
	{
		return socialRequest(credentials, String.format("api4_5/%1$s/get_real_summary/%2$d/%3$s/%4$d/%5$d.json", subsystem, perspective.hours(), encode(topic),
				offset, limit), handler);
	}


	/**
	 * Produces one object per credential in array order, mapping userKey to the "serverKey" field,
	 * e.g. [{"networkName":…,"serverKey":…,"userName":…}].
	 */
	private String getPostBody(SocialRequest[] credentials) throws JSONException {
		JSONArray array = new JSONArray();
		
		for (SocialRequest r : credentials) {
			JSONObject obj = new JSONObject();
			obj.put("networkName", r.networkName);
			obj.put("serverKey", r.userKey);
			obj.put("userName", r.userName);
			
			array.put(obj);
		}
		
		return array.toString();
	}

	/**
	 * Any exception, including one from building the body or a null credentials array, is caught
	 * and returned as a SocialResponse with status 0, so callers must check exception rather than
	 * rely on a throw.
	 */
	private <T> SocialResponse<T> socialRequest(SocialRequest[] credentials, String method, RawInputHandler<T> handler) {

		try {
			RestFulClient.GenericResponse<T> r = socialClient.postResponse(method, getPostBody(credentials), handler, null);
			return new SocialResponse<T>(r.response, r.statusCode, r.e);
		} catch (Exception e) {
			return new SocialResponse<T>(null, 0, e);
		}
	}

	public SocialRegistrationResponse register(String networkName, String userAccessToken, String userAccessSecret)
	{
		JSONObject body = new JSONObject();
		try {
			body.put("networkName", networkName);
			body.put("accessToken", userAccessToken);
			body.put("accessSecret", userAccessSecret);
		} catch (JSONException e) {
			// Rethrown unchecked so register keeps no throws clause.
			throw new RuntimeException(e);
		}
		RestFulClient.GenericResponse<String> r = socialClient.postResponse(socialRegister, body.toString());

		// Unlike socialRequest, transport failures here arrive through r.e and statusCode, not a
		// caught exception.
		return new SocialRegistrationResponse(r.response, r.statusCode, r.e);
	}

	public byte[] fetchUrlData(String url) throws RestFulException {
		// URLs under the static host go through client, which carries the shared headers and
		// reports errors; any other URL goes through genericClient with no extra headers.
		return url.startsWith(host) ? client.getResponseData(url) : genericClient.getResponseData(url);
	}
	
	public String fetchUrlString(String url) throws RestFulException {
		return genericClient.getResponse(url);
	}

	public static void loadArticleIntoView(long itemID, WebView webView) {
		loadArticleIntoView(itemID, invokationFormat_GetXHtmlPreview, webView);
	}

	public static void loadArticleIntoView(long itemID, String previewUrlFormat, WebView webView) {
		// The host is joined to the format before formatting, so item 42 with the default format
		// yields host plus "api/get_XHTML_Preview/style3/42.htm".
		String url = String.format(host + previewUrlFormat, itemID);
		HashMap<String, String> headers = new HashMap<String, String>(2);
		headers.put("Authorization", "Basic <BASE64_CREDENTIALS>");
		// Sends the configured locale with the page request, read from the static set by the
		// latest constructor.
		headers.put("X-RIVERSIP-LOCALE", previewLocale);
		webView.loadUrl(url, headers);
	}

	public static String getFacebookLandingPage(long itemID) {
		return String.format(host + "fb_landing.html?itemID=%d", itemID);
	}

	public static String getThumbnailUrl(String thumbnailName) {
		return host + "wimg/" + thumbnailName;
	}

	/**
	 * With a null delegate the error is silently dropped.
	 */
	private void reportError(boolean social, Exception e) {
		if (delegate != null) {
			delegate.onError(social, e);
		}
	}

	private class RegularDelegate implements RestFulClientDelegate {

		@Override
		public void onError(Exception e) {

			reportError(false, e);
		}
	}

	private class SocialDelegate implements RestFulClientDelegate {

		@Override
		public void onError(Exception e) {
			reportError(true, e);

		}

	}
}
