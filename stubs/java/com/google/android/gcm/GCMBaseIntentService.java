/*
 * Stand-in for the GCM client library's GCMBaseIntentService: turns the intents that
 * GCMRegistrar hands over (registration, unregistration, error, message) into the callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	/**
	 * Unlike the GCM library, this stub never calls onDeletedMessages or onRecoverableError, so
	 * deleted-message notices and retryable errors get no special handling.
	 */
	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (GCMRegistrar.ACTION_MESSAGE.equals(intent.getAction())) {
			onMessage(context, intent);
		} else if (intent.getStringExtra("registration_id") != null) {
			GCMRegistrar.setRegistrationId(context, intent.getStringExtra("registration_id"));
			onRegistered(context, intent.getStringExtra("registration_id"));
		} else if (intent.getStringExtra("unregistered") != null) {
			GCMRegistrar.setRegistrationId(context, "");
			onUnregistered(context, intent.getStringExtra("unregistered"));
		} else if (intent.getStringExtra("error") != null) {
			onError(context, intent.getStringExtra("error"));
		}
	}
}
