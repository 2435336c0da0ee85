/*
 * Robolectric tests that drive the home screen against the stub feedback server, which AppTest
 * resets before each test. They cover loading and reloading the branch list, opening group and
 * single branches, paging a branch's feedback, the critical and recent alert boxes, a stalled
 * server, and signing out. Each test builds HomeActivity and runs the main looper until the list
 * holds the expected rows. It then clicks views or calls the refresh listener, and checks the
 * intents started, the toasts, the dialogs and the stored preferences.
 */
package com.garlato.instant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.FeedbackServer;
import utilities.Feedback;
import utilities.Utils;

public class HomeTest extends AppTest {

	/** Home as opened for a stored user: it loads its list from the server. */
	private HomeActivity home() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Three rows is what the stub data gives user 7; reaching that count shows the load has
		// finished.
		waitUntil(() -> rows(list(home, R.id.listView)) == 3);
		return home;
	}

	@Test
	public void homeReloadsByPullAndByMenu() throws Exception {
		HomeActivity home = home();
		assertEquals("Hi, Maria Rossi!", text(home, R.id.welcome_text));
		// Emptying the adapter first means the wait that follows proves the reload filled it
		// again.
		home.locationAdapter.clear();
		pull((PullToRefreshListView) home.findViewById(R.id.listView));
		waitUntil(() -> rows(list(home, R.id.listView)) == 3);
		home.locationAdapter.clear();
		shadowOf(home).clickMenuItem(R.id.menu_refresh);
		waitUntil(() -> rows(list(home, R.id.listView)) == 3);
	}

	@Test
	public void groupOpensItsBranchesAndPullReloadsThem() throws Exception {
		HomeActivity home = home();
		tapRow(list(home, R.id.listView), 0);
		GroupBranchActivity group = next(home, GroupBranchActivity.class);
		assertEquals("Downtown", text(group, R.id.title_text));
		assertEquals("1 Alerts", text(group, R.id.btn_alert));
		assertEquals(2, rows(list(group, R.id.listView)));
		group.locationAdapter.clear();
		// A stale count is stored first, so the assertions show that the reload wrote the server's
		// count back.
		Utils.setValue(context, "critical_notification_count", "5");
		pull((PullToRefreshListView) group.findViewById(R.id.listView));
		waitUntil(() -> rows(list(group, R.id.listView)) == 2);
		assertEquals("1", Utils.getValue(context, "critical_notification_count", ""));
		assertEquals("1 Alerts", text(group, R.id.btn_alert));
	}

	@Test
	public void branchOpensItsFeedbackAndLoadsTheNextPageAtTheEnd() throws Exception {
		HomeActivity home = home();
		tapRow(list(home, R.id.listView), 1);
		BranchActivity branch = next(home, BranchActivity.class);
		assertEquals("Airport", text(branch, R.id.title_text));
		ListView list = list(branch, R.id.listView_post);
		// The branch opens with the ten rows of its first page. Position 1, just after the header
		// at position 0, holds visit 12.
		assertEquals(10, rows(list));
		assertEquals("Flight lounge visit 12.", ((Feedback) list.getItemAtPosition(1)).getDescription());
		scrollToEnd(branch, R.id.listView_post);
		// The second page adds the last two rows, making twelve in all.
		waitUntil(() -> rows(list) == 12);
		assertEquals("Flight lounge visit 1.", ((Feedback) list.getItemAtPosition(12)).getDescription());
		// Both pages are loaded now, so another scroll to the end must send no request.
		int requests = FeedbackServer.requests();
		scrollToEnd(branch, R.id.listView_post);
		assertEquals(requests, FeedbackServer.requests());
	}

	@Test
	public void branchWithoutFeedbackShowsTheServersMessage() throws Exception {
		HomeActivity home = home();
		tapRow(list(home, R.id.listView), 2);
		// This branch has no feedback, so Home shows the server's message and opens no screen.
		waitUntil(() -> "No feedbacks available!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void criticalBoxOpensTheCriticalAlerts() throws Exception {
		HomeActivity home = home();
		home.findViewById(R.id.layout_critical).performClick();
		Intent intent = started(home, AlertActivity.class);
		assertEquals("critical", intent.getStringExtra("from"));
		ArrayList<Feedback> alerts = intent.getParcelableArrayListExtra("feedbackList");
		assertEquals(1, alerts.size());
		assertEquals("501", alerts.get(0).getId());
		assertEquals("Main Street", alerts.get(0).getBranchName());
	}

	@Test
	public void criticalBoxWithNoneSaysNiceWork() throws Exception {
		// User 8 with branch 200 has one branch and no critical alerts in the stub data.
		Utils.setValue(context, "uid", "8");
		Utils.setValue(context, "bid", "200");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitUntil(() -> rows(list(home, R.id.listView)) == 1);
		home.findViewById(R.id.layout_critical).performClick();
		confirm("Nice work. You're so on top of it!");
	}

	@Test
	public void recentBoxOpensTheRecentAlerts() throws Exception {
		HomeActivity home = home();
		home.findViewById(R.id.layout_alert).performClick();
		Intent intent = started(home, AlertActivity.class);
		assertEquals("recent_notification_inside_app", intent.getStringExtra("from"));
		assertEquals(2, intent.getParcelableArrayListExtra("feedbackList").size());
	}

	@Test
	public void stalledServerEndsTheLoadWithTheNetworkError() throws Exception {
		// With a backlog of 1 and no accept, the connection is queued but never answered. The app
		// waits out its 45 s read timeout, so the wait allows 60 s.
		try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			useServerAt(stalled.getLocalPort());
			Robolectric.buildActivity(HomeActivity.class).setup();
			waitUntil(() -> NETWORK_ERROR.equals(ShadowToast.getTextOfLatestToast()), 60000);
		}
	}

	@Test
	public void signOutClearsTheUserAndOpensLogin() throws Exception {
		HomeActivity home = home();
		home.findViewById(R.id.btn_signout).performClick();
		confirm("Are you sure you want to sign out?");
		started(home, LoginActivity.class);
		// Sign-out blanks uid. The "x" default would show if the key had been removed instead.
		assertEquals("", Utils.getValue(context, "uid", "x"));
		assertEquals("0", Utils.getValue(context, "recent_notification_count", ""));
		assertTrue(home.isFinishing());
	}
}
