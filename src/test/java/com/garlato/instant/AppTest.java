package com.garlato.instant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.net.InetAddress;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.FeedbackServer;
import utilities.Utils;

/** Starts each test with the server's data as shipped and the user stored as after sign-in. */
@RunWith(InstantTestRunner.class)
public abstract class AppTest {
	protected static final String NETWORK_ERROR = "Please check your network connection or contact Administrator.";
	protected final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void storeSignedInUser() throws Exception {
		// FeedbackServer is reset first, so each test sees the data as shipped, whatever earlier
		// tests changed.
		FeedbackServer.reset();
		// Because the URL ends in "?q=", each service path becomes the query value.
		Utils.setValue(context, "server_url", "https://api.feedback-service.example/msgr/?q=");
		Utils.setValue(context, "uname", "manager");
		Utils.setValue(context, "uid", "7");
		Utils.setValue(context, "bid", "100");
		Utils.setValue(context, "disable_archive", "false");
	}

	/** Points the app at a local port, where no server or a silent one listens. */
	protected void useServerAt(int port) {
		// A loopback address keeps the connection on this machine.
		Utils.setValue(context, "server_url", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/?q=");
	}

	/** Signs in on the Login screen as a user would. */
	protected LoginActivity signIn(String name, String password) {
		// The stored user is emptied, so the sign-in starts as if nobody were signed in.
		Utils.setValue(context, "uid", "");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(name);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.btn_submit).performClick();
		return login;
	}

	/** Runs the main looper until the condition holds, as the app's AsyncTasks finish. */
	protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		waitUntil(condition, 20000);
	}

	/** The same with its own bound, for waits that outlast the app's 45 s timeouts. */
	protected static void waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		// The deadline is wall-clock time because the background threads run in real time.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// idle runs posted work such as onPostExecute; the sleep gives the background threads
			// time.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Waits for the activity to start another one and returns that one's intent, passed through a
	 * Parcel as Android delivers it (Robolectric would hand over the same objects).
	 */
	protected static Intent started(Activity from, Class<? extends Activity> expected) throws InterruptedException {
		Intent[] started = new Intent[1];
		// The array lets the lambda store the intent; a captured local must be effectively final.
		waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		if (!started[0].getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("started " + started[0].getComponent().getClassName());
		}
		Parcel parcel = Parcel.obtain();
		started[0].writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// A fresh Intent from the parcel carries copies of the extras, as a real delivery would.
		Intent delivered = Intent.CREATOR.createFromParcel(parcel);
		// Without the test class loader, the Feedback and Branch extras could not be unparcelled.
		delivered.setExtrasClassLoader(AppTest.class.getClassLoader());
		parcel.recycle();
		return delivered;
	}

	/** Waits for the activity to start another one, then builds that one from its intent. */
	protected static <T extends Activity> T next(Activity from, Class<T> expected) throws InterruptedException {
		return Robolectric.buildActivity(expected, started(from, expected)).setup().get();
	}

	/** Calls the refresh listener that the screen gave its view, as releasing a pull-down does. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected static void pull(PullToRefreshBase view) throws Exception {
		// This reads the library's private field, so a rename of mOnRefreshListener breaks this
		// helper.
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		listener.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener) listener.get(view)).onRefresh(view);
	}

	/** Waits for the dialog that shows the message (progress dialogs come and go) and presses its OK. */
	protected static void confirm(String message) throws InterruptedException {
		// The message is checked, not just the presence of a dialog, because a progress dialog may
		// be the latest one for a while.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	protected static ListView list(Activity activity, int id) {
		return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
	}

	/** Scrolls the list until its last row shows, as a user flinging to the end does. */
	protected static void scrollToEnd(Activity activity, int id) {
		PullToRefreshListView view = (PullToRefreshListView) activity.findViewById(id);
		ListView list = view.getRefreshableView();
		// A visible count equal to the total marks the last row as shown.
		view.onScroll(list, 0, list.getCount(), list.getCount());
		view.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	protected static int rows(ListView list) {
		// The pull-to-refresh header and any footers are not rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps row i of a list that sits under the pull-to-refresh header. */
	protected static void tapRow(ListView list, int i) {
		// The header takes position 0, so row i sits at i plus the header count.
		int position = i + list.getHeaderViewsCount();
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}
}
