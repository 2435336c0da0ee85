/*
 * Stand-in for Google Analytics v3's Tracker (not served by any registry): analytics is not
 * rebuilt here, each hit is only written to the log.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {

	public void send(Map<String, String> params) {
		Log.i("Analytics", "hit " + params);
	}
}
