/*
 * Receives C2DM broadcasts and posts a new registration token to the server on a background task.
 * Incoming messages become a status-bar notification when the app is in the background, or reload
 * the in-app notification list when it is in the foreground. The static methods start registration
 * or unregistration through a service intent, and clear shown notifications. A session key set
 * when a notification is posted and removed when notifications are cleared lets hasNotification
 * report whether one is pending. SharedData.userEnabledNotifications gates message handling and is
 * switched off when registration cannot start.
 */
package com.dravovex.riversip.extra;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.dravovex.riversip.ContextExtensionMethods;
import com.dravovex.riversip.NotificationsController;
import com.dravovex.riversip.R;
import com.dravovex.riversip.RiversipActivity;
import com.dravovex.riversip.TabsFragmentActivity;
import com.crashlytics.android.Crashlytics;

public class C2DMReceiver extends BroadcastReceiver {
	// Extend our own receiver from the BroadcastReceiver

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Any other action is ignored.
		if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(context, intent);
		} else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
			handleMessage(context, intent);
		}
	}

	private void handleRegistration(final Context context, Intent intent) {
		final String registration = intent.getStringExtra("registration_id");
		// The error and unregistered extras are checked first, so the token is posted only when
		// neither is present.
		if (intent.getStringExtra("error") != null) {
			// Registration failed, should try again later.
		} else if (intent.getStringExtra("unregistered") != null) {
			// unregistration done, new messages from the authorized sender will
			// be rejected
		} else if (registration != null) {
			// The token upload runs off the main thread, which onReceive runs on.
			AsyncTask<String, Integer, Object> worker = new AsyncTask<String, Integer, Object>() {

				@Override
				protected Object doInBackground(String... params) {
					try {
						RiversipApplication mApplication = RiversipApplication.getApplication(context);
						mApplication.getClient().postDeviceToken(registration);
					} catch (RuntimeException e) {
						// Runtime failures are logged and dropped, and the token is not resent
						// from here.
						Crashlytics.log("unexpected error while handling registration:" + e.toString());
					}
					return null;
				}
			};
			// The parameter is unused, because the task reads the captured final registration
			// value instead.
			worker.execute((String) null);
		}
	}

	private void handleMessage(Context context, Intent intent) {

		try {

			// Get the message
			String message = intent.getExtras().getString("alert");

			// The message also needs the user-enabled flag, which register clears when no service
			// accepts the intent.
			if (message != null && message.length() >= 0 && SharedData.userEnabledNotifications) {

				if (!RiversipApplication.isAppInForeground()) {

					// Process time

					String msgTime = intent.getExtras().getString("time");
					// The time extra is passed to setWhen, so it is read as epoch milliseconds.
					long notificationAt = 0l;
					if (msgTime != null && msgTime.length() > 0) {
						try {
							notificationAt = Long.parseLong(msgTime);
						} catch (NumberFormatException e) {

						}
					}

					// A missing, empty or unparseable value, or zero, falls back to the current
					// time; "abc" fails to parse, leaves 0 and becomes now.
					if (notificationAt == 0l)
						notificationAt = System.currentTimeMillis();

					// Get the notification panel
					Context appContext = context.getApplicationContext();
					NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					// Get a notification
					int icon = appContext.getApplicationInfo().icon;

					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext);

					mBuilder.setSmallIcon(icon).setContentText(message).setWhen(notificationAt);

					CharSequence contentTitle = appContext.getString(R.string.app_name);
					// Define the particular intent to launch when a
					// notification is clicked

					Intent notificationIntent = new Intent(appContext, TabsFragmentActivity.class);
					// Tapping the notification opens TabsFragmentActivity with this action.
					notificationIntent.setAction("com.dravovex.riversip.ShowNotifications");
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
					// add it to the main Notification object we just created
					// and used to update the status bar
					mBuilder.setContentTitle(contentTitle).setContentIntent(contentIntent);

					// The expanded view shows the full message text.
					NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
					bigTextStyle.bigText(message);
					mBuilder.setStyle(bigTextStyle);

					// Finally, pass the Notification object to the
					// NotificationManager.
					mNotificationManager.notify(1, mBuilder.build());

					RiversipApplication mApplication = RiversipApplication.getApplication(context);
					// This flag makes hasNotification return true until clearNotifications removes
					// it.
					mApplication.putStupidAndroidSession("c2dm.hasNotification", new Object());
				} else {
					// In the foreground the top activity, cast to RiversipActivity, reloads its
					// notifications instead.
					new NotificationsController((RiversipActivity) RiversipApplication.topActivity()).startLoadingNotifications(true);
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

	}

	// used by other clients to request c2dm services
	public static void register(Context context) {

		// Existing notifications and the pending flag are cleared before registering again.
		clearNotifications(context);

		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// The "app" extra carries a PendingIntent that identifies this application to the
		// registration service.
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0)); // boilerplate

		String ProjectID = RiversipApplication.notificationProjectID();
		registrationIntent.putExtra("sender", ProjectID);
		boolean serviceFoundAndStarted = ContextExtensionMethods.startService(context, registrationIntent);
		// If no service handled the intent, notifications are switched off through the shared flag
		// that handleMessage checks.
		if (!serviceFoundAndStarted) {
			SharedData.userEnabledNotifications = false;
		}
	}

	public static void unregister(Context context) {

		clearNotifications(context);
		// used by other clients to stop using c2dm services
		Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		unregIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		ContextExtensionMethods.startService(context, unregIntent);
	}

	public static void clearNotifications(Context context) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll removes every notification this app has posted, not only id 1.
		mNotificationManager.cancelAll();
		RiversipApplication mApplication = RiversipApplication.getApplication(context);
		mApplication.removeStupidAndroidSession("c2dm.hasNotification");
	}

	public static boolean hasNotification(Context context) {
		RiversipApplication mApplication = RiversipApplication.getApplication(context);
		return (mApplication.getStupidAndroidSession("c2dm.hasNotification") != null);
	}
}
