/*
 * Runs news-API requests off the main thread as an Android IntentService and reports each one to a
 * caller's ResultReceiver. Callers build an Intent with a static generateIntent_ or goFetch
 * method. The service dispatches on the command extra, and the matching handler calls the shared
 * RiversipClient and sends SERVICE_RUNNING, then SERVICE_FINISHED or SERVICE_ERROR. Summaries are
 * stored in the RiversipApplication and only their lookup keys travel in the result Bundle; search
 * results pass through the application the same way, and other commands put the raw response under
 * RESULT_SUCCESS for the static extract methods to parse. With social summaries enabled,
 * registered Twitter and Facebook credentials send summary, search and notification requests to
 * the social endpoint first, falling back to the plain one.
 */
package com.dravovex.riversip.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.IntentService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.dravovex.StreamUtils;
import com.dravovex.TimeConstants;
import com.dravovex.riversip.R;
import com.dravovex.riversip.ShareWithFacebookActivity;
import com.dravovex.riversip.ShareWithTwitterActivity;
import com.dravovex.riversip.api.Cluster;
import com.dravovex.riversip.api.FiledUnder;
import com.dravovex.riversip.api.RealSummaryObjectized;
import com.dravovex.riversip.api.RiversipClient;
import com.dravovex.riversip.api.RiversipClient.Perspective;
import com.dravovex.riversip.api.RiversipClient.SocialRegistrationResponse;
import com.dravovex.riversip.api.RiversipClient.SocialRequest;
import com.dravovex.riversip.api.RiversipClient.SocialResponse;
import com.dravovex.riversip.api.SearchResults;
import com.dravovex.riversip.extra.RiversipApplication;
import com.dravovex.riversip.extra.SharedData;
import com.solnedex.restfulclient.RestFulClient.RawInputHandler;
import com.solnedex.restfulclient.RestFulException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RiversipService extends IntentService {
	/**
	 * Result codes sent to the ResultReceiver: RUNNING once as each request starts, then FINISHED
	 * or ERROR.
	 */
	public static final int SERVICE_RUNNING = 1, SERVICE_FINISHED = 2, SERVICE_ERROR = 3;
	
	/**
	 * Describes one cached remote file for getRemoteFile: how to download it, the private file
	 * name it is kept under, and a check that rejects cached content that no longer parses.
	 */
	private interface IRemoteFileExecutor {
		public String getRemoteFile() throws RestFulException;
		public String getLocalFileName();
		public boolean validate(String sections);
	}
	
	/**
	 * Command ids carried in the COMMAND extra and switched on in onHandleIntent, so each must
	 * stay distinct. COMMAND_BAD is the default when the extra is missing, which falls to the
	 * error branch.
	 */
	private static final int COMMAND_Autocomplete = 2, COMMAND_Search = 3, COMMAND_BAD = -1,
		COMMAND_IOsConfig = 1,
		COMMAND_GetHotTopics = 7, COMMAND_GetSections = 8, COMMAND_GetVideos = 9,
		COMMAND_GetNotifications = 10, COMMAND_GetConversion = 11, COMMAND_GetInternetLocation = 12;

	/**
	 * Fixed perspective value used only as part of the storage key for notification summaries,
	 * which have no real perspective.
	 */
	private static final int NOTIFICATION_PERSPECTIVE = 999;
	private static final int COMMAND_GetCluster = 5, COMMAND_GetRealSummary = 6;	
	
	/**
	 * Extra keys shared by the intent builders and the handlers that read them; a builder and its
	 * handler must use the same key.
	 */
	private static final String REQUEST_COMMAND_EXTRA = "COMMAND", REQUEST_RECEIVER_EXTRA = "RiversipReceiver",
		INTENTVAR_TOPIC = "INTENTVAR_TOPIC", INTENTVAR_PERSPECTIVE = "INTENTVAR_PERSPECTIVE",
		INTENTVAR_ID = "INTENTVAR_ID", INTENTVAR_FROM_INDEX = "INTENTVAR_FROM_INDEX",
		INTENTVAR_HOW_MANY = "INTENTVAR_HOW_MANY";
	
	/**
	 * Bundle key for the payload of every non-summary result: a raw response string, or for search
	 * the application key of the results.
	 */
	private static final String RESULT_SUCCESS = "RESULT_REALSUMMARY";
	
	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public RiversipService() {
		super("RiversipService");
	}
	
	/**
	 * Each builder addresses this service, sets the command and the receiver, and adds only the
	 * extras its handler reads; the caller still has to start the service.
	 */
	public static Intent generateIntent_IOsConfig(Context context, ResultReceiver receiver) {
		Intent intent = new Intent(context, RiversipService.class);
		intent.putExtra(REQUEST_COMMAND_EXTRA, COMMAND_IOsConfig);
		intent.putExtra(REQUEST_RECEIVER_EXTRA, receiver);
		return intent;
	}
	
	public static Intent generateIntent_AutoComplete(Context context, ResultReceiver receiver, String topic) {
		Intent intent = new Intent(context, RiversipService.class);
		intent.putExtra(REQUEST_COMMAND_EXTRA, COMMAND_Autocomplete);
		intent.putExtra(REQUEST_RECEIVER_EXTRA, receiver);
		intent.putExtra(INTENTVAR_TOPIC, topic);		
		return intent;
	}
	
	public static Intent generateIntent_Search(Context context, ResultReceiver receiver, String topic) {
		Intent intent = new Intent(context, RiversipService.class);
		intent.putExtra(REQUEST_COMMAND_EXTRA, COMMAND_Search);
		intent.putExtra(REQUEST_RECEIVER_EXTRA, receiver);
		intent.putExtra(INTENTVAR_TOPIC, topic);
		// The social flag is read when the intent is built, so a later change to SharedData does
		// not affect an intent already queued.
		intent.putExtra("isSocial", SharedData.isSocialSummaryEnabled);
		return intent;
	}
	
	public static Intent generateIntent_GetCluster(Context context, ResultReceiver receiver, long id) {
		Intent intent = new Intent(context, RiversipService.class);
		intent.putExtra(REQUEST_COMMAND_EXTRA, COMMAND_GetCluster);
		intent.putExtra(REQUEST_RECEIVER_EXTRA, receiver);
		intent.putExtra(INTENTVAR_ID, id);
		return intent;
	}
	
	/**
	 * The perspective travels as its enum name and is turned back with Perspective.valueOf. One
	 * topic means a single-topic summary; any other count is treated as My News by the handler.
	 */
	public static Intent generateIntent_GetRealSummary(Context context, ResultReceiver receiver, Perspective perspective, int fromIndex, int howMany, String... topics) {
		Intent intent = new Intent(context, RiversipService.class);
		intent.putExtra(REQUEST_COMMAND_EXTRA, COMMAND_GetRealSummary);
		intent.putExtra(REQUEST_RECEIVER_EXTRA, receiver);		
		intent.putExtra(INTENTVAR_PERSPECTIVE, perspective.toString());
		intent.putExtra(INTENTVAR_FROM_INDEX, fromIndex);
		intent.putExtra(INTENTVAR_HOW_MANY, howMany);
		intent.putExtra(INTENTVAR_TOPIC, topics);
		intent.putExtra("isSocial", SharedData.isSocialSummaryEnabled);
		return intent;
	}

	public static Intent generateIntent_GetHotTopics(Context context, ResultReceiver receiver) {
		Intent intent = new Intent(context, RiversipService.class);
		intent.putExtra(REQUEST_COMMAND_EXTRA, COMMAND_GetHotTopics);
		intent.putExtra(REQUEST_RECEIVER_EXTRA, receiver);		
		return intent;
	}	

	public static Intent generateIntent_GetSections(Context context, ResultReceiver receiver) {
		Intent intent = new Intent(context, RiversipService.class);
		intent.putExtra(REQUEST_COMMAND_EXTRA, COMMAND_GetSections);
		intent.putExtra(REQUEST_RECEIVER_EXTRA, receiver);		
		return intent;
	}	
	
	public static Intent generateIntent_GetConversions(Context context, ResultReceiver receiver) {
		Intent intent = new Intent(context, RiversipService.class);
		intent.putExtra(REQUEST_COMMAND_EXTRA, COMMAND_GetConversion);
		intent.putExtra(REQUEST_RECEIVER_EXTRA, receiver);		
		return intent;
	}	

	public static Intent generateIntent_GetInternetLocation(Context context, ResultReceiver receiver) {
		Intent intent = new Intent(context, RiversipService.class);
		intent.putExtra(REQUEST_COMMAND_EXTRA, COMMAND_GetInternetLocation);
		intent.putExtra(REQUEST_RECEIVER_EXTRA, receiver);		
		return intent;
	}	
	
	/**
	 * Lets a caller show a stored summary without starting the service, given the same extras a
	 * GetRealSummary intent carries. Returns null when nothing is stored under the topic,
	 * perspective hours and default type, or when summaryIsFineForNow rejects what is stored.
	 */
	@SuppressWarnings("unchecked")
	public static RealSummaryObjectized getOptionalSummaryBeforeLaunchingService(Context context, Bundle extras) {
		RiversipApplication app = (RiversipApplication) context.getApplicationContext();
		String[] topics = extras.getStringArray(INTENTVAR_TOPIC);
		Perspective perspective = Perspective.valueOf(extras.getString(INTENTVAR_PERSPECTIVE));
		int fromIndex = extras.getInt(INTENTVAR_FROM_INDEX, 0);
		int howMany = extras.getInt(INTENTVAR_HOW_MANY, 0);
		
		// Any topic count other than one looks up the My News entry.
		String topic = topics.length == 1 ? topics[0] : "My News";
		RealSummaryObjectized ret = app.getStoredSummary(topic, (int)perspective.hours(), RealSummaryObjectized.SUMMARY_TYPE_DEFAULT);
		if (!summaryIsFineForNow(ret, fromIndex, howMany))
			ret = null;
		return ret;
	}
	
	/**
	 * A stored summary can be reused when it is under a minute old and either holds every cluster
	 * the requested page needs or already holds all the server has. Example: fromIndex 20 and
	 * howMany 10 need 30 clusters; 25 stored clusters pass only if maxResults is also 25.
	 */
	public static boolean summaryIsFineForNow(RealSummaryObjectized ret, int fromIndex, int howMany) {
		return ret != null && System.currentTimeMillis() - ret.localCreationTime < TimeConstants.MINUTE_MILLIS &&
			(ret.getClusters().size() >= fromIndex + howMany || ret.maxResults == ret.getClusters().size());
	}
	
	/**
	 * Reads the topic, perspective and type that getSummaryCore put in the result bundle and uses
	 * them as the key into the application's summary store.
	 */
	public static RealSummaryObjectized extractSummary(Context context, Bundle bundle) {
		RiversipApplication app = (RiversipApplication) context.getApplicationContext();		
		String topic = bundle.getString("topic");
		int perspective = bundle.getInt("perspective");
		int type = bundle.getInt("type"); 
		return app.getStoredSummary(topic, perspective, type);
	}
	
	/**
	 * Parses the cluster text that getCluster sent on success.
	 */
	public static Cluster extractCluster(Bundle resultData) {
		String clusterData = resultData.getString(RESULT_SUCCESS);
		return RiversipEngine.getCluster(clusterData);
	}
	
	/**
	 * The bundle carries only the key getSearch stored the results under; the results themselves
	 * come from the application through getStupidAndroidOnce.
	 */
	public static SearchResults extractSearchResults(Context context, Bundle resultData) {
		String key = resultData.getString(RESULT_SUCCESS);
		
		RiversipApplication app = (RiversipApplication) context.getApplicationContext();
		return (SearchResults) app.getStupidAndroidOnce(key);
	}	
	
	public static String extractXHTML(Bundle resultData) {
		return resultData.getString(RESULT_SUCCESS);
	}

	public static String[] extractHotTopics(Bundle resultData) {
		String topics = resultData.getString(RESULT_SUCCESS);
		return RiversipEngine.getTopics(topics);
	}
	
	/**
	 * Any parse failure, like a missing payload, yields an empty map rather than an exception.
	 */
	public static Map<String, Object> extractConfig(Bundle resultData) {
		try {
			String config = resultData.getString(RESULT_SUCCESS);
			if (config != null)
				return RiversipEngine.getConfig(config);
		} catch (Exception e) { }
		return Collections.emptyMap();
	}
	
	/**
	 * Parses the location from the page getInternetLocation returned, whether fresh or cached.
	 */
	public static String extractInternetLocation(Bundle resultData) {
		String html = resultData.getString(RESULT_SUCCESS);
		return RiversipEngine.extractInternetLocation(html);
	}
	
	/**
	 * Reuses the GetRealSummary extras and only swaps the command, so getVideos reads the same
	 * topic, perspective and paging values; this method starts the service itself.
	 */
	public static void goFetchVideos(Context context, ResultReceiver receiver, Perspective perspective, int fromIndex, int howMany, String...topics) {
		Intent intent = generateIntent_GetRealSummary(context, receiver, perspective, fromIndex, howMany, topics);
		intent.putExtra(REQUEST_COMMAND_EXTRA, COMMAND_GetVideos);
		context.startService(intent);
	}
	
	/**
	 * Builds and starts a notifications request; no topic or perspective is sent because
	 * getNotifications supplies fixed ones.
	 */
	public static void goFetchNotifications(Context context, ResultReceiver receiver, int fromIndex, int howMany) {
		Intent intent = new Intent(context, RiversipService.class);
		intent.putExtra(REQUEST_COMMAND_EXTRA, COMMAND_GetNotifications);
		intent.putExtra(REQUEST_RECEIVER_EXTRA, receiver);		
		intent.putExtra(INTENTVAR_FROM_INDEX, fromIndex);
		intent.putExtra(INTENTVAR_HOW_MANY, howMany);				
		intent.putExtra("isSocial", SharedData.isSocialSummaryEnabled);		
		context.startService(intent);
	}

	/**
	 * Set from the application on the first intent and reused for later ones, which IntentService
	 * handles one at a time on its worker thread.
	 */
	RiversipClient m_client = null;
	
	@Override
	protected void onHandleIntent(Intent intent) {
		ResultReceiver receiver = intent.getParcelableExtra(REQUEST_RECEIVER_EXTRA);
		if (m_client == null) {
			RiversipApplication riversipApplication = (RiversipApplication)getApplication();
			m_client = riversipApplication.getClient();
		}
		
		// RUNNING goes out before any network work, so the receiver hears of every request, even
		// one that later fails.
		int command = intent.getIntExtra(REQUEST_COMMAND_EXTRA, COMMAND_BAD);
		receiver.send(SERVICE_RUNNING, Bundle.EMPTY);
		// Social credentials are resolved once here and shared by the summary, search and
		// notification handlers; an empty list means plain server requests only.
		List<SocialRequest> socialNetworks = checkSocialRegistration(intent);
		try {
			switch (command) {
				case COMMAND_GetRealSummary: getRealSummary(intent, receiver, socialNetworks); break;
				case COMMAND_GetCluster: getCluster(intent, receiver); break;
				case COMMAND_IOsConfig: getIosConfig(receiver); break;
				case COMMAND_Autocomplete: getAutoComplete(intent, receiver); break;
				case COMMAND_Search: getSearch(intent, receiver, socialNetworks); break;
				case COMMAND_GetHotTopics: getHotTopics(intent, receiver); break;
				case COMMAND_GetSections: getSections(intent, receiver); break;
				case COMMAND_GetVideos: getVideos(intent, receiver); break;
				case COMMAND_GetNotifications: getNotifications(intent, receiver, socialNetworks); break;
				case COMMAND_GetConversion: getConversions(receiver); break;
				case COMMAND_GetInternetLocation: getInternetLocation(receiver); break;
				default: receiver.send(SERVICE_ERROR, Bundle.EMPTY); break;
			}
		} catch (Exception e) {
			// Any exception from a handler, including RestFulException, becomes SERVICE_ERROR with
			// an empty bundle, so a receiver does not get FINISHED for a handler that threw.
			receiver.send(SERVICE_ERROR, Bundle.EMPTY);				
		}
	}
	
	/**
	 * Builds the SocialRequest list for networks with a complete registration. Credential arrays
	 * hold access token, access secret, user name and server key in slots 0 to 3. A network with a
	 * token and secret but no user name or server key is registered with the server now and left
	 * out of this request. Returns an empty list when the intent's social flag is off.
	 */
	private List<SocialRequest> checkSocialRegistration(Intent intent) {
		List<SocialRequest> socialNetworks;
		if (intent.getBooleanExtra("isSocial", false)) {
			SocialHandlerWrapper handlers[] = new SocialHandlerWrapper[] { new TwitterWrapper(), new FacebookWrapper() };
			socialNetworks = new ArrayList<SocialRequest>(handlers.length);
			
			for (SocialHandlerWrapper handler : handlers) {
				String registrationPackage[] = handler.networkCredentials(this);
				
				// Without both token and secret the network has no sign-in and is skipped.
				if (registrationPackage[0] != null && registrationPackage[1] != null) {
					String networkName = handler.networkName();
					if (registrationPackage[2] == null || registrationPackage[3] == null)
						register(networkName, registrationPackage[0], registrationPackage[1]);
					else {
						String userName = registrationPackage[2];
						String serverKey = registrationPackage[3];
						if (userName != null && serverKey != null) {
							socialNetworks.add(new SocialRequest(networkName, userName, serverKey));
						}
					}
				}
			}
		} else { 
			socialNetworks = Collections.emptyList();
		}
		return socialNetworks;
	}
	
	/**
	 * Asks the server to register the network's access token and secret. A 403 triggers the
	 * sign-out prompt; otherwise a returned server key is saved through the network's wrapper
	 * together with the user name.
	 */
	private void register(String networkName, String accessToken, String accessSecret) {
		SocialRegistrationResponse registration = m_client.register(networkName, accessToken, accessSecret);
		
		// 403 means an unknown or invalid social user: ask the user whether to sign out
		if (registration.responseCode == 403)
			handleSocial403(networkName);
		else if (registration.getServerKey() != null)
			wrapperForNetwork(networkName).register(this, registration.getUserName(), registration.getServerKey());
	}

	/**
	 * Called on the service thread, so the dialog is posted to the UI thread of the activity on
	 * top at that moment; with no such activity nothing is shown.
	 */
	private void handleSocial403(final String networkName) {
		final Activity topActivity = RiversipApplication.topActivity();		
		if (topActivity != null) {
			topActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {	
					if (RiversipApplication.isAppInForeground()) { //if the application has shifted to the background, the user shouldn't be spammed when he returns to the app
						// The top activity is read again when the runnable runs, since it may have
						// changed after the post.
						Activity realTopActivity = RiversipApplication.topActivity();
						if (realTopActivity != null)
							handleSocial403(realTopActivity, networkName);
					}
				}
			});
		}
	}
	
	/**
	 * Offers three choices: sign in again, which signs out before signing in; forget the network,
	 * which only signs out; or cancel, which just closes the dialog.
	 */
	private static void handleSocial403(final Activity topActivity, final String networkName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(topActivity);
		builder.setMessage(topActivity.getString(R.string.social_verification_error_social_network, networkName));
		builder.setCancelable(true); //we allow back even if nothing was selected
		
		builder.setPositiveButton(topActivity.getString(R.string.signin), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();			
				wrapperForNetwork(networkName).signOut(topActivity);
				wrapperForNetwork(networkName).signIn(topActivity);
			}
	    });
 
		builder.setNegativeButton(topActivity.getString(R.string.forget_social_network, networkName), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				wrapperForNetwork(networkName).signOut(topActivity);				
			}
		});
		
		builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();				
			}
		});
		
		builder.show();
	}

	/**
	 * A response carrying an exception is logged and rejected; otherwise only 2xx codes count.
	 * Example: 204 passes, 304 and 403 do not.
	 */
	private static boolean responseIsOk(SocialResponse<?> response) {
		boolean ret = false;		
		if (response.exception != null) {
			Log.w("RiversipService", response.exception);
		}
		else if (response.responseCode >= 200 && response.responseCode < 300)
			ret = true;
		return ret;	
	}
	
	/**
	 * Picks the getter by topic count: one topic fetches that topic's summary and stores it under
	 * the topic name, several fetch My News and store it under the localized My News label.
	 */
	private void getRealSummary(Intent intent, ResultReceiver receiver, List<SocialRequest> socialNetworks) throws RestFulException {
		String[] topics = intent.getStringArrayExtra(INTENTVAR_TOPIC);
		Perspective perspective = Perspective.valueOf(intent.getStringExtra(INTENTVAR_PERSPECTIVE));
		
		
		String topic;
		SummaryGetter getter;
		if (topics.length == 1) {
			topic = topics[0];
			getter = new GetSummaryWrapper(perspective, topic);
		} else {
			topic = getString(R.string.riversip_tab_mynews);
			getter = new GetMyNewsWrapper(perspective, topics);
		}
		
		getSummaryCore(intent, receiver, socialNetworks, getter, (int)perspective.hours(), topic, RealSummaryObjectized.SUMMARY_TYPE_DEFAULT);
	}

	/**
	 * Shared by summaries, videos and notifications. Tries the social endpoint when networks are
	 * given, falls back to the plain endpoint, converts the raw result, merges earlier pages on
	 * paging requests, post-processes, stores the summary in the application and sends only its
	 * key fields to the receiver.
	 */
	private void getSummaryCore(Intent intent, ResultReceiver receiver,	List<SocialRequest> socialNetworks, SummaryGetter getter, int iPerspective, String topic, int summaryType)
			throws RestFulException {
		RealSummaryObjectized ret = null;
		int fromIndex = intent.getIntExtra(INTENTVAR_FROM_INDEX, 0);
		int howMany = intent.getIntExtra(INTENTVAR_HOW_MANY, 0);
		
		// Label passed to getRealSummaryObjectized; it becomes Social Server only when the social
		// response is used.
		String originatingServer = "Main Server";
		
		if (socialNetworks.size() > 0) {
			SocialResponse<RealSummaryObjectized> response = getter.getSummary(socialNetworks.toArray(new SocialRequest[0]), fromIndex, howMany);
			if (response != null) {
				// A 403 from the social endpoint invalidates every network in the request, not
				// just one, and the plain endpoint is used instead.
				if (response.responseCode == 403) {
					for (SocialRequest req : socialNetworks)
						wrapperForNetwork(req.networkName).invalidateSocial(this);
				} else if (responseIsOk(response)) {
					originatingServer = "Social Server";
					ret = response.response;			
				}
			}
		}
		
		// Reached when no networks were given or the social call returned null, 403 or a non-2xx
		// response.
		if (ret == null)
			ret = getter.getSummary(fromIndex, howMany);		
		
		RealSummaryObjectized summary = RiversipEngine.getRealSummaryObjectized(ret, topic, originatingServer, iPerspective, summaryType);
		
		RiversipApplication app = (RiversipApplication) getApplication();
		// A later page needs the earlier pages from the stored summary. If none is stored, or its
		// creationDate differs from the new page's, the first fromIndex items are fetched again
		// from the plain endpoint. Example: fromIndex 20 with a mismatched store refetches items 0
		// to 19 before merging.
		if (fromIndex != 0) {
			RealSummaryObjectized storedSummary = app.getStoredSummary(topic, iPerspective, summaryType);
			if (storedSummary == null || storedSummary.creationDate != summary.creationDate) {
				ret = getter.getSummary(0, fromIndex);		
				storedSummary = RiversipEngine.getRealSummaryObjectized(ret, topic, "Main Server", iPerspective, summaryType);
			}
			
			// Combines the earlier pages with the new page before storing; a first page skips this
			// and is stored as fetched.
			RiversipEngine.prependSummary(summary, storedSummary);
		}
		
		getter.postProcess(summary);
		
		// Stored before sending, because the receiver finds the summary through extractSummary
		// using the bundle keys below.
		app.storeSummary(summary);
		
		Bundle bundle = new Bundle();
		bundle.putString("topic", topic);
		bundle.putInt("perspective", iPerspective);
		bundle.putInt("type", summaryType);		
		receiver.send(SERVICE_FINISHED, bundle);
	}

	/**
	 * Fetch strategy used by getSummaryCore: a plain fetch, a fetch on behalf of social networks,
	 * and a step run on the final summary before it is stored.
	 */
	private static interface SummaryGetter {
		RealSummaryObjectized getSummary(int fromIndex, int howMany) throws RestFulException;
		SocialResponse<RealSummaryObjectized> getSummary(SocialRequest[] requests, int fromIndex, int howMany) throws RestFulException;
		void postProcess(RealSummaryObjectized ret);
	}
	
	/**
	 * Summary for a single topic. Its postProcess sorts each cluster's related items and adds the
	 * summary's topic URIs to the application's nonStarrableTopics collection.
	 */
	private class GetSummaryWrapper implements SummaryGetter {
		final Perspective perspective;
		final String topic;
		
		public GetSummaryWrapper(Perspective perspective, String topic) {
			this.perspective = perspective;
			this.topic = topic;
		}

		@Override
		public RealSummaryObjectized getSummary(int fromIndex, int howMany) throws RestFulException { 
			return m_client.Invoke_GetRealSummary(perspective, fromIndex, howMany, topic, SummaryRawInputWrapper.instance);
		}
		
		@Override
		public SocialResponse<RealSummaryObjectized> getSummary(SocialRequest[] requests, int fromIndex, int howMany) throws RestFulException {
			return m_client.getRealSummary(requests, perspective, fromIndex, howMany, topic, SummaryRawInputWrapper.instance);
		}

		@Override
		public void postProcess(RealSummaryObjectized ret) {
			floatSources(ret);
			RiversipApplication.nonStarrableTopics().addAll(ret.getTopicsUris());
		}		
	}
	
	/**
	 * Video summaries use the plain endpoint only; the social fetch returns null, and getVideos
	 * passes no networks so getSummaryCore never calls it.
	 */
	private class GetVideosWrapper implements SummaryGetter {
		private final String topic;
		private final Perspective perspective;

		public GetVideosWrapper(String topic, Perspective perspective) {
			this.topic = topic;
			this.perspective = perspective;
		}

		@Override
		public RealSummaryObjectized getSummary(int fromIndex, int howMany) throws RestFulException {
			RiversipApplication app = (RiversipApplication) getApplication();
			// Reads the location from the application session under the internetLocation key and
			// passes it to the videos call.
			String location = (String) app.getStupidAndroidSession("internetLocation");
			return m_client.getVideos(location, perspective, fromIndex, howMany, topic, SummaryRawInputWrapper.instance);
		}
		
		@Override
		public void postProcess(RealSummaryObjectized ret) { }

		@Override
		public SocialResponse<RealSummaryObjectized> getSummary( SocialRequest[] requests, int fromIndex, int howMany) throws RestFulException {
			return null;
		}
	}
	
	/**
	 * My News summary across several topics; its postProcess also moves a matching filed-under
	 * topic to the end of each cluster's list.
	 */
	private class GetMyNewsWrapper implements SummaryGetter {
		final Perspective perspective;
		final String[] topics;
		
		public GetMyNewsWrapper(Perspective perspective, String[] topics) {
			this.perspective = perspective; this.topics = topics;
		}
		
		@Override
		public RealSummaryObjectized getSummary(int fromIndex, int howMany) throws RestFulException {
			return m_client.getMyNews(perspective, fromIndex, howMany, topics, SummaryRawInputWrapper.instance);
		}

		@Override
		public SocialResponse<RealSummaryObjectized> getSummary(SocialRequest[] requests, int fromIndex, int howMany) throws RestFulException {
			return m_client.getMyNews(requests, perspective, fromIndex, howMany, topics, SummaryRawInputWrapper.instance);
		}

		@Override
		public void postProcess(RealSummaryObjectized ret) {
			RiversipService.this.floatSourcesAndTopics(ret, topics);
		}
	}
	
	/**
	 * Notifications take no topic or perspective; getNotifications supplies the fixed store key.
	 */
	private class GetNotificationsWrapper implements SummaryGetter {
		@Override
		public RealSummaryObjectized getSummary(int fromIndex, int howMany) throws RestFulException {
			return m_client.getNotifications(fromIndex, howMany, SummaryRawInputWrapper.instance);
		}
		
		@Override
		public void postProcess(RealSummaryObjectized ret) { }

		@Override
		public SocialResponse<RealSummaryObjectized> getSummary(SocialRequest[] socialRequests, int fromIndex, int howMany) throws RestFulException {
			return m_client.getNotifications(socialRequests, fromIndex, howMany, SummaryRawInputWrapper.instance);
		}
	}
	
	/**
	 * Sorts each cluster's related items in place with SourceComparator.
	 */
	private void floatSources(RealSummaryObjectized summary) {
		List<Cluster> clusters = summary.getClusters();
		for (Cluster cur : clusters) 
			Collections.sort(cur.getRelatedItems(), SourceComparator.instance);		
	}
	
	/**
	 * Besides sorting related items, swaps the first filed-under entry whose _1 is one of the
	 * requested topics into the last position. Example: entries A, B, C with B requested become A,
	 * C, B. Only the first match in each cluster moves.
	 */
	private void floatSourcesAndTopics(RealSummaryObjectized summary, String[] topics) {
		List<Cluster> clusters = summary.getClusters();
		List<String> topicsWrapper = Arrays.asList(topics);
		for (Cluster cur : clusters) {
			Collections.sort(cur.getRelatedItems(), SourceComparator.instance);
			List<FiledUnder> filedUnder = cur.getFiledUnder();
			for (int i = 0; i < filedUnder.size(); i++) {
				FiledUnder curTopic = filedUnder.get(i);
				// Arrays.asList gives a list view over the array, so contains compares with equals
				// against the topic strings.
				if (topicsWrapper.contains(curTopic._1)) {
					Collections.swap(filedUnder, filedUnder.size() - 1, i);
					break;
				}
			}
		}
	}	
	
	/**
	 * On success the raw cluster text is sent, and extractCluster parses it on the receiver side.
	 */
	private void getCluster(Intent intent, ResultReceiver receiver) throws RestFulException {
		long id = intent.getLongExtra(INTENTVAR_ID, -1);
		String result = m_client.Invoke_GetCluster_AsString(id);
		// The server reports a missing cluster as plain text rather than an error status. It is
		// matched ignoring case and the line end the reader adds.
		if (result.trim().equalsIgnoreCase("Error - cluster was not found"))
			receiver.send(SERVICE_ERROR, Bundle.EMPTY);
		else {
			Bundle bundle = new Bundle();
			bundle.putString(RESULT_SUCCESS, result);
			receiver.send(SERVICE_FINISHED, bundle);			
		}
	}
	
	/**
	 * Sends the raw hot-topics text; extractHotTopics parses it on the receiver side.
	 */
	private void getHotTopics(Intent intent, ResultReceiver receiver) throws RestFulException {
		String result = m_client.getHotTopics();
		Bundle bundle = new Bundle();
		bundle.putString(RESULT_SUCCESS, result);
		receiver.send(SERVICE_FINISHED, bundle);			
	}	
	
	/**
	 * Cached for a day as sections.json; cached text is reused only if getTopicsUnsafe parses it
	 * to a non-null array.
	 */
	private void getSections(Intent intent, ResultReceiver receiver) throws RestFulException {
		getRemoteFile(receiver, new IRemoteFileExecutor() {	
			@Override public String getLocalFileName() { return "sections.json";  }			
			@Override public String getRemoteFile() throws RestFulException { return m_client.getSections(); }				
			
			@Override
			public boolean validate(String result) {
				String[] sections = RiversipEngine.getTopicsUnsafe(result);
				return sections != null;
			}	
		});
	}		

	/**
	 * Only the first topic is used and social networks are left out; the summary is stored under
	 * the video type rather than the default type.
	 */
	private void getVideos(Intent intent, ResultReceiver receiver) throws RestFulException {
		String[] topics = intent.getStringArrayExtra(INTENTVAR_TOPIC);
		Perspective perspective = Perspective.valueOf(intent.getStringExtra(INTENTVAR_PERSPECTIVE));		
		
		String topic = topics[0];
		SummaryGetter getter = new GetVideosWrapper(topic, perspective);
		List<SocialRequest> socialNetworks = Collections.emptyList();
		getSummaryCore(intent, receiver, socialNetworks, getter, (int)perspective.hours(), topic, RealSummaryObjectized.SUMMARY_TYPE_VIDEO);		
	}

	/**
	 * Stored under the topic Notifications and the fixed NOTIFICATION_PERSPECTIVE, which
	 * extractSummary receives back in the bundle.
	 */
	private void getNotifications(Intent intent, ResultReceiver receiver, List<SocialRequest> socialNetworks) throws RestFulException {
		getSummaryCore(intent, receiver, socialNetworks, new GetNotificationsWrapper(), NOTIFICATION_PERSPECTIVE, "Notifications", RealSummaryObjectized.SUMMARY_TYPE_NOTIFICATIONS);
	}	

	/**
	 * Tries the social search first as getSummaryCore does, including invalidating every network
	 * on 403. The results are handed over through the application under a key built from the term,
	 * and only that key goes in the bundle.
	 */
	private void getSearch(Intent intent, ResultReceiver receiver, List<SocialRequest> socialNetworks) throws RestFulException {
		SearchResults ret = null;		
		String term = intent.getStringExtra(INTENTVAR_TOPIC);
		
		if (socialNetworks.size() > 0) {
			SocialResponse<SearchResults> response = m_client.Invoke_Search(socialNetworks.toArray(new SocialRequest[0]), term, SearchRawInputWrapper.instance);
			if (response != null) {
				if (response.responseCode == 403) {
					for (SocialRequest req : socialNetworks)
						wrapperForNetwork(req.networkName).invalidateSocial(this);
				} else if (responseIsOk(response)) {
					ret = response.response;
				}
			}
		}
		if (ret == null)
			ret = m_client.Invoke_Search(term, SearchRawInputWrapper.instance);
		
		RiversipApplication application = (RiversipApplication) getApplication();
		// Two searches for the same term use the same key.
		String key = "riversipservice.searchresults." + term;
		application.putStupidAndroidOnce(key, ret);
		Bundle bundle = new Bundle();
		bundle.putString(RESULT_SUCCESS, key);
		receiver.send(SERVICE_FINISHED, bundle);			
	}
	
	/**
	 * Sends the autocomplete response string as it arrived.
	 */
	private void getAutoComplete(Intent intent, ResultReceiver receiver) throws RestFulException {
		String topic = intent.getStringExtra(INTENTVAR_TOPIC);	
		String result = m_client.Invoke_Autocomplete_AsString(topic);
		Bundle bundle = new Bundle();
		bundle.putString(RESULT_SUCCESS, result);
		receiver.send(SERVICE_FINISHED, bundle);	
	}

	/**
	 * Cached as config.json for a day; a cached copy whose getConfig map is empty is downloaded
	 * again.
	 */
	private void getIosConfig(ResultReceiver receiver) throws RestFulException {
		getRemoteFile(receiver, new IRemoteFileExecutor() {	
			@Override public String getRemoteFile() throws RestFulException { return m_client.Invoke_IOSConfig_AsString(); }	
			@Override public String getLocalFileName() { return "config.json";  }			
			@Override
			public boolean validate(String result) {
				return RiversipEngine.getConfig(result).size() > 0;
			}	
		});
	}

	/**
	 * Cached as conversions.json for a day and checked with the same config parser.
	 */
	private void getConversions(ResultReceiver receiver) throws RestFulException {		
		getRemoteFile(receiver, new IRemoteFileExecutor() {	
			@Override public String getLocalFileName() { return "conversions.json";  }
			@Override public String getRemoteFile() throws RestFulException { return m_client.getConversion(); }			
			@Override
			public boolean validate(String result) {
				return RiversipEngine.getConfig(result).size() > 0;
			}	
		});
	}
	
	/**
	 * Cached for two hours instead of a day; a cached page is kept only if a non-empty location
	 * can be extracted from it.
	 */
	private void getInternetLocation(ResultReceiver receiver) throws RestFulException {
		getRemoteFile(receiver, new IRemoteFileExecutor() {	
			@Override public String getLocalFileName() { return "internet_location.html";  }			
			@Override public String getRemoteFile() throws RestFulException { return m_client.fetchUrlString("http://www.geobytes.com/IpLocator.htm?GetLocation&template=php3.txt"); }	
			
			@Override
			public boolean validate(String result) {
				String location = RiversipEngine.extractInternetLocation(result);
				return location != null && location.length() > 0;
			}	
		}, AlarmManager.INTERVAL_HOUR * 2);
	}	
	
	/**
	 * Default cache lifetime of one day.
	 */
	private void getRemoteFile(ResultReceiver receiver, IRemoteFileExecutor executor) throws RestFulException { getRemoteFile(receiver, executor, AlarmManager.INTERVAL_DAY); }	
	/**
	 * Serves the cached file when it is younger than delta and passes validate, otherwise
	 * downloads it and rewrites the cache. Download failures propagate to onHandleIntent and
	 * become SERVICE_ERROR; file read and write failures are only logged.
	 */
	private void getRemoteFile(ResultReceiver receiver, IRemoteFileExecutor executor, long delta) throws RestFulException {
		String fileName = executor.getLocalFileName();
		File file = getFileStreamPath(fileName);
		// lastModified is 0 for a missing file, so the age check fails and the file is downloaded.
		// Example: with a two-hour delta, a file written three hours ago is also refetched.
		long modify = file.lastModified();

		String result = null;		
		if (System.currentTimeMillis() - modify < delta) {
			FileInputStream input = null;
			try {
				input = new FileInputStream(file);
				result = StreamUtils.read(input, null);					
			} catch (IOException e) {
				e.printStackTrace();
			} finally {			
				if (input != null) {
					try { input.close();
					} catch (IOException e) { e.printStackTrace(); }
				}
			}
		}
		
		// Cached text that no longer validates is treated like a missing file.
		if (result != null && !executor.validate(result)) {			
			result = null;
		}
		
		if (result == null) {
			// validate applies only to cached text; the downloaded string is written and sent as
			// it is.
			result = executor.getRemoteFile();
			FileOutputStream output = null;
			try {
				output = openFileOutput(fileName, MODE_PRIVATE);
				// A failed write leaves the old cache in place, but the fresh result is still
				// sent.
				StreamUtils.write(output, result); 
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (output != null) {
					try { output.close();
					} catch (IOException e) { e.printStackTrace(); }
				}
			}
		}
		
		Bundle bundle = new Bundle();
		bundle.putString(RESULT_SUCCESS, result);
		receiver.send(SERVICE_FINISHED, bundle);			
	}
	
	/**
	 * Returns a new wrapper for the exact, case-sensitive name; any other name gets a NullWrapper
	 * whose actions do nothing.
	 */
	private static SocialHandlerWrapper wrapperForNetwork(String networkName) {
		return networkName.equals("Twitter") ? new TwitterWrapper() :
			networkName.equals("Facebook") ? new FacebookWrapper() : new NullWrapper();
	}
	
	/**
	 * Adapter over each network's share activity statics so the service can treat Twitter and
	 * Facebook alike. networkCredentials must return four slots in the order
	 * checkSocialRegistration reads them.
	 */
	private static interface SocialHandlerWrapper {
		String networkName();
		String[] networkCredentials(Context context);
		void register(Context activity, String userName, String serverKey);
		void invalidateSocial(Context context);
		void signIn(Activity topActivity);
		void signOut(Activity topActivity);
	}

	/**
	 * Used for unknown network names; its four empty credential slots would make
	 * checkSocialRegistration skip it.
	 */
	private static class NullWrapper implements SocialHandlerWrapper {
		@Override public void register(Context activity, String userName, String serverKey) {}
		@Override public void invalidateSocial(Context context) { }

		@Override
		public String networkName() {
			return "NullWrapper";
		}

		@Override
		public String[] networkCredentials(Context context) {
			return new String[4];
		}

		@Override public void signIn(Activity topActivity) {
		}

		@Override public void signOut(Activity topActivity) {
		}	
	}
	
	/**
	 * Forwards every call to ShareWithTwitterActivity; its name must match the Twitter check in
	 * wrapperForNetwork.
	 */
	private static class TwitterWrapper implements SocialHandlerWrapper {
		@Override
		public void register(Context activity, String userName, String serverKey) {
			ShareWithTwitterActivity.register(activity, userName, serverKey);
		}

		@Override
		public String networkName() {
			return "Twitter";
		}

		@Override
		public String[] networkCredentials(Context context) {
			return ShareWithTwitterActivity.getSigningCredentials(context);
		}

		@Override
		public void invalidateSocial(Context context) { 
			ShareWithTwitterActivity.invalidateSocial(context);
		}

		@Override public void signIn(Activity topActivity) { ShareWithTwitterActivity.signin(topActivity); }
		@Override public void signOut(Activity topActivity) { ShareWithTwitterActivity.signout(topActivity); }		
	}

	/**
	 * Forwards every call to ShareWithFacebookActivity; its name must match the Facebook check in
	 * wrapperForNetwork.
	 */
	private static class FacebookWrapper implements SocialHandlerWrapper {
		@Override
		public void register(Context activity, String userName, String serverKey) {
			ShareWithFacebookActivity.register(activity, userName, serverKey);
		}

		@Override
		public void signIn(Activity topActivity) {
			ShareWithFacebookActivity.signin(topActivity);
		}

		@Override
		public void signOut(Activity topActivity) {
			ShareWithFacebookActivity.signout(topActivity);
		}
		
		@Override
		public void invalidateSocial(Context context) {
			ShareWithFacebookActivity.invalidateSocial(context);			
		}

		@Override
		public String networkName() {
			return "Facebook";
		}

		@Override
		public String[] networkCredentials(Context context) {
			return ShareWithFacebookActivity.getSigningCredentials(context);
		}
	}
	
	/**
	 * Holds no state, so one shared instance parses every summary response stream through
	 * RiversipEngine.
	 */
	private static class SummaryRawInputWrapper implements RawInputHandler<RealSummaryObjectized> {
		public static final SummaryRawInputWrapper instance = new SummaryRawInputWrapper();
		
		@Override
		public RealSummaryObjectized acceptRawInput(InputStream stream) throws Exception {
			return RiversipEngine.getRealSummaryFromStream(stream);
		}
	}
	
	/**
	 * Holds no state, so one shared instance parses every search response stream through
	 * RiversipEngine.
	 */
	private static class SearchRawInputWrapper implements RawInputHandler<SearchResults> {
		public static final SearchRawInputWrapper instance = new SearchRawInputWrapper();
		
		@Override
		public SearchResults acceptRawInput(InputStream stream) throws Exception {
			return RiversipEngine.getSearchResults(stream);
		}
	}	
}
