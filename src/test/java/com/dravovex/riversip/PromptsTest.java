/*
 * Robolectric tests drive TabsFragmentActivity and steer the prompt schedule in SharedData.tasks
 * by rewriting each DelayedTask's invocationTime. A prompt only surfaces when the main screen
 * comes back from an article screen. comeBackFromAnArticle plays out that round trip and returns
 * the newest dialog shown during it, after dueOnly has chosen which prompts are past their time.
 * Tests that check what survives a restart stop the main screen, call Host.freshProcess and start
 * again, so only state written on stop is seen by the next run.
 */
package com.dravovex.riversip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.dravovex.riversip.extra.SharedData;
import com.dravovex.riversip.tasks.DelayedTask;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The prompts TaskManager schedules, the first-run help and the update dialog. */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

	/**
	 * Millisecond units for the schedule checks (MINUTE 60000, HOUR 3600000, DAY 86400000); the
	 * 1000L literal keeps every product, such as 3 * DAY, in long arithmetic.
	 */
	private static final long MINUTE = 60 * 1000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
	/**
	 * The store link that both the rate prompt's first item and the update dialog's positive
	 * button are expected to open.
	 */
	private static final String STORE = "market://details?id=com.dravovex.riversip";

	/**
	 * Runs before every test, so schedules and preferences from an earlier test do not carry into
	 * the next.
	 */
	@Before
	public void freshProcess() {
		Host.freshProcess();
	}

	@Test
	public void aDuePromptShowsOnComingBackFromAnArticleAndDoesItsAction() {
		// With only task 2 past its time, the dialog raised on return must be the rate prompt, and
		// its item 0 must start an ACTION_VIEW intent for STORE.
		ActivityController<TabsFragmentActivity> main = start();
		dueOnly(2);

		AlertDialog rate = (AlertDialog) comeBackFromAnArticle(main);
		assertEquals(text(R.string.rate_app_title), shadowOf(rate).getTitle());
		shadowOf(rate).clickOnItem(0);
		// Settling lets the click's queued work run before the started intent is read.
		Host.settle();

		Intent store = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(STORE, store.getDataString());
	}

	/** The like prompt's button is asked for at the size the shown dialog gives it. */
	@Test
	public void theLikePromptSizesItsButtonToTheDialog() {
		ActivityController<TabsFragmentActivity> main = start();
		dueOnly(7);
		Dialog prompt = comeBackFromAnArticle(main);
		View host = prompt.findViewById(R.id.content_view);
		WebView like = (WebView) prompt.findViewById(R.id.like);
		String url = shadowOf(like).getLastLoadedUrl();
		// The URL must embed the content_view host's width and the WebView's own height between
		// '&' delimiters, which needs a real layout pass; the width > 0 check stops two zero sizes
		// from matching trivially.
		assertTrue(url, host.getWidth() > 0 && url.contains("&width=" + host.getWidth() + "&height=" + like.getHeight() + "&"));
	}

	@Test
	public void firstRunShowsHelpUntilGetStartedAndALaterRunDoesNot() {
		ActivityController<TabsFragmentActivity> main = start();
		View decor = main.get().getWindow().getDecorView();
		// Right after setup the help is not yet in the view tree; it appears only once the main
		// looper has idled for a second.
		assertNull(decor.findViewById(R.id.welcome_screen_root));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotNull(decor.findViewById(R.id.welcome_screen_root));
		assertNull("no tip over the help", decor.findViewById(R.id.tips_screen));

		// Tapping get_started removes the help and releases the tip that was held back while the
		// help was up.
		decor.findViewById(R.id.get_started).performClick();
		Host.settle();
		assertNull(decor.findViewById(R.id.welcome_screen_root));
		assertNotNull("the tip held back shows now", decor.findViewById(R.id.tips_screen));

		// Stopping lets the app record that its first run is over, so after a new process the same
		// one-second idle brings up no help.
		main.pause().stop();
		Host.settle();
		Host.freshProcess();
		main = start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(main.get().getWindow().getDecorView().findViewById(R.id.welcome_screen_root));
	}

	@Test
	public void aConfigWithAHigherVersionOffersTheStore() throws Exception {
		// the config an earlier run today fetched and cached, naming a version above the
		// manifest's 1100
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("config.json", 0)) {
			// Mode 0 is Context.MODE_PRIVATE, so the file replaces any earlier copy before the
			// activity starts and reads it.
			out.write("{\"androidVersionCode\": 1101}".getBytes("UTF-8"));
		}
		ActivityController<TabsFragmentActivity> main = start();

		AlertDialog update = null;
		// Start-up may show more than one dialog, so the update dialog is picked out by its
		// message, update_dialog_message formatted with the app name; if several match, the last
		// one wins.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && text(R.string.update_dialog_message, text(R.string.app_name)).equals(shadowOf((AlertDialog) d).getMessage().toString())) {
				update = (AlertDialog) d;
			}
		}
		assertTrue(update.isShowing());
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();

		Intent store = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(STORE, store.getDataString());
	}

	@Test
	public void promptsWaitForTheirTimeSkipThoseThatCannotShowAndComeAtMostOncePerHour() {
		// before and after bracket setup, so each task's time must fall between before + interval
		// and after + interval, whatever instant inside setup scheduled it.
		long before = System.currentTimeMillis();
		ActivityController<TabsFragmentActivity> main = start();
		long after = System.currentTimeMillis();

		// share, rate, Facebook, feedback, notifications, Twitter/Facebook sign-in, like
		Map<Integer, Long> initial = new HashMap<Integer, Long>();
		// Intervals in task id order 1 to 7; for example task 2 must land 4 days after start and
		// task 3 one minute after.
		long[] intervals = { 3 * DAY, 4 * DAY, MINUTE, HOUR, MINUTE, MINUTE, 3 * DAY };
		for (int i = 0; i < intervals.length; i++) {
			initial.put(i + 1, intervals[i]);
		}
		// Exactly one scheduled task per id, seven in all, on a first start.
		assertEquals(initial.size(), SharedData.tasks.size());
		for (DelayedTask task : SharedData.tasks) {
			long interval = initial.get(task.taskId);
			assertTrue("task " + task.taskId, task.invocationTime >= before + interval && task.invocationTime <= after + interval);
		}

		// the Facebook prompt never shows; the notifications prompt only while they are off
		dueOnly(3, 5);
		// Tasks 3 and 5 are due but must not show, and task 2 is still a minute off, so the return
		// raises no dialog at all.
		stored(2).invocationTime = System.currentTimeMillis() + MINUTE;
		assertNull(comeBackFromAnArticle(main));

		// Once task 2 is past too it shows, even though tasks 3 and 5 came due first, so prompts
		// that cannot show do not block the queue.
		stored(2).invocationTime = System.currentTimeMillis() - 1;
		AlertDialog rate = (AlertDialog) comeBackFromAnArticle(main);
		assertEquals(text(R.string.rate_app_title), shadowOf(rate).getTitle());
		long asked = System.currentTimeMillis();
		// Item 1 (remind me later) is expected to move the task to the end of SharedData.tasks,
		// due two days after the click; asked and the current time bracket that instant.
		shadowOf(rate).clickOnItem(1);
		Host.settle();
		DelayedTask later = SharedData.tasks.get(SharedData.tasks.size() - 1);
		assertEquals("remind me later puts it last", 2, later.taskId);
		assertTrue(later.invocationTime >= asked + 2 * DAY && later.invocationTime <= System.currentTimeMillis() + 2 * DAY);

		// Task 1 is now due, but a prompt was shown within the hour, so the next return shows
		// nothing.
		dueOnly(1);
		assertNull("one prompt an hour", comeBackFromAnArticle(main));
	}

	@Test
	public void aDeclinedPromptNeverReturnsAndANewProcessMayPromptAtOnce() {
		ActivityController<TabsFragmentActivity> main = start();
		// Notifications off, so the notifications prompt (task 5) is allowed to show.
		SharedData.userEnabledNotifications = false;
		dueOnly(5, 6);

		AlertDialog notifications = (AlertDialog) comeBackFromAnArticle(main);
		assertEquals(text(R.string.settings_NotificationsSwitchDescription), shadowOf(notifications).getTitle());
		// Item 2 declines; the task's time becomes Long.MAX_VALUE, the same value dueOnly uses for
		// prompts that must never come due.
		shadowOf(notifications).clickOnItem(2);
		Host.settle();
		assertEquals(Long.MAX_VALUE, stored(5).invocationTime);

		// the first run's help comes up before the user leaves
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		main.pause().stop();
		Host.settle();
		Host.freshProcess();
		main = start();
		assertEquals("kept across runs", Long.MAX_VALUE, stored(5).invocationTime);

		// Task 6 was left due and the process is new, so the hourly limit started by the
		// notifications prompt does not hold back the sign-in prompt.
		Dialog signIn = comeBackFromAnArticle(main);
		assertNotNull(signIn.findViewById(R.id.sign_in_twitter));
		// no_thanks declines just as item 2 did above, parking task 6 at Long.MAX_VALUE.
		signIn.findViewById(R.id.no_thanks).performClick();
		Host.settle();
		assertEquals(Long.MAX_VALUE, stored(6).invocationTime);
	}

	private static ActivityController<TabsFragmentActivity> start() {
		// setup takes the activity through create, start and resume, and settling lets the work
		// posted then run before the test looks.
		ActivityController<TabsFragmentActivity> main = Robolectric.buildActivity(TabsFragmentActivity.class).setup();
		Host.settle();
		return main;
	}

	private static String text(int id, Object... args) {
		// Formats the resource as the app would, so the titles and messages compared here match
		// what the dialogs show.
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	/**
	 * Linear search by id, returning null when no task has that id; callers dereference the
	 * result, so the id must be scheduled.
	 */
	private static DelayedTask stored(int taskId) {
		for (DelayedTask task : SharedData.tasks) {
			if (task.taskId == taskId) {
				return task;
			}
		}
		return null;
	}

	/** The given prompts' times are reached; the others' are not. */
	private static void dueOnly(Integer... taskIds) {
		List<Integer> due = Arrays.asList(taskIds);
		for (DelayedTask task : SharedData.tasks) {
			// One millisecond before now makes a task due at once; Long.MAX_VALUE keeps every
			// other task from coming due during the test.
			task.invocationTime = due.contains(task.taskId) ? System.currentTimeMillis() - 1 : Long.MAX_VALUE;
		}
	}

	/** Opens Top News' first article and comes back; returns the dialog that shows then, if any. */
	private static Dialog comeBackFromAnArticle(ActivityController<TabsFragmentActivity> main) {
		ListView list = ((NewsListFragment3) main.get().getSupportFragmentManager().findFragmentByTag("Top News")).getListView();
		int i = 0;
		// Top News may start with rows that are not articles, so the first DisplayedArticle
		// position is searched for; getView supplies the row view the click reports.
		while (!(list.getAdapter().getItem(i) instanceof DisplayedArticle)) {
			i++;
		}
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		// The hand-over follows Android's order: the main screen pauses, the article screen comes
		// up, then the main screen stops.
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		main.pause();
		ActivityController<ViewArticleActivity> article = Robolectric.buildActivity(ViewArticleActivity.class, next).setup();
		main.stop();
		Host.settle();
		// Dialogs are counted while the article is in front, so only a dialog raised by the return
		// is reported.
		int shown = ShadowDialog.getShownDialogs().size();
		article.pause();
		// The return mirrors the hand-over: the article pauses, the main screen restarts through
		// resume, then the article stops and is destroyed.
		main.restart().start().resume();
		article.stop().destroy();
		Host.settle();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// The newest shown dialog if the count grew, otherwise null.
		return dialogs.size() > shown ? dialogs.get(dialogs.size() - 1) : null;
	}
}
