/*
 * Tests the feedback thread screens against the local FeedbackServer, whose changes from replies
 * and archiving show up in later lists. thread walks from Home to the Airport branch and opens one
 * feedback's BranchRespondActivity, keeping the branch screen and the intent in fields. closesWith
 * must come after it, because it hands the thread's result back to that branch screen by hand,
 * which Robolectric does not do on its own.
 */
package com.garlato.instant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.FeedbackServer;
import utilities.Comment;
import utilities.Feedback;
import utilities.Utils;

public class ThreadTest extends AppTest {
	private BranchActivity branch;
	private Intent respondIntent;

	/** Home, then the Airport branch, then the thread of its feedback in the given row. */
	private BranchRespondActivity thread(int row) throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitUntil(() -> rows(list(home, R.id.listView)) == 3);
		tapRow(list(home, R.id.listView), 1);
		branch = next(home, BranchActivity.class);
		tapRow(list(branch, R.id.listView_post), row);
		respondIntent = started(branch, BranchRespondActivity.class);
		return Robolectric.buildActivity(BranchRespondActivity.class, respondIntent).setup().get();
	}

	/** Waits for the thread screen to close, then hands its result to the branch list. */
	private void closesWith(Activity respond, int resultCode) throws Exception {
		waitUntil(respond::isFinishing);
		assertEquals(resultCode, shadowOf(respond).getResultCode());
		shadowOf(branch).receiveResult(respondIntent, resultCode, null);
	}

	@Test
	public void threadShowsItsCommentsAndPullReloadsIt() throws Exception {
		BranchRespondActivity respond = thread(0);
		ViewGroup container = (ViewGroup) respond.findViewById(R.id.respond_container);
		assertEquals("Airport", text(respond, R.id.title_text));
		assertEquals(2, container.getChildCount());
		assertTrue(respond.findViewById(1000000 + 901) != null);
		// Emptied first, so getting back to two children proves that the pull reloaded the thread.
		container.removeAllViews();
		pull((PullToRefreshScrollView) respond.findViewById(R.id.responsescrollview));
		waitUntil(() -> container.getChildCount() == 2);
		assertEquals("1", Utils.getValue(context, "critical_notification_count", ""));
	}

	@Test
	public void replyIsPostedAndTheBranchListShowsItReplied() throws Exception {
		BranchRespondActivity respond = thread(1);
		EditText reply = (EditText) respond.findViewById(R.id.replay_edittext);
		reply.setText("   ");
		// The unchanged count below shows that a blank reply is refused before any request is
		// made.
		int requests = FeedbackServer.requests();
		respond.findViewById(R.id.btn_send).performClick();
		assertEquals("Reply text cannot be empty!", ShadowToast.getTextOfLatestToast());
		assertEquals(requests, FeedbackServer.requests());
		reply.setText("Thanks for coming!");
		respond.findViewById(R.id.btn_send).performClick();
		closesWith(respond, respond.UPDATE_FEEDBACK);
		ListView list = list(branch, R.id.listView_post);
		// The server's msgrs-reply-feedback marks the feedback replied, and msgrs-feedback then
		// lists it with is_replied "1", so this waits for the branch list to reload.
		waitUntil(() -> "1".equals(((Feedback) list.getItemAtPosition(2)).getIsReplied()));
		Comment comment = ((Feedback) list.getItemAtPosition(2)).getComment().get(0);
		assertEquals("Thanks for coming!", comment.getDescription());
		assertEquals("Maria Rossi", comment.getTitle());
		// The server gives a new comment one more than the highest cid across all feedback, so 902
		// means 901 was the largest before.
		assertEquals("902", comment.getId());
	}

	@Test
	public void archivedFeedbackLeavesTheList() throws Exception {
		BranchRespondActivity respond = thread(0);
		ViewGroup feedbackRow = (ViewGroup) ((ViewGroup) respond.findViewById(R.id.respond_container)).getChildAt(0);
		feedbackRow.getChildAt(2).performClick();
		confirm("Are you sure you want to archive the feedback?");
		closesWith(respond, respond.DELETE_FEEDBACK);
		ListView list = list(branch, R.id.listView_post);
		// The server skips archived feedback and pages the rest newest first, ten per page. With
		// 11 left, total_pages is (11 + 9) / 10 = 2. Page 1 holds 10 rows with 611 now first, and
		// scrolling loads page 2, index 10, to make 11 rows whose ids must all differ and leave
		// out 612.
		waitUntil(() -> "611".equals(((Feedback) list.getItemAtPosition(1)).getId()));
		assertEquals(10, rows(list));
		scrollToEnd(branch, R.id.listView_post);
		waitUntil(() -> rows(list) == 11);
		Set<String> shown = new HashSet<String>();
		for (int i = 1; i <= 11; i++) {
			shown.add(((Feedback) list.getItemAtPosition(i)).getId());
		}
		assertEquals(11, shown.size());
		assertFalse(shown.contains("612"));
	}

	@Test
	public void archivedCommentIsHidden() throws Exception {
		BranchRespondActivity respond = thread(0);
		respond.findViewById(2).performLongClick();
		confirm("Are you sure you want to archive this comment?");
		waitUntil(() -> respond.findViewById(1000000 + 901).getVisibility() == View.GONE);
		assertEquals(respond.UPDATE_FEEDBACK, shadowOf(respond).getResultCode());
		// The server has already removed this comment, so archiving it again throws "Unknown
		// comment", which the app shows as a toast.
		respond.findViewById(2).performLongClick();
		confirm("Are you sure you want to archive this comment?");
		waitUntil(() -> "Unknown comment".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void alertThreadReplyReloadsTheAlertList() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitUntil(() -> rows(list(home, R.id.listView)) == 3);
		home.findViewById(R.id.layout_critical).performClick();
		AlertActivity alerts = next(home, AlertActivity.class);
		assertEquals(1, rows(list(alerts, R.id.listView_post)));
		tapRow(list(alerts, R.id.listView_post), 0);
		Intent intent = started(alerts, AlertRespondActivity.class);
		AlertRespondActivity respond = Robolectric.buildActivity(AlertRespondActivity.class, intent).setup().get();
		assertEquals("Main Street", text(respond, R.id.title_text));
		((EditText) respond.findViewById(R.id.replay_edittext)).setText("We are sorry, it is fixed.");
		respond.findViewById(R.id.btn_send).performClick();
		waitUntil(respond::isFinishing);
		shadowOf(alerts).receiveResult(intent, shadowOf(respond).getResultCode(), null);
		// Critical alerts leave out replied feedback, so once the reply lands the reloaded list is
		// empty.
		waitUntil(() -> rows(list(alerts, R.id.listView_post)) == 0);
	}
}
