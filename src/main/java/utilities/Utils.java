package utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared helpers: the stored values in the "myval" preferences, network and keyboard checks,
 * dialogs, dates, the login's password encryption, the alert counts and analytics hits.
 */
public class Utils {

	public static String getValue(Context context, String key, String defaultValue) {
		// Every value is stored as a string, so counts and ids are read back as strings.
		return context.getSharedPreferences("myval", Context.MODE_PRIVATE).getString(key, defaultValue);
	}

	public static void setValue(Context context, String key, String value) {
		// commit writes at once and blocks, so a value read right after setting it is the new one.
		context.getSharedPreferences("myval", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static boolean isConnectingToInternet(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void hideKeyboard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showDialog(Context context, String message) {
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null).show();
	}

	public static int convertDpToPixel(Context context, int dp) {
		// Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5, where
		// truncation would give 4.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Server times look like "Friday, 12/11/2026 - 14:05:09"; they are shown as "Dec 11, 2:05 PM".
	 * A value that does not parse is shown as it is.
	 */
	public static String dateConversion(String time) {
		try {
			// Locale.US lets English day and month names parse on any device. The formats are
			// built per call because SimpleDateFormat is not thread-safe.
			SimpleDateFormat serverFormat = new SimpleDateFormat("EEEE, MM/dd/yyyy - HH:mm:ss", Locale.US);
			return new SimpleDateFormat("MMM d, h:mm a", Locale.US).format(serverFormat.parse(time));
		} catch (Exception e) {
			return time;
		}
	}

	/**
	 * AES/ECB/PKCS5 with the MD5 of the key text as its 128-bit key, Base64 without line breaks;
	 * the server decrypts the password the same way.
	 */
	public static String encrypt(String data, String key) throws Exception {
		// MD5 always yields 16 bytes, so the key is AES-128 whatever the length of the key text.
		byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
		// NO_WRAP keeps line breaks out of the form value.
		return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public static void setNotificationCount(Context context, String recentCount, String criticalCount) {
		setValue(context, "recent_notification_count", recentCount);
		setValue(context, "critical_notification_count", criticalCount);
	}

	public static void clearCountAndNotification(Context context) {
		// Only the recent count is reset; the critical count is left as it is.
		setValue(context, "recent_notification_count", "0");
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// This cancels notification id 1101, which must be the id the alert was posted under.
		notificationManager.cancel(1101);
	}

	public static void sendInfoToGoogleAnalytics(Context context, String category, String action, String label,
			Long value, String screenName) {
		EasyTracker.getInstance(context).send(MapBuilder.createEvent(category, action, label, value)
				.set("&cd", screenName).build());
	}
}
