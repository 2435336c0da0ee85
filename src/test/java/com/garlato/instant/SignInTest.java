/*
 * Checks sign-in against the local FeedbackServer. A good login stores uid 7 and opens
 * HomeActivity with the server's counts and branch list, a user with no name gets a plain
 * greeting, and a bad password keeps LoginActivity open.
 */
package com.garlato.instant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import utilities.Branch;
import utilities.Utils;

public class SignInTest extends AppTest {

	@Test
	public void signInOpensHomeWithCountsAndBranches() throws Exception {
		HomeActivity home = next(signIn("manager", "secret"), HomeActivity.class);
		assertEquals("7", Utils.getValue(context, "uid", ""));
		// The password must not be left in the myval preferences.
		assertFalse(context.getSharedPreferences("myval", Context.MODE_PRIVATE).contains("pwd"));
		assertEquals("Hi, Maria Rossi!", text(home, R.id.welcome_text));
		assertEquals("1", text(home, R.id.critical_feed_count));
		assertEquals("2", text(home, R.id.recent_notification_count));
		ListView list = list(home, R.id.listView);
		Branch group = (Branch) list.getItemAtPosition(1);
		assertEquals("Downtown", group.getBranchName());
		assertEquals("group", group.getBranchType());
		assertEquals("3", group.getTotalFeedbacks());
		assertEquals(2, group.getSubBranches().size());
		assertEquals("Airport", ((Branch) list.getItemAtPosition(2)).getBranchName());
		assertEquals(3, rows(list));
	}

	@Test
	public void userWithoutANameOnRecordIsGreetedPlainly() throws Exception {
		// msgrs-bizloc copies uname with putOpt, so a user with no name on record gets no uname
		// key at all.
		HomeActivity home = next(signIn("clerk", "counter"), HomeActivity.class);
		assertEquals("Hi!", text(home, R.id.welcome_text));
	}

	@Test
	public void wrongPasswordShowsServerError() throws Exception {
		LoginActivity login = signIn("manager", "wrong");
		// The server answers with status error and this message, and the app shows it as a toast.
		waitUntil(() -> "Invalid username or password".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
	}
}
