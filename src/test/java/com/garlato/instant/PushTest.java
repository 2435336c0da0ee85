/*
 * Exercises the app's push handling end to end against the stub GCMRegistrar and the local
 * FeedbackServer. Google's side is played by handing intents to GCMIntentService through
 * GCMRegistrar.deliver. Robolectric only records started services, so runStartedService must
 * follow each step that starts one, in the order the app started them. The tests then read the
 * notification posted with id 1101, the PendingIntent it carries and the stored preference values
 * to see what each message did.
 */
package com.garlato.instant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.FeedbackServer;
import utilities.Branch;
import utilities.Feedback;
import utilities.GetNotificationCountApi;
import utilities.Utils;

public class PushTest extends AppTest {

	/** Runs the service that the app started last, as Android would. */
	private Intent runStartedService(Class<? extends IntentService> expected) {
		// Each call takes the oldest recorded service start off Robolectric's queue, so services
		// must be run in the order the app started them.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// handleIntent runs onHandleIntent on the test thread, so the service's work is done when
		// this returns.
		Robolectric.buildIntentService(expected, intent).create().handleIntent();
		return intent;
	}

	/** Google hands the app a push message for a user. */
	private void push(String userId, String alertCount) {
		// deliver addresses the intent to GCMIntentService and starts it; the stub base class
		// sends the RECEIVE action to onMessage.
		GCMRegistrar.deliver(context, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("user_id", userId)
				.putExtra("uname", "owner").putExtra("alert_count", alertCount).putExtra("branch_nid", "22")
				.putExtra("branch_name", "Harbour").putExtra("feedback_nid", "511").putExtra("feedback_value", "Music was too loud."));
		runStartedService(GCMIntentService.class);
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(1101);
	}

	/** The activity intent that tapping the notification starts. */
	private Intent notificationIntent() {
		// A PendingIntent can hold a back stack of intents; the last one is the activity that
		// opens on top.
		Intent[] intents = shadowOf(notification().contentIntent).getSavedIntents();
		return intents[intents.length - 1];
	}

	@Test
	public void signInRegistersTheDeviceAndSignOutDropsIt() throws Exception {
		HomeActivity home = next(signIn("manager", "secret"), HomeActivity.class);
		// Signing in queued a REGISTRATION intent from the stub GCMRegistrar, carrying an id that
		// starts with APA91. Running it stores that id and calls onRegistered, after which the
		// test expects the server's msgrs-send-token to hold the id for uid 7.
		runStartedService(GCMIntentService.class);
		String token = GCMRegistrar.getRegistrationId(context);
		assertTrue(token.startsWith("APA91"));
		assertEquals(token, FeedbackServer.tokenOf("7"));
		assertTrue(GCMRegistrar.isRegisteredOnServer(context));

		home.findViewById(R.id.btn_signout).performClick();
		confirm("Are you sure you want to sign out?");
		started(home, LoginActivity.class);
		// Sign-out queued an unregistration intent. The stub base class clears the stored id, and
		// the server's user-logout drops uid 7's token only when the token sent matches the stored
		// one.
		runStartedService(GCMIntentService.class);
		assertNull(FeedbackServer.tokenOf("7"));
		assertFalse(GCMRegistrar.isRegisteredOnServer(context));
	}

	@Test
	public void oneAlertUpdatesOpenScreensAndItsNotificationOpensTheThread() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitUntil(() -> rows(list(home, R.id.listView)) == 3);
		// Zeroed first, so that the later "1" proves the value was rewritten after the push.
		Utils.setValue(context, "critical_notification_count", "0");
		Intent groupIntent = new Intent(context, GroupBranchActivity.class).putExtra("branch_group", (Branch) list(home, R.id.listView).getItemAtPosition(1));
		GroupBranchActivity group = Robolectric.buildActivity(GroupBranchActivity.class, groupIntent).setup().get();
		assertEquals("0 Alerts", text(group, R.id.btn_alert));
		push("7", "1");
		// Handling the message started GetNotificationCountApi; the open screens change only once
		// it runs.
		runStartedService(GetNotificationCountApi.class);
		waitUntil(() -> text(home, R.id.recent_notification_count).equals("1"));
		assertEquals("1 Alerts", text(group, R.id.btn_alert));
		assertEquals("1", text(home, R.id.critical_feed_count));
		assertEquals("1", Utils.getValue(context, "critical_notification_count", ""));

		Intent open = notificationIntent();
		assertEquals(AlertRespondActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("recent_notification_from_notification_bar", open.getStringExtra("from"));
		AlertRespondActivity respond = Robolectric.buildActivity(AlertRespondActivity.class, open).setup().get();
		waitUntil(() -> "Harbour".equals(text(respond, R.id.title_text)));
		assertEquals("0", Utils.getValue(context, "recent_notification_count", ""));
		assertNull(notification());
		assertEquals("1 Alerts", text(respond, R.id.btn_alert));
	}

	@Test
	public void replyFromTheNotificationIsSentWhenTheThreadCouldNotLoad() throws Exception {
		push("7", "1");
		runStartedService(GetNotificationCountApi.class);
		String serverUrl = Utils.getValue(context, "server_url", "");
		// Binding port 0 gets a free loopback port, and closing it leaves a port that refuses
		// connections, so the thread load fails with the network error. The real server_url is
		// saved before this and restored after, so the reply that follows does reach
		// FeedbackServer.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		useServerAt(closed.getLocalPort());
		AlertRespondActivity respond = Robolectric.buildActivity(AlertRespondActivity.class, notificationIntent()).setup().get();
		waitUntil(() -> NETWORK_ERROR.equals(ShadowToast.getTextOfLatestToast()));
		Utils.setValue(context, "server_url", serverUrl);
		((EditText) respond.findViewById(R.id.replay_edittext)).setText("Sorry, we turned it down.");
		respond.findViewById(R.id.btn_send).performClick();
		waitUntil(respond::isFinishing);
		assertEquals("Comment successfully posted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void severalAlertsNotificationOpensTheRecentAlerts() throws Exception {
		// An alert_count of 2 rather than 1 makes the notification open the alert list instead of
		// a single thread.
		push("7", "2");
		runStartedService(GetNotificationCountApi.class);
		Intent open = notificationIntent();
		assertEquals(AlertActivity.class.getName(), open.getComponent().getClassName());
		AlertActivity alerts = Robolectric.buildActivity(AlertActivity.class, open).setup().get();
		waitUntil(() -> rows(list(alerts, R.id.listView_post)) == 2);
		assertEquals("0", Utils.getValue(context, "recent_notification_count", ""));

		Feedback tapped = (Feedback) list(alerts, R.id.listView_post).getItemAtPosition(1);
		tapRow(list(alerts, R.id.listView_post), 0);
		// Counted after the tap, so the thread must open from the tapped Feedback's own data
		// without another server request.
		int requests = FeedbackServer.requests();
		AlertRespondActivity respond = next(alerts, AlertRespondActivity.class);
		assertEquals(tapped.getBranchName(), text(respond, R.id.title_text));
		TextView body = (TextView) ((ViewGroup) respond.findViewById(10000001)).getChildAt(0);
		assertEquals(tapped.getDescription(), body.getText().toString());
		assertEquals(requests, FeedbackServer.requests());
	}

	@Test
	public void messageForAnotherUserLogsThatUserOutForThisDevice() throws Exception {
		Utils.setValue(context, "uid", "8");
		GCMRegistrar.register(context, GCMIntentService.SENDER_ID);
		runStartedService(GCMIntentService.class);
		// Registering while uid is 8 leaves the server holding this device's token for user 8.
		assertEquals(GCMRegistrar.getRegistrationId(context), FeedbackServer.tokenOf("8"));
		Utils.setValue(context, "uid", "7");
		// push has already run GCMIntentService, so the checks below show that a message for user
		// 8 dropped that user's token, started no further service and posted no notification.
		push("8", "1");
		assertNull(FeedbackServer.tokenOf("8"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertNull(notification());
	}

	@Test
	public void pushErrorsShowTheirToasts() {
		String[][] errors = { { "ACCOUNT_MISSING", "No Google account on the phone, Add it" },
				{ "AUTHENTICATION_FAILED", "Bad Google Account password, Correct it" },
				{ "INVALID_SENDER", "Contact your administrator" } };
		for (String[] error : errors) {
			// With only an error extra, the stub base class skips the registration and
			// unregistration branches and calls onError.
			GCMRegistrar.deliver(context, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", error[0]));
			runStartedService(GCMIntentService.class);
			assertEquals(error[1], ShadowToast.getTextOfLatestToast());
		}
	}
}
