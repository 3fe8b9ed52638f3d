/*
 * Robolectric tests that drive the app's screens against the ContentServer returned by
 * Host.freshProcess. They open Top News, tap rows, feed link URLs to the WebView client, pick menu
 * items and follow each started intent into a newly built activity. Then they check titles, loaded
 * URLs, toasts and the requests the server recorded. Host.settle follows each step so that
 * background work finishes before anything is asserted. The helpers find article rows, lay windows
 * out at 480x800 so that list rows exist as views, and read stories straight from the server to
 * compare against what the screens show.
 */
package com.dravovex.riversip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dravovex.riversip.api.Cluster;
import com.dravovex.riversip.api.FiledUnder;
import com.dravovex.riversip.api.RelatedItem;
import com.dravovex.riversip.api.URLQuote;
import com.dravovex.riversip.services.RiversipService;

import androidx.test.platform.app.InstrumentationRegistry;

import contentserver.ContentServer;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reading an article from Top News: preview, previous and next, full page, more coverage, quotes. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

	/** In the data, the story of this article has four articles, one more than a summary holds. */
	private static final long WIDE_STORY = 301;

	/**
	 * Replaced at the start of every test, and again when a test restarts the process.
	 */
	private ContentServer server;
	/**
	 * Set by topNews. follow(main, ...) and rowInView need topNews to have run first.
	 */
	private TabsFragmentActivity main;

	@Before
	public void freshProcess() {
		server = Host.freshProcess();
	}

	@Test
	public void openingAnArticleLoadsItsPreviewAndReportsItOpened() {
		ListView list = topNews();
		int row = storyRows(list).get(0);
		RelatedItem tapped = article(list, row);
		ViewArticleActivity article = open(list, row);

		assertEquals(tapped.title, article.getTitle().toString());
		WebView preview = (WebView) article.findViewById(R.id.webview);
		assertEquals(server.url() + "/premier/api/get_XHTML_Preview/no-grade/" + tapped.itemID + ".htm", shadowOf(preview).getLastLoadedUrl());
		List<ContentServer.Recorded> opened = server.recorded("/api/item_opened.do");
		assertEquals(1, opened.size());
		assertEquals("POST", opened.get(0).method);
		assertEquals(tapped.uri, opened.get(0).headers.get("uuri"));
		// the page gets the credentials the app sends to the server, and the preview's language
		assertEquals(opened.get(0).headers.get("authorization"), shadowOf(preview).getLastAdditionalHttpHeaders().get("Authorization"));
		assertEquals("en", shadowOf(preview).getLastAdditionalHttpHeaders().get("X-RIVERSIP-LOCALE"));
	}

	@Test
	public void previewLinksMoveToThePreviousAndNextStories() {
		ListView list = topNews();
		RelatedItem first = article(list, storyRows(list).get(0));
		RelatedItem second = article(list, storyRows(list).get(1));
		ViewArticleActivity article = open(list, storyRows(list).get(1));
		String api = server.url() + "/premier/api/";

		tapLink(article, api + "left");
		assertEquals(first.title, article.getTitle().toString());
		assertTrue(previewUrl(article).endsWith("/" + first.itemID + ".htm"));
		// "Open in browser" leaves the app with the story now shown
		selectMenuItem(article, R.id.item_open_in_web);
		Intent browser = shadowOf(article).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(first.uri, browser.getDataString());

		tapLink(article, api + "left");
		assertEquals(article.getString(R.string.already_at_first), ShadowToast.getTextOfLatestToast());
		assertEquals(first.title, article.getTitle().toString());

		tapLink(article, api + "right");
		assertEquals(second.title, article.getTitle().toString());
		assertTrue(previewUrl(article).endsWith("/" + second.itemID + ".htm"));
		// each story is reported the first time it is read
		assertEquals(Arrays.asList(second.uri, first.uri), openedUris());
	}

	/** In a new process that no longer holds the article, the restored article screen closes. */
	@Test
	public void anArticleScreenRestoredWithoutItsArticleCloses() {
		ListView list = topNews();
		ViewArticleActivity article = open(list, storyRows(list).get(0));
		Bundle saved = new Bundle();
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(article, saved);
		Host.freshProcess();
		// The restored screen is built from the same intent and saved state after the process
		// restart.
		assertTrue(Robolectric.buildActivity(ViewArticleActivity.class, article.getIntent()).setup(saved).get().isFinishing());
	}

	@Test
	public void theFullPageOfAStoryMovedToSharesAndOpensThatStory() {
		ListView list = topNews();
		RelatedItem first = article(list, storyRows(list).get(0));
		ViewArticleActivity article = open(list, storyRows(list).get(1));
		tapLink(article, server.url() + "/premier/api/left");
		tapLink(article, first.uri);
		assertEquals(first.uri, shadowOf(fullPage(article)).getLastLoadedUrl());

		selectMenuItem(article, R.id.item_open_in_web);
		assertEquals(first.uri, shadowOf(article).getNextStartedActivity().getDataString());
		selectMenuItem(article, R.id.item_share_email);
		// The started intent is the chooser, and the mail intent is wrapped inside it under
		// EXTRA_INTENT.
		Intent mail = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(first.title + " (via Riversip)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void longPressListsEveryArticleOfTheStory() throws Exception {
		List<String> all = new ArrayList<String>();
		for (RelatedItem item : storyOnServer(WIDE_STORY).getRelatedItems()) {
			all.add(item.title);
		}
		// Cleared after the direct reads through storyOnServer, so they do not count toward the
		// single get_cluster fetch asserted below.
		server.clearRecorded();
		ListView list = topNews();
		rowInView(list, WIDE_STORY).performLongClick();
		Host.settle();
		ListItemsActivity more = follow(main, ListItemsActivity.class);
		assertEquals(more.getString(R.string.more_coverage), more.getTitle().toString());
		// The summary holds three of the story's four articles, and a LoadingCell is the last row.
		assertEquals(all.subList(0, 3), articleTitles(more.getListView()));
		ListView rows = more.getListView();
		assertTrue(rows.getAdapter().getItem(rows.getAdapter().getCount() - 1) instanceof LoadingCell);

		// the load-more row, once in view, fetches the whole story
		layout(more);
		Host.settle();
		assertEquals(1, server.recorded("/api4/root/get_cluster/" + WIDE_STORY + ".json").size());
		assertEquals(all, articleTitles(rows));

		selectMenuItem(more, R.id.switch_to_quotes);
		assertTrue(more.isFinishing());
		ListItemsActivity quotes = follow(more, ListItemsActivity.class);
		assertEquals(more.getString(R.string.my_sources), quotes.getTitle().toString());
	}

	@Test
	public void quotesViewShowsTheQuotesAndTheLikesRow() throws Exception {
		Cluster story = storyOnServer(WIDE_STORY);
		List<URLQuote> said = new ArrayList<URLQuote>();
		List<URLQuote> liked = new ArrayList<URLQuote>();
		for (URLQuote quote : story.getQuotes()) {
			("Liked".equals(quote.quoteAction) ? liked : said).add(quote);
		}
		// Both groups must be present, otherwise the row checks below would prove nothing.
		assertFalse(liked.isEmpty() || said.isEmpty());
		ListView list = topNews();
		((ViewGroup) rowInView(list, WIDE_STORY).findViewById(R.id.quotes_view)).getChildAt(0).performClick();
		ListItemsActivity quotes = follow(main, ListItemsActivity.class);
		assertEquals(quotes.getString(R.string.my_sources), quotes.getTitle().toString());
		layout(quotes);
		ListView rows = quotes.getListView();

		// the likes first, as one row of faces, then the conversation, a row for each quote
		assertEquals(quotes.getString(R.string.likes), ((TextView) rows.getChildAt(0).findViewById(R.id.topicName)).getText().toString());
		ViewGroup faces = (ViewGroup) rows.getChildAt(1).findViewById(R.id.quotes_view);
		assertEquals(liked.size(), faces.getChildCount());
		assertEquals(quotes.getString(R.string.conversation), ((TextView) rows.getChildAt(2).findViewById(R.id.topicName)).getText().toString());
		// The likes header, the row of faces and the conversation header come first, then one row
		// per non-liked quote. With two such quotes the adapter holds 3 + 2 = 5 rows.
		assertEquals(3 + said.size(), rows.getAdapter().getCount());
		for (int i = 0; i < said.size(); i++) {
			View cell = rows.getChildAt(3 + i);
			URLQuote quote = said.get(i);
			assertEquals(quote.quotingMessage, ((TextView) cell.findViewById(R.id.itemview_Title)).getText().toString());
			assertTrue(((TextView) cell.findViewById(R.id.quote_pack)).getText().toString().contains(quote.quotingUserDisplayName));
			// Any network other than Facebook is expected to show the Twitter icon.
			int icon = quote.sourceNetwork.equals("Facebook") ? R.drawable.facebook_icon_small : R.drawable.twitter_icon_small;
			assertEquals(icon, shadowOf(cell.findViewById(R.id.network_icon).getBackground()).getCreatedFromResId());
		}

		// a face opens the liked article
		faces.getChildAt(0).performClick();
		ViewArticleActivity article = follow(quotes, ViewArticleActivity.class);
		// Only the related item whose URI matches the first liked quote is checked against the
		// opened title.
		for (RelatedItem item : story.getRelatedItems()) {
			if (item.uri.equals(liked.get(0).url)) {
				assertEquals(item.title, article.getTitle().toString());
			}
		}

		selectMenuItem(quotes, R.id.switch_to_more_coverage);
		assertTrue(quotes.isFinishing());
		ListItemsActivity more = follow(quotes, ListItemsActivity.class);
		assertEquals(quotes.getString(R.string.more_coverage), more.getTitle().toString());
	}

	@Test
	public void anArticleOpenedWithoutItsStoryFetchesItAndListsItsTopics() throws Exception {
		ListView list = topNews();
		// as a search result opens it
		RelatedItem item = article(list, storyRows(list).get(0));
		ViewArticleActivity.pushArticleView(main, item, null);
		ViewArticleActivity article = follow(main, ViewArticleActivity.class);

		// Opening an article without its story fetches the story by the article's item ID. The
		// count is checked before storyOnServer reads that story directly.
		assertEquals(1, server.recorded("/api4/root/get_cluster/" + item.itemID + ".json").size());
		assertTrue(article.findViewById(R.id.article_more_coverage).isEnabled());
		article.findViewById(R.id.article_filed_under).performClick();
		ListItemsActivity topics = follow(article, ListItemsActivity.class);
		assertEquals(article.getString(R.string.related_topics), topics.getTitle().toString());
		layout(topics);
		ListView rows = topics.getListView();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.topicHeader)).getText().toString());
		}
		List<String> filedUnder = new ArrayList<String>();
		for (FiledUnder topic : storyOnServer(item.itemID).getFiledUnder()) {
			filedUnder.add(topic._1);
		}
		assertEquals(filedUnder, shown);

		// a topic opens its news
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		follow(topics, NewsWrapperActivity.class);
		// The topic name is sent in the path with spaces written as %20, for example "World News"
		// becomes World%20News.
		assertFalse(server.recorded("/get_real_summary/24/" + shown.get(0).replace(" ", "%20") + "/0/").isEmpty());
	}

	@Test
	public void anIdTheServerDoesNotKnowEndsInNotFound() {
		topNews();
		RelatedItem unknown = new RelatedItem();
		// An ID that the server data does not contain.
		unknown.itemID = 999999;
		unknown.title = "Gone";
		unknown.uri = server.url() + "/news/999999.html";
		ViewArticleActivity.pushArticleView(main, unknown, null);
		ViewArticleActivity article = follow(main, ViewArticleActivity.class);

		assertEquals(1, server.recorded("/api4/root/get_cluster/999999.json").size());
		assertFalse(article.isFinishing());
		// All four navigation buttons stay disabled, because no story came back.
		for (int button : new int[] { R.id.article_back, R.id.article_more_coverage, R.id.article_filed_under, R.id.article_forward }) {
			assertFalse(article.findViewById(button).isEnabled());
		}
		tapLink(article, server.url() + "/premier/api/right");
		assertEquals(article.getString(R.string.already_at_last), ShadowToast.getTextOfLatestToast());

		// the service answers such an id as an error, not as a story
		final List<Integer> answers = new ArrayList<Integer>();
		article.startService(RiversipService.generateIntent_GetCluster(article, new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				answers.add(resultCode);
			}
		}, unknown.itemID));
		Host.settle();
		// The service first reports SERVICE_RUNNING and then SERVICE_ERROR, and never a result.
		assertEquals(Arrays.asList(RiversipService.SERVICE_RUNNING, RiversipService.SERVICE_ERROR), answers);
	}

	@Test
	public void theSkipPreviewPromptAsksOnceAndSkippingOpensTheFullPage() {
		ListView list = topNews();
		RelatedItem first = article(list, storyRows(list).get(0));
		ViewArticleActivity article = open(list, storyRows(list).get(0));

		// a link in the preview opens the full page, and the first time the prompt
		tapLink(article, first.uri);
		WebView page = fullPage(article);
		assertEquals(first.uri, shadowOf(page).getLastLoadedUrl());
		assertEquals(1, promptsShown());
		// The positive answer turns skipping on, which the toast confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals(article.getString(R.string.skip_preview_was_set), ShadowToast.getTextOfLatestToast());
		selectMenuItem(article, R.id.refresh);
		// Refresh reloads the full page once rather than loading a new URL.
		assertEquals(1, shadowOf(page).getReloadInvocations());

		RelatedItem second = article(list, storyRows(list).get(1));
		ViewArticleActivity direct = open(list, storyRows(list).get(1));
		// With skipping on, the next article opens straight to the full page and no preview
		// fragment exists.
		assertNull(direct.getSupportFragmentManager().findFragmentByTag("ViewPreviewFragment"));
		assertEquals(second.uri, shadowOf(fullPage(direct)).getLastLoadedUrl());
		// The count stays at 1, so the answer is not asked for again.
		assertEquals(1, promptsShown());
		assertEquals(Arrays.asList(first.uri, second.uri), openedUris());
	}

	@Test
	public void keepingThePreviewIsAnsweredOnceForGood() {
		ListView list = topNews();
		RelatedItem first = article(list, storyRows(list).get(0));
		ViewArticleActivity article = open(list, storyRows(list).get(0));
		tapLink(article, first.uri);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle();

		// the next start of the app
		server = Host.freshProcess();
		list = topNews();
		RelatedItem second = article(list, storyRows(list).get(1));
		article = open(list, storyRows(list).get(1));
		assertNotNull(article.getSupportFragmentManager().findFragmentByTag("ViewPreviewFragment"));
		tapLink(article, second.uri);
		assertEquals(second.uri, shadowOf(fullPage(article)).getLastLoadedUrl());
		// The one prompt counted is the one answered before the restart. Tapping the link after
		// the restart opens the full page without asking again.
		assertEquals(1, promptsShown());
	}

	@Test
	public void withTheDeviceBrowserSetASkippedPreviewOpensTheBrowser() {
		topNews();
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTabByTag("More");
		Host.settle();
		layout(main);
		ListView settings = ((SettingsFragment) main.getSupportFragmentManager().findFragmentByTag("More")).getListView();
		List<String> switches = Arrays.asList(main.getString(R.string.settings_DeviceBrowserSwitch), main.getString(R.string.settings_SkipPreviewSwitch));
		// Only rows that exist as laid-out child views are searched, which is why layout(main)
		// runs first.
		for (int i = 0; i < settings.getChildCount(); i++) {
			TextView title = (TextView) settings.getChildAt(i).findViewById(R.id.title);
			if (title != null && switches.contains(title.getText().toString())) {
				settings.getChildAt(i).findViewById(R.id.switch_cell_checkbox).performClick();
			}
		}
		Host.settle();
		tabs.setCurrentTabByTag("Top News");
		Host.settle();

		ListView list = ((NewsListFragment3) main.getSupportFragmentManager().findFragmentByTag("Top News")).getListView();
		RelatedItem tapped = article(list, storyRows(list).get(0));
		ViewArticleActivity article = open(list, storyRows(list).get(0));
		Intent browser = shadowOf(article).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(tapped.uri, browser.getDataString());
		assertTrue(article.isFinishing());
		// The article screen hands the URI to the browser, finishes itself, and still reports the
		// story as opened exactly once.
		assertEquals(Collections.singletonList(tapped.uri), openedUris());
	}

	/** The main screen, its Top News list as the server gave it. */
	private ListView topNews() {
		// Builds a new main screen on each call, replacing the previous value of main.
		main = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		Host.settle();
		return ((NewsListFragment3) main.getSupportFragmentManager().findFragmentByTag("Top News")).getListView();
	}

	private static List<Integer> storyRows(ListView list) {
		List<Integer> rows = new ArrayList<Integer>();
		// Collects the adapter positions that hold articles, skipping headers and other kinds of
		// row.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof DisplayedArticle) {
				rows.add(i);
			}
		}
		return rows;
	}

	private static RelatedItem article(ListView list, int row) {
		return ((DisplayedArticle) list.getAdapter().getItem(row)).article;
	}

	/** The row of the article, scrolled into view and laid out. */
	private View rowInView(ListView list, long itemID) {
		for (int row : storyRows(list)) {
			if (article(list, row).itemID == itemID) {
				list.setSelection(row);
				layout(main);
				// The child index is the row's position minus the first visible position. For
				// example, row 7 with row 5 as the first visible row is child 2.
				return list.getChildAt(row - list.getFirstVisiblePosition());
			}
		}
		throw new AssertionError("no article " + itemID);
	}

	private ViewArticleActivity open(ListView list, int row) {
		// Passes no view and uses the row as both the position and the ID.
		list.performItemClick(null, row, row);
		Host.settle();
		return follow(main, ViewArticleActivity.class);
	}

	/** The screen the app started, as Android would open it. */
	private static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails when the next started screen is a different activity than the one expected.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, next).setup().get();
		Host.settle();
		return activity;
	}

	private static void layout(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// EXACTLY forces a 480x800 window, so lists create their row views.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
	}

	private static void selectMenuItem(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		// A fresh menu is built on each call, so the items reflect the activity's current state.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		Host.settle();
	}

	private static void tapLink(ViewArticleActivity article, String url) {
		WebView preview = (WebView) article.findViewById(R.id.webview);
		// Calls the client's link hook directly, as a tap on a link would. The /premier/api/left
		// and /premier/api/right URLs act as the preview's navigation links.
		shadowOf(preview).getWebViewClient().shouldOverrideUrlLoading(preview, url);
		Host.settle();
	}

	private static String previewUrl(ViewArticleActivity article) {
		return shadowOf((WebView) article.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	private static WebView fullPage(ViewArticleActivity article) {
		return ((RiversipWebViewFragment) article.getSupportFragmentManager().findFragmentByTag("RiversipWebViewFragment")).getWebView();
	}

	private static int promptsShown() {
		int n = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Counts shown alert dialogs whose message is the skip-preview prompt, and ignores
			// every other dialog.
			if (dialog instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) dialog).getMessage())
					.equals(dialog.getContext().getString(R.string.skip_preview_prompt))) {
				n++;
			}
		}
		return n;
	}

	private List<String> openedUris() {
		List<String> uris = new ArrayList<String>();
		for (ContentServer.Recorded opened : server.recorded("/api/item_opened.do")) {
			// The URIs come out in the order the server received the item_opened.do posts.
			uris.add(opened.headers.get("uuri"));
		}
		return uris;
	}

	private static List<String> articleTitles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int row : storyRows(list)) {
			titles.add(article(list, row).title);
		}
		return titles;
	}

	private Cluster storyOnServer(long itemID) throws Exception {
		// Reads the story JSON straight from the server and ignores unknown fields, so the
		// expectations come from the data rather than from the app's own parsing.
		return new ObjectMapper().configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.readValue(new URL(server.url() + "/premier/api4/root/get_cluster/" + itemID + ".json"), Cluster.class);
	}
}
