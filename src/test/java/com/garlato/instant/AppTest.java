package com.garlato.instant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.FeedbackServer;
import utilities.Utils;

/** Starts each test with the server's data as shipped and the user stored as after sign-in. */
@RunWith(InstantTestRunner.class)
public abstract class AppTest {
	protected final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void storeSignedInUser() throws Exception {
		FeedbackServer.reset();
		Utils.setValue(context, "server_url", "https://api.feedback-service.example/msgr/?q=");
		Utils.setValue(context, "uname", "manager");
		Utils.setValue(context, "uid", "7");
		Utils.setValue(context, "bid", "100");
		Utils.setValue(context, "disable_archive", "false");
	}

	/** Runs the main looper until the condition holds, as the app's AsyncTasks finish. */
	protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Waits for the activity to start another one, then builds that one from its intent. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> expected) throws InterruptedException {
		Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		if (!started[0].getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("started " + started[0].getComponent().getClassName());
		}
		return Robolectric.buildActivity(expected, started[0]).setup().get();
	}

	/** Taps row i of a list that sits under the pull-to-refresh header. */
	protected static void tapRow(ListView list, int i) {
		int position = i + list.getHeaderViewsCount();
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}
}
