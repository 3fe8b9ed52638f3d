package com.dravovex.riversip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import contentserver.ContentServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	private ContentServer server;

	@Before
	public void freshProcess() {
		// Kept so the test can read the requests the app sent during this test only.
		server = Host.freshProcess();
	}

	@Test
	public void theFeedbackScreenSendsTheTypedTextAndCloses() {
		TabsFragmentActivity main = Robolectric.buildActivity(TabsFragmentActivity.class).setup().get();
		// Lets the start-up work finish before the More tab is tapped.
		Host.settle();
		// The feedback prompt opens this screen on a 15% draw per session, which no test can steer;
		// the More tab's row opens it the same way (pushWrapperActivity with SimpleFeedbackFragment).
		SocialTest.tapSetting(main, "Send feedback");
		Activity feedback = ShareTest.next(main);

		EditText text = (EditText) ShareTest.find(feedback.getWindow().getDecorView(), "We would love to hear what you think.");
		text.setText("More transfer news, please");
		ShareTest.find(feedback.getWindow().getDecorView(), "Send").performClick();
		// Runs the send request before its recording is read and before the screen's finishing is
		// checked.
		Host.settle();

		assertTrue(feedback.isFinishing());
		List<ContentServer.Recorded> sent = server.recorded("/api/user_feedback.do");
		// Exactly one request, whose body is the typed text as it stands.
		assertEquals(1, sent.size());
		assertEquals("More transfer news, please", sent.get(0).body);
	}
}
