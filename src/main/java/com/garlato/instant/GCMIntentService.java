/*
 * Handles push-messaging callbacks for the app. A new registration id is sent to the server
 * through ServerUtilities, and on unregistration the server is told only if the registrar marks
 * the device as registered there. Each incoming message is checked against the signed-in user id
 * kept in Utils: a match starts GetNotificationCountApi with the message fields, and a mismatch
 * asks the server to drop the message for this device. Three known error ids are shown to the user
 * as toasts.
 */
package com.garlato.instant;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import utilities.GetNotificationCountApi;
import utilities.ServerUtilities;
import utilities.Utils;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super(SENDER_ID);
		
	}

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d("GarlaTo onRegistered*********", "id = " + registrationId);
		ServerUtilities.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i("GarlaTo onUnregistered*********", registrationId);
		 if (GCMRegistrar.isRegisteredOnServer(context)) {
			 ServerUtilities.unregister(context, registrationId);
	        } else {
	            Log.i("GarlaTo onUnregistered **","reg id not registered on server previously");
	        }
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		try {
			
			Log.i("message resided", "********************q1");
			// Every field is read as a string extra; any that is absent comes back null and is
			// passed on as null.
			String alertCount = intent.getStringExtra("alert_count");
			String branchId = intent.getStringExtra("branch_nid");
			String userId = intent.getStringExtra("user_id");
			String uname = intent.getStringExtra("uname");
			String feedbackId = intent.getStringExtra("feedback_nid");
			String branchName = intent.getStringExtra("branch_name");
			String feedbackValue = intent.getStringExtra("feedback_value");

			Log.i("request1",
					"1******************** " + alertCount + "/" + branchId + "/"
							+ userId + "/" + uname + "/" + feedbackId + "/"
							+ branchName + "/" + feedbackValue);

			// A null user_id throws here, and the catch below logs it, so such a message is
			// dropped with no server call. A stored uid of "" never matches a real id.
			if (userId.equals(Utils.getValue(context, "uid", ""))) {
				Intent msgIntent = new Intent(GCMIntentService.this,
						GetNotificationCountApi.class);

				// The service receives the fields under new keys, for example branch_nid becomes
				// branchId and feedback_nid becomes feedbackId, so the two sides must agree on
				// these names.
				msgIntent.putExtra("alert_count", alertCount);
				msgIntent.putExtra("branchId", branchId);
				msgIntent.putExtra("branchName", branchName);
				msgIntent.putExtra("feedbackId", feedbackId);
				msgIntent.putExtra("feedbackValue", feedbackValue);

				startService(msgIntent);
			} else {
				// Message meant for another user: tell the server to drop it for this device
				ServerUtilities.removalOfUnauthenticatedUsersMessage(context,
						GCMRegistrar.getRegistrationId(context), userId, uname);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i("GarlaTo onDeletedMessages*********",String.valueOf(total));
	}

	@Override
	public void onError(final Context context, final String errorId) {
		Log.i("GarlaTo onError**********8", "Received error: " + errorId);
		// This runs on the worker thread, whose message loop ends with the service, so the
		// toasts are shown from the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Error ids other than these three produce only the log line above.
				if (errorId.equals("ACCOUNT_MISSING")) {
					Toast.makeText(context, "No Google account on the phone, Add it", Toast.LENGTH_SHORT).show();
				} else if (errorId.equals("AUTHENTICATION_FAILED")) {
					Toast.makeText(context, "Bad Google Account password, Correct it", Toast.LENGTH_SHORT).show();
				} else if (errorId.equals("INVALID_SENDER")) {
					Toast.makeText(context, "Contact your administrator", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i("GarlaTo onRecoverableError************",
				"Received recoverable error: " + errorId);
		// Returning the base result keeps the library's default retry behaviour for recoverable
		// errors.
		return super.onRecoverableError(context, errorId);
	}

}
