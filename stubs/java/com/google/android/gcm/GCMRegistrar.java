/*
 * Stand-in for the GCM client library's GCMRegistrar (not served by any registry). Push itself
 * is not rebuilt: this keeps the registration id and the registered-on-server flag in
 * preferences, and plays Google's part by handing the app's GCMIntentService the intents that
 * push would send it.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

	/**
	 * Checks nothing here; the GCM library throws UnsupportedOperationException on a device that
	 * cannot run GCM.
	 */
	public static void checkDevice(Context context) {
	}

	/** Throws when the manifest does not declare the app's C2D_MESSAGE permission. */
	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}

	/** Google answers a registration with a new registration id. */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.putExtra("registration_id", "APA91" + UUID.randomUUID().toString().replace("-", ""));
		deliver(context, intent);
	}

	/** Google answers an unregistration with the id that was dropped. */
	public static void unregister(Context context) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.putExtra("unregistered", getRegistrationId(context));
		deliver(context, intent);
	}

	/** Hands an intent from Google to the app's GCMIntentService, as push does. */
	public static void deliver(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString("regId", "");
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString("regId", regId).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean("onServer", false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean("onServer", flag).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
