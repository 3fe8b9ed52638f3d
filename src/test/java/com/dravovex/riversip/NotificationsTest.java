/*
 * Exercises the football app's C2DM push handling with Robolectric: registration answers, messages
 * that arrive in the foreground and in the background, the notifications switch, and each path
 * that opens the notifications list. C2DM intents are built by c2dm and message and sent as app
 * broadcasts by deliver, and Host.settle then runs the services, background tasks and looper
 * messages they cause. Results are read from the shadow NotificationManager, from the activity's
 * started intents and from the requests the content server recorded. The expected list titles come
 * from fetching the same notifications summary straight from the server.
 */
package com.dravovex.riversip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.dravovex.riversip.api.Cluster;
import com.dravovex.riversip.api.ClusterExtensionMethods;
import com.dravovex.riversip.api.RealSummaryObjectized;

import contentserver.ContentServer;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Push notifications of the football app. Google's C2DM service is not here: its answers reach
 * the app as that service sends them, by broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	/**
	 * Path the app requests for the notifications list; serverNotificationTitles fetches the same
	 * path, so expected and shown titles come from one source.
	 */
	private static final String NOTIFICATIONS = "/premier/api3/root/get_notifications_summary/0/15.json";
	/**
	 * Endpoint the app posts the device token to; the token travels in the dt header.
	 */
	private static final String TOKEN = "/premier/api3/root/notify_android_device_token.do";

	private ContentServer server;
	private Application app;
	private NotificationManager notificationManager;

	@Before
	public void freshProcess() {
		// Resets the app's statics and clears the server's record, so every request count in a
		// test starts at zero.
		server = Host.freshProcess();
		app = RuntimeEnvironment.getApplication();
		notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void aRegistrationAnswerSendsTheDeviceTokenToTheServer() {
		// The REGISTER intent is looked for straight after launch, before Host.settle runs the
		// queued services.
		Robolectric.buildActivity(TabsFragmentActivity.class).setup();
		Intent register = null;
		// The last REGISTER among the started services wins; if there is none, register stays null
		// and the next line fails.
		for (Intent started : shadowOf(app).getAllStartedServices()) {
			if ("com.google.android.c2dm.intent.REGISTER".equals(started.getAction())) {
				register = started;
			}
		}
		assertEquals("YOUR_GCM_PROJECT_ID", register.getStringExtra("sender"));
		Host.settle();

		// A REGISTRATION answer that carries a registration_id must lead to exactly one POST, with
		// that id in the dt header.
		deliver(c2dm("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "device-token-1"));

		assertEquals(1, server.recorded(TOKEN).size());
		assertEquals("POST", server.recorded(TOKEN).get(0).method);
		assertEquals("device-token-1", server.recorded(TOKEN).get(0).headers.get("dt"));
	}

	@Test
	public void registrationErrorsPostNoToken() {
		start();

		// Neither the error answer nor the unregistered answer carries a registration_id, and
		// neither may reach the token endpoint.
		deliver(c2dm("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		deliver(c2dm("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "com.dravovex.riversip"));

		assertEquals(0, server.recorded("notify_android_device_token").size());
	}

	@Test
	public void aMessageInTheBackgroundPostsANotificationThatOpensTheList() {
		ActivityController<TabsFragmentActivity> tabs = start();
		// Pausing and stopping the activity puts the app in the background, where a message should
		// become a system notification.
		tabs.pause().stop();

		// The time extra is epoch milliseconds as a string, and the notification's when must equal
		// 1700000000000.
		deliver(message("Arsenal sign a striker").putExtra("time", "1700000000000"));

		List<Notification> posted = shadowOf(notificationManager).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Arsenal sign a striker", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(app.getString(R.string.app_name), posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(1700000000000L, posted.get(0).when);
		// The content intent is read back through the PendingIntent's shadow; it points at
		// TabsFragmentActivity, not at the list.
		Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(TabsFragmentActivity.class.getName(), open.getComponent().getClassName());

		// back in the app the More tab is badged until the notification is seen
		tabs.restart().resume();
		assertTrue(moreTabBadged(tabs.get()));

		// the notification tapped: the list from the server
		tabs.pause();
		// The tap is replayed as a new intent to the existing activity, which should then fetch
		// the list once and start ListItemsActivity.
		tabs.newIntent(open);
		tabs.resume();
		Host.settle();
		assertEquals(1, server.recorded(NOTIFICATIONS).size());
		ListItemsActivity list = followToList(tabs.get());
		assertEquals(app.getString(R.string.settings_NotificationsTitle), list.getTitle().toString());
		assertEquals(serverNotificationTitles(), titles(list));

		// Opening the list also removes the posted notification, and after another stop and
		// restart the More tab has lost its badge.
		assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());
		tabs.pause().stop().restart().resume();
		assertFalse(moreTabBadged(tabs.get()));
	}

	@Test
	public void theMoreTabOpensTheNotificationsList() {
		TabsFragmentActivity activity = start().get();
		ListView more = moreTab(activity);

		shadowOf(more).performItemClick(rowWithText(more, app.getString(R.string.settings_NotificationsListTitle)));
		Host.settle();

		assertEquals(1, server.recorded(NOTIFICATIONS).size());
		assertEquals(serverNotificationTitles(), titles(followToList(activity)));
	}

	@Test
	public void aMessageInTheForegroundOpensTheListAtOnce() {
		TabsFragmentActivity activity = start().get();

		// With the activity in front, a message posts no notification and starts the list at once,
		// leaving no badge.
		deliver(message("Full time: Arsenal 2-0 Chelsea"));

		assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());
		assertEquals(serverNotificationTitles(), titles(followToList(activity)));
		assertFalse(moreTabBadged(activity));
	}

	@Test
	public void withNotificationsTurnedOffAMessageShowsNothing() {
		ActivityController<TabsFragmentActivity> tabs = start();
		ListView more = moreTab(tabs.get());
		// rowWithText searches only laid-out children, which is why moreTab measures and lays out
		// the window first.
		View row = more.getChildAt(rowWithText(more, app.getString(R.string.settings_NotificationsSwitch)));
		row.findViewById(R.id.switch_cell_checkbox).performClick();
		// Turning the switch off sends C2DM's UNREGISTER as a service intent, read here before any
		// settle runs it.
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());

		// One message arrives in the foreground and one in the background, so both paths are
		// covered while notifications are off.
		deliver(message("Full time: Arsenal 2-0 Chelsea"));
		tabs.pause().stop();
		deliver(message("Arsenal sign a striker"));
		tabs.restart().resume();
		Host.settle();

		// Nothing may follow from either message: no activity start, no notification, no badge and
		// no fetch of the notifications summary.
		assertNull(shadowOf(tabs.get()).getNextStartedActivity());
		assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());
		assertFalse(moreTabBadged(tabs.get()));
		assertEquals(0, server.recorded("get_notifications_summary").size());
	}

	@Test
	public void theNewsListOffersOpenNotificationsOnlyWhileOneWaits() {
		ActivityController<TabsFragmentActivity> tabs = start();
		// After a fresh start with nothing waiting, the open_notifications item is hidden.
		assertFalse(optionsMenu(tabs.get()).findItem(R.id.open_notifications).isVisible());

		tabs.pause().stop();
		deliver(message("Arsenal sign a striker"));
		tabs.restart().resume();
		// optionsMenu builds a new menu on each call, so visibility reflects the activity's state
		// at that moment.
		Menu menu = optionsMenu(tabs.get());
		assertTrue(menu.findItem(R.id.open_notifications).isVisible());

		// Selecting the item opens the list; afterwards nothing is waiting, so the item is hidden
		// again.
		tabs.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.open_notifications));
		Host.settle();
		assertEquals(serverNotificationTitles(), titles(followToList(tabs.get())));
		assertFalse(optionsMenu(tabs.get()).findItem(R.id.open_notifications).isVisible());
	}

	/** The app as a new user first opens it: the welcome screen shows after a moment and is dismissed. */
	private static ActivityController<TabsFragmentActivity> start() {
		ActivityController<TabsFragmentActivity> tabs = Robolectric.buildActivity(TabsFragmentActivity.class).setup();
		Host.settle();
		// Moves the main looper's clock on by a second so the delayed welcome screen appears and
		// its get_started button exists.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		tabs.get().findViewById(R.id.get_started).performClick();
		Host.settle();
		return tabs;
	}

	private Intent c2dm(String action) {
		// Category and package are both the app's own, so only the app's receivers get the
		// broadcast.
		return new Intent(action).addCategory(app.getPackageName()).setPackage(app.getPackageName());
	}

	private Intent message(String alert) {
		// The message text travels in the alert extra; tests add time when they need a fixed
		// timestamp.
		return c2dm("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", alert);
	}

	private void deliver(Intent broadcast) {
		// Settling after each broadcast lets the receiver's follow-up work (service runs, server
		// posts, activity starts) finish before anything is checked.
		app.sendBroadcast(broadcast);
		Host.settle();
	}

	private static boolean moreTabBadged(TabsFragmentActivity activity) {
		TabHost host = (TabHost) activity.findViewById(android.R.id.tabhost);
		// The More tab is taken to be the last tab; the resource its icon drawable was created
		// from tells badged from plain.
		View more = host.getTabWidget().getChildTabViewAt(host.getTabWidget().getTabCount() - 1);
		ImageView icon = (ImageView) more.findViewById(R.id.riversip_indicator_icon);
		return shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.selector_tabbar_settings_badge;
	}

	private static ListView moreTab(TabsFragmentActivity activity) {
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("More");
		Host.settle();
		View decor = activity.getWindow().getDecorView();
		// ListView creates its row views only on layout, so a fixed 480×800 measure and layout
		// gives it children to search.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		return ((SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("More")).getListView();
	}

	private static int rowWithText(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (hasText(list.getChildAt(i), text)) {
				return i;
			}
		}
		// A missing row fails the test with the text it looked for, instead of returning an index.
		throw new AssertionError("no row " + text);
	}

	private static boolean hasText(View view, String text) {
		// A TextView matches only on its whole text; containers are searched depth first through
		// their children.
		if (view instanceof TextView) {
			return text.equals(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (hasText(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** Android's own menu: Robolectric's RoboMenu gives its submenus no item (the perspectives). */
	private static Menu optionsMenu(TabsFragmentActivity activity) {
		Menu menu = new MenuBuilder(activity);
		// The activity fills the panel menu as Android would ask it to, so item visibility is the
		// activity's own decision.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	private static ListItemsActivity followToList(TabsFragmentActivity activity) {
		// Takes the next started activity off the queue, so each call consumes one start.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ListItemsActivity.class.getName(), next.getComponent().getClassName());
		// The list activity is built with the exact intent the app sent, so it loads what the app
		// asked for.
		return Robolectric.buildActivity(ListItemsActivity.class, next).setup().get();
	}

	private static List<String> titles(ListItemsActivity list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every adapter item is cast to DisplayedArticle; any other kind of item fails the
			// cast.
			titles.add(((DisplayedArticle) list.getAdapter().getItem(i)).article.title);
		}
		return titles;
	}

	private List<String> serverNotificationTitles() {
		try {
			// The same lenient read as in NewsListTest: unknown JSON properties are ignored.
			RealSummaryObjectized summary = new ObjectMapper().configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false)
					.readValue(new URL(server.url() + NOTIFICATIONS), RealSummaryObjectized.class);
			List<String> titles = new ArrayList<String>();
			for (Cluster cluster : summary.getClusters()) {
				titles.add(ClusterExtensionMethods.leadingItem(cluster).title);
			}
			return titles;
		} catch (Exception e) {
			// A failed fetch or parse fails the test as an unchecked exception.
			throw new IllegalStateException(e);
		}
	}
}
