/*
 * Tests the Videos tab of TabsFragmentActivity under Robolectric against a ContentServer that
 * Host.freshProcess provides before each test. Each test opens the tab through openVideosTab. That
 * helper dismisses the welcome screen, switches to the tab and lays the window out so that rows
 * load their thumbnails. The tests then check the list against the JSON the server serves, which
 * serverVideos parses, and against the requests the server recorded. The server field must be set
 * before serverVideos can build its URL. The last test points the "riversip.server" property at a
 * server of its own and then restores it to this one.
 */
package com.dravovex.riversip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.dravovex.riversip.api.RealSummaryObjectized;
import com.dravovex.riversip.api.RelatedItem;
import com.solnedex.components.LoaderImageView;

import contentserver.ContentServer;

import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

/** The football app's Videos tab. */
@RunWith(RobolectricTestRunner.class)
public class VideosTest {

	/**
	 * The server for the current test, which records each request; expected videos are read back
	 * from it, so the assertions follow whatever data it serves.
	 */
	private ContentServer server;

	@Before
	public void freshProcess() {
		// Runs before each test, so every test starts with new app state and a server whose
		// recorded requests start empty.
		server = Host.freshProcess();
	}

	@Test
	public void videosTabShowsTheServersVideosWithThumbnailTitleSourceAndDuration() throws Exception {
		ListView list = openVideosTab();

		// offline the location lookup fails: the form without a country
		assertEquals(1, server.recorded("/premier/api4/root/get_videos_summary/24/Football/0/15.json").size());
		// The same JSON the app fetched, parsed here so that titles, sources and durations are
		// compared with the served data and not with fixed strings.
		RealSummaryObjectized day = serverVideos("/premier/api4/root/get_videos_summary/24/Football/0/15.json");
		// One row per cluster; each row shows the first related item of its cluster, in the same
		// order.
		assertEquals(day.getClusters().size(), list.getChildCount());
		for (int i = 0; i < list.getChildCount(); i++) {
			RelatedItem video = (RelatedItem) day.getClusters().get(i).getRelatedItems().get(0);
			View row = list.getChildAt(i);
			assertEquals(video.title, ((TextView) row.findViewById(R.id.title)).getText().toString());
			String details = ((TextView) row.findViewById(R.id.details)).getText().toString();
			// Minutes and seconds, each padded to two digits: 125 seconds gives 125 / 60 = 2 and
			// 125 % 60 = 5, so "02:05".
			String duration = String.format("%02d:%02d", video.durationSeconds / 60, video.durationSeconds % 60);
			// The details text is also the failure message; only its tail is checked, so whatever
			// precedes the source is free to change.
			assertEquals(details, true, details.endsWith(" | " + video.associatedSource + " | " + duration));
			// the large form of the thumbnail, fetched and shown
			assertEquals(1, server.recorded(new URL(video.thumbnailUrl.replace("/default.jpg", "/0.jpg")).getPath()).size());
			// A non-null drawable shows the fetched bytes were decoded and set on the row's
			// background.
			assertNotNull(((ImageView) row.findViewById(R.id.video_background)).getDrawable());
		}
	}

	@Test
	public void aBackgroundWhoseCachedBytesDoNotDecodeIsFetchedAgain() throws Exception {
		// as on Android, bytes that are no image decode to nothing
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		RelatedItem video = (RelatedItem) serverVideos("/premier/api4/root/get_videos_summary/24/Football/0/15.json").getClusters().get(0).getRelatedItems().get(0);
		String background = video.thumbnailUrl.replace("/default.jpg", "/0.jpg");
		// an error page an earlier load kept in the image cache
		new LoaderImageView(RuntimeEnvironment.getApplication(), (String) null);
		LoaderImageView.setImageDataForURL("<html>Service Unavailable</html>".getBytes("UTF-8"), background);

		ImageView shown = (ImageView) openVideosTab().getChildAt(0).findViewById(R.id.video_background);
		// Exactly one request for the large thumbnail, although bytes for it were already cached,
		// so undecodable cached bytes lead to a new fetch.
		assertEquals(1, server.recorded(new URL(background).getPath()).size());
		// A positive intrinsic width shows a real decoded bitmap and not an empty drawable.
		assertTrue(shown.getDrawable().getIntrinsicWidth() > 0);
	}

	@Test
	public void aCountryFromTheLocationLookupAsksForThatCountrysVideos() throws Exception {
		// the lookup an earlier run made within the last two hours, kept by the app
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("internet_location.html", 0)) {
			// The kept page carries the country code as an iso2 meta tag.
			out.write("<html><head><meta name=\"iso2\" content=\"GB\"></head></html>".getBytes("UTF-8"));
		}
		ListView list = openVideosTab();

		// One summary request in all, so with a country known the app does not also ask for the
		// form without one.
		assertEquals(1, server.recorded("get_videos_summary").size());
		// The api5 form puts the country code in the path ahead of the other segments of the api4
		// form.
		assertEquals(1, server.recorded("/premier/api5/root/get_videos_summary/GB/24/Football/0/15.json").size());
		assertEquals(serverVideos("/premier/api5/root/get_videos_summary/GB/24/Football/0/15.json").getClusters().size(), list.getChildCount());
	}

	@Test
	public void tappingAVideoOpensItsUrlOutsideTheAppAndReportsItOnce() throws Exception {
		ListView list = openVideosTab();
		RelatedItem video = (RelatedItem) serverVideos("/premier/api4/root/get_videos_summary/24/Football/0/15.json").getClusters().get(0).getRelatedItems().get(0);
		TabsFragmentActivity activity = (TabsFragmentActivity) list.getContext();

		// Two taps on the same row; each must start an implicit VIEW intent for the video's uri,
		// which has no component, so the system resolves it outside the app.
		for (int tap = 0; tap < 2; tap++) {
			shadowOf(list).performItemClick(0);
			// Lets the work started by the click finish before the started intent and the report
			// are checked.
			Host.settle();
			Intent opened = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			assertEquals(video.uri, opened.getDataString());
			assertNull(opened.getComponent());
		}
		// a video seen before is not reported again
		assertEquals(1, server.recorded("/premier/api/item_opened.do").size());
		// The report carries the opened uri in its "uuri" header.
		assertEquals(video.uri, server.recorded("/premier/api/item_opened.do").get(0).headers.get("uuri"));
	}

	/** A perspective whose fetch fails shows the error; going back shows the videos kept before. */
	@Test
	public void afterAFailedFetchTheKeptVideosShowAgain() throws Exception {
		// A separate server that this test can stop without affecting the shared one.
		ContentServer own = ContentServer.start(0);
		// Set before the activity is built so the app fetches from the separate server.
		System.setProperty("riversip.server", own.url());
		try {
			ListView list = openVideosTab();
			int videos = list.getAdapter().getCount();
			TabsFragmentActivity activity = (TabsFragmentActivity) list.getContext();
			// The options menu is built by hand so its perspective items can be looked up by id
			// and selected.
			MenuBuilder menu = new MenuBuilder(activity);
			activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
			// Stopped before switching to Week, so that fetch fails.
			own.stop();
			activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.perspective_Week));
			Host.settle();
			// A single row: the error shown in place of the videos.
			assertEquals(1, list.getAdapter().getCount());
			// Going back to Day shows the videos from the first load, although the server is
			// stopped.
			activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.perspective_Day));
			Host.settle();
			assertEquals(videos, list.getAdapter().getCount());
		} finally {
			// Restored even when an assertion fails, so later tests fetch from the shared server
			// again.
			System.setProperty("riversip.server", server.url());
		}
	}

	/**
	 * Opens the Videos tab the way a new user reaches it, settling after each step so fetches and
	 * UI updates finish before the list is read.
	 */
	private ListView openVideosTab() {
		TabsFragmentActivity activity = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		Host.settle();
		// a new user: the welcome screen shows after a moment and is dismissed
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		activity.findViewById(R.id.get_started).performClick();
		Host.settle();
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Videos");
		Host.settle();
		// laid out: the rows in view load their thumbnails
		View decor = activity.getWindow().getDecorView();
		// An exact 480 by 1600 size, tall enough that many rows are laid out and load their
		// thumbnails.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 1600);
		Host.settle();
		// The fragment's tag matches the tab tag set above.
		return ((VideosListFragment) activity.getSupportFragmentManager().findFragmentByTag("Videos")).getListView();
	}

	/**
	 * Reads the JSON straight from the server at the given path, ignoring properties
	 * RealSummaryObjectized does not declare so extra fields do not fail the parse.
	 */
	private RealSummaryObjectized serverVideos(String path) throws Exception {
		return new ObjectMapper().configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.readValue(new URL(server.url() + path), RealSummaryObjectized.class);
	}
}
