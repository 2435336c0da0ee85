/*
 * Sends a device's push token with a user id and name to a remote server as a form POST, either to
 * record it or to log it out. register retries the shared post helper with a doubling, randomly
 * jittered delay and marks the device as registered on the server through GCMRegistrar once a post
 * succeeds. unregister and the logout method each try once. post builds the form, reads the JSON
 * reply and turns any failure or an "error" status into an IOException, which is how callers learn
 * of failure.
 */
package utilities;

import android.content.Context;
import android.util.Log;

import com.garlato.instant.R;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Sends device token registration and logout requests to the notification
 * server.
 */
public class ServerUtilities {

	/**
	 * User id and name sent by unregister; register reads its own values from Utils instead.
	 */
	public static String uid = "";
	public static String uname = "";

	/**
	 * Register this account/device pair within the server.
	 * 
	 * @return whether the registration succeeded or not.
	 */
	public static boolean register(final Context context, final String regId) {

		Log.i("register", "*********************************");
		String serverUrl = "https://api.notify-host.example/msgr/?q=services/msgrs-send-token/";

		// First wait is 2000 ms plus 0 to 999 ms of jitter, so with a jitter of 500 the waits are
		// 2500, 5000, 10000 and 20000 ms across five attempts.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			try {
				// Send the GCM token to the server.
				post(context, serverUrl, regId,
						Utils.getValue(context, "uid", ""),
						Utils.getValue(context, "uname", ""));
				// Reached only when post returned without throwing, meaning the server did not
				// report "error".
				GCMRegistrar.setRegisteredOnServer(context, true);

				return true;
			} catch (Exception e) {
				Log.i("Exception", String.valueOf(e));
				// No wait follows the last attempt, so at most four sleeps happen before giving
				// up.
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					// Interrupted while waiting - stop retrying.
					Thread.currentThread().interrupt();
					return false;
				}
				backoff *= 2;
			}
		}
		return false;
	}

	/**
	 * Unregister this account/device pair within the server.
	 */
	public static void unregister(final Context context, final String regId) {

		String serverUrl = "https://api.notify-host.example/msgr/?q=services/user-logout/";

		try {

			post(context, serverUrl, regId, uid, uname);

			GCMRegistrar.setRegisteredOnServer(context, false);

		} catch (Exception e) {

			Log.i("inside unregiter", "tttttttttttttttttt");

		}
		// Runs whether or not the post succeeded, so the device is marked unregistered even when
		// the server call failed.
		GCMRegistrar.setRegisteredOnServer(context, false);

	}

	/**
	 * Log the given user's device token out on the server, ignoring failures.
	 */
	public static void removalOfUnauthenticatedUsersMessage(final Context context,
			final String regId, String userId, String uname) {

		String serverUrl = "https://api.notify-host.example/msgr/?q=services/user-logout/";

		try {

			post(context, serverUrl, regId, userId, uname);

		} catch (Exception e) {
		}

	}

	/**
	 * Issue a POST request to the server.
	 * 
	 * @param endpoint
	 *            POST address.
	 * 
	 * @throws IOException
	 *             if the request fails or the server reports an error.
	 */
	private static void post(final Context context, String endpoint,
			String regId, String user_id, String uname) throws IOException {

		try {
			// The URL object is built only to check the string; the IllegalArgumentException is
			// thrown outside the later try, so it leaves post unwrapped.
			new URL(endpoint);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("invalid url: " + endpoint);
		}

		try {

			Log.i("doIn back", "1**********************************");

			HttpPost httppost = new HttpPost(endpoint);
			httppost.addHeader("Content-Type",
					"application/x-www-form-urlencoded");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("udid", "android"));
			nameValuePairs.add(new BasicNameValuePair("token", regId));
			nameValuePairs.add(new BasicNameValuePair("user_id", user_id));
			nameValuePairs.add(new BasicNameValuePair("uname", uname));
			nameValuePairs.add(new BasicNameValuePair("dkey", context
					.getString(R.string.api_key)));
			nameValuePairs.add(new BasicNameValuePair("dversion", context
					.getString(R.string.api_version)));
			// The six pairs are URL-encoded as the body in the order added; dkey and dversion come
			// from the app's string resources.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpParams httpParams = new BasicHttpParams();
			// Connecting and reading the response are each limited to 45 seconds.
			HttpConnectionParams.setConnectionTimeout(httpParams, 45000);
			HttpConnectionParams.setSoTimeout(httpParams, 45000);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpResponse response = httpClient.execute(httppost);
			JSONObject jsonObject = new JSONObject(
					EntityUtils.toString(response.getEntity()));
			Log.i("jsonObject", String.valueOf(jsonObject));
			JSONObject jValues;

			// The reply must hold either the token object or the logout object; if neither is
			// there, get throws and the catch below reports an IOException.
			if (jsonObject.has("msgrs-device-token")) {
				jValues = (JSONObject) jsonObject.get("msgrs-device-token");
				Log.i("jsonObject", "1************");
			} else {
				jValues = (JSONObject) jsonObject.get("msgrs-logout");
				Log.i("jsonObject", "2***************");
			}
			String status = jValues.get("status").toString();

			// Only the exact status "error" counts as failure; any other value is treated as
			// success.
			if (status.equals("error")) {
				throw new IOException("IOException");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure in the block, including the IOException thrown for an "error" status,
			// is rethrown as a new IOException without the original cause.
			throw new IOException("IOException");
		}

	}

	/**
	 * Attempt limit and base backoff used by register; the shared Random supplies the jitter.
	 */
	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random random = new Random();
}
