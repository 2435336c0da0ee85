/*
 * Checks where the splash screen leads and what LoginActivity refuses before making any call. It
 * runs on InstantTestRunner directly rather than through AppTest, and each test starts from the
 * application state that Robolectric gives it. splashOpens drives the splash through its
 * three-second delay and returns the class of the activity it started.
 */
package com.garlato.instant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import utilities.Utils;

@RunWith(InstantTestRunner.class)
public class StartTest {

	private String splashOpens() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(splash.isFinishing());
		// Throws a NullPointerException if the splash started nothing.
		return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void splashWithoutStoredUserOpensLogin() {
		assertEquals(LoginActivity.class.getName(), splashOpens());
	}

	@Test
	public void splashWithStoredUserOpensHome() {
		// A stored uid is what sends the splash to HomeActivity rather than LoginActivity.
		Utils.setValue(RuntimeEnvironment.getApplication(), "uid", "7");
		assertEquals(HomeActivity.class.getName(), splashOpens());
	}

	@Test
	public void splashOfflineSaysSoAndCloses() {
		Context context = RuntimeEnvironment.getApplication();
		// A null active network makes the device look offline to code that asks
		// ConnectivityManager.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
		assertTrue(splash.isFinishing());
		// Even after the delay nothing starts, so being offline stops the next screen rather than
		// only showing a warning.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void loginRefusesEmptyNameOrPasswordWithoutCall() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_submit).performClick();
		assertEquals("Username cannot be empty!", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.username)).setText("manager");
		login.findViewById(R.id.btn_submit).performClick();
		assertEquals("Password cannot be empty!", ShadowToast.getTextOfLatestToast());
		// Finding no dialog at all is the test's sign that no sign-in began.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
