/*
 * Signs a user in. It checks the two text fields, then a background task posts the username and
 * encrypted password to the server's user-auth service. On success it stores the returned ids and
 * posts them to the bizloc service to get the user's branch list. Preferences written by
 * setCredentials carry uid and bid from the first request into the second. onPostExecute turns the
 * branch response into Branch groups and single branches, reports the sign-in, registers for push
 * messages and opens HomeActivity with the list and counts, while any auth error or exception
 * leaves the user here with a toast.
 */
package com.garlato.instant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import utilities.Branch;
import utilities.Utils;

public class LoginActivity extends Activity {
	/* Variable declarations */
	private EditText userName;
	private EditText password;
	/**
	 * Set in uiDeclaration and used after a successful login to send the sign-in event.
	 */
	private Tracker tracker;
	/**
	 * Passed to Utils.hideKeyboard just before the request starts.
	 */
	LinearLayout rootLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		uiDeclaration();

	}

	/* Assigning all ui component from activity_login.xml */
	private void uiDeclaration() {
		rootLayout = (LinearLayout) findViewById(R.id.root_layout);
		userName = (EditText) findViewById(R.id.username);
		tracker = EasyTracker.getInstance(this);
		password = (EditText) findViewById(R.id.password);
		// Only the Done action submits and reports the event handled; any other action returns
		// false so the keyboard's default handling still runs.
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onSubmitClick();
					handled = true;
				}
				return handled;
			}

		});
		Button btnSubmit = (Button) findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onSubmitClick();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Report the login screen view to Google Analytics
		Utils.sendInfoToGoogleAnalytics(this, "Screen", "Login Screen", "Login Screen Label", null, "Login Screen");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the last stored username refills the field, including after a
		// failed login.
		userName.setText(Utils.getValue(LoginActivity.this, "uname", ""));
	}

	public void onSubmitClick() {
		// Trimming rejects whitespace-only input; the username is checked first so at most one
		// toast appears per tap.
		if (userName.getText().toString().trim().equals("")) {
			Toast.makeText(LoginActivity.this, "Username cannot be empty!", Toast.LENGTH_LONG).show();
		} else if (password.getText().toString().trim().equals("")) {
			Toast.makeText(LoginActivity.this, "Password cannot be empty!", Toast.LENGTH_LONG).show();
		} else {
			Utils.hideKeyboard(LoginActivity.this, rootLayout);
			LoginApi loginApi = new LoginApi();
			loginApi.execute();
		}
	}

	/**
	 * Writes to the private "myval" preferences; commit() writes synchronously, which matters
	 * because doInBackground reads uid and bid back right after this call.
	 */
	private void setCredentials(String uname, String pwd, String uid, String bid, String disable_archive) {
		SharedPreferences settings = getSharedPreferences("myval", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("uname", uname);
		// The password is never kept; a copy that an earlier version stored is dropped.
		editor.remove("pwd");
		editor.putString("uid", uid);
		editor.putString("bid", bid);
		editor.putString("disable_archive", disable_archive);
		editor.commit();
	}

	/**
	 * Runs with no arguments; both requests read the text fields directly, and the result is the
	 * last JSON response received, or null if any step threw.
	 */
	private class LoginApi extends AsyncTask<String, String, JSONObject> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(LoginActivity.this);
			// Not cancelable, so the user cannot tap submit again until onPostExecute dismisses
			// it.
			dialog.setCancelable(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("Loading...");
			dialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... credentials) {
			String key = "YOUR_ENCRYPTION_KEY";
			String data = password.getText().toString();

			JSONObject resultResponse = null;
			try {
				String base_url = Utils.getValue(LoginActivity.this, "server_url", "");
				String url_select = base_url + "services/user-auth/";
				HttpPost httppost = new HttpPost(url_select);
				httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");
				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
				nameValuePairs.add(new BasicNameValuePair("username", userName.getText().toString()));

				// The password travels only in the form produced by Utils.encrypt with the key
				// above.
				nameValuePairs.add(new BasicNameValuePair("password", Utils.encrypt(data, key)));
				nameValuePairs.add(new BasicNameValuePair("dkey", getString(R.string.api_key)));
				nameValuePairs.add(new BasicNameValuePair("dversion", "s1"));
				// Only the username is logged, never the password or key
				Log.i("responce1", "request--1" + nameValuePairs.get(0));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				HttpParams httpParameters = new BasicHttpParams();
				// Set the timeouts in milliseconds until a connection is
				// established and while the response stalls.
				int timeoutConnection = 45000;
				// The 45000 ms value, 45 seconds, applies both to connecting and to waiting on a
				// stalled read; httpParameters is reused for the second client.
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);

				HttpResponse response = httpclient.execute(httppost);
				resultResponse = new JSONObject(EntityUtils.toString(response.getEntity()));
				JSONObject jValues = (JSONObject) resultResponse.get("msgrs-auth");
				Log.i("responce1", "responce1***************" + jValues);
				// On any other status the auth response stays in resultResponse, has no
				// "msgrs-bizloc" key, and onPostExecute shows its error.
				if (jValues.get("status").toString().equals("success")) {
					// Stored before building the second request because uid and bid are read back
					// under these same keys.
					setCredentials(userName.getText().toString(), password.getText().toString(),
							jValues.get("uid").toString(), jValues.get("business_nid").toString(),
							jValues.get("disable_archive").toString());
					String url_select1 = Utils.getValue(LoginActivity.this, "server_url", "") + "services/msgrs-bizloc/";
					HttpPost httppost1 = new HttpPost(url_select1);
					httppost1.addHeader("Content-Type", "application/x-www-form-urlencoded");
					// Add your data
					List<NameValuePair> nameValuePairs1 = new ArrayList<NameValuePair>(4);
					nameValuePairs1.add(new BasicNameValuePair("business_nid", Utils.getValue(LoginActivity.this,
							"bid", "")));
					nameValuePairs1.add(new BasicNameValuePair("user_id", Utils.getValue(LoginActivity.this, "uid", "")));
					nameValuePairs1.add(new BasicNameValuePair("dkey", getString(R.string.api_key)));
					nameValuePairs1.add(new BasicNameValuePair("dversion", "v8"));
					httppost1.setEntity(new UrlEncodedFormEntity(nameValuePairs1));
					// subList(0, 2) logs only business_nid and user_id, leaving out the dkey
					// value.
					Log.i("responce1", "request--2" + nameValuePairs1.subList(0, 2));
					// Execute HTTP Post Request
					HttpClient httpclient1 = new DefaultHttpClient(httpParameters);
					HttpResponse response1 = httpclient1.execute(httppost1);
					// Replaces the auth response, so a successful login hands the bizloc object to
					// onPostExecute.
					resultResponse = new JSONObject(EntityUtils.toString(response1.getEntity()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return resultResponse;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			/*
			 * Handles the branch list response, or the login error when
			 * authentication did not succeed
			 */
			try {
				// If doInBackground returned null this call throws, and the catch below shows the
				// network message.
				Log.i("responce1", "responce2********" + result.toString());
				if (result.has("msgrs-bizloc")) {
					JSONObject jValues = (JSONObject) result.get("msgrs-bizloc");
					// The error toast appears only for a status that is neither "success" nor
					// empty; both of those go on to load branches.
					if (!jValues.get("status").toString().equals("success") && !jValues.get("status").toString().equals("")) {
						Toast.makeText(LoginActivity.this, jValues.get("error").toString(), Toast.LENGTH_LONG).show();
					} else {
						// Only the critical count has a default, "0", used when the response omits
						// critical_feed_count.
						String welcomeMsg, recentNotificationCount, criticalFeedBackCount = "0";
						ArrayList<Branch> arrayBranch = new ArrayList<Branch>();

						// alert_count is required; if absent, get throws and the catch shows the
						// network message instead of opening the home screen.
						recentNotificationCount = jValues.get("alert_count").toString();
						if (jValues.has("critical_feed_count")) {
							criticalFeedBackCount = jValues.get("critical_feed_count").toString();
						}
						if (jValues.has("uname")) {
							welcomeMsg = "Hi, " + jValues.get("uname").toString() + "!";
						} else {
							welcomeMsg = "Hi!";
						}
						// Groups are added before single locations, so the list holds all groups
						// first; each group's branches become its children, typed "single" with no
						// children of their own.
						if (jValues.has("group_details")) {
							JSONArray jsonArray = (JSONArray) jValues.get("group_details");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jObj = (JSONObject) jsonArray.get(i);
								ArrayList<Branch> arraySubBranch = new ArrayList<Branch>();
								if (jObj.has("group_branches")) {
									JSONArray jsonArray2 = (JSONArray) jObj.get("group_branches");
									for (int j = 0; j < jsonArray2.length(); j++) {
										JSONObject jObj2 = (JSONObject) jsonArray2.get(j);
										// A missing branch_nid, branch_name or total_feedbacks
										// makes getString throw, which stops the whole login at
										// the catch.
										Branch subBranch = new Branch(jObj2.getString("branch_nid"), "single", jObj2.getString("branch_name"),
												jObj2.getString("total_feedbacks"), null);
										arraySubBranch.add(subBranch);
									}
								}
								Branch branch = new Branch(jObj.getString("group_id"), "group", jObj.getString("group_name"),
										jObj.getString("total_feedbacks"), arraySubBranch);
								arrayBranch.add(branch);
							}
						}
						// Standalone locations are added after the groups with the "single" type
						// and no children.
						if (jValues.has("location")) {
							JSONArray jsonArray = (JSONArray) jValues.get("location");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jObj = (JSONObject) jsonArray.get(i);
								Branch branch = new Branch(jObj.getString("branch_nid"), "single", jObj.getString("branch_name"),
										jObj.getString("total_feedbacks"), null);
								arrayBranch.add(branch);
							}
						}
						// optString returns an empty string rather than throwing when uname is
						// absent.
						tracker.send(MapBuilder.createEvent("ui_action", "signin_button", jValues.optString("uname"), null).build());
						GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");

						Utils.setNotificationCount(LoginActivity.this, recentNotificationCount, criticalFeedBackCount);
						Intent branchIntent = new Intent(LoginActivity.this, HomeActivity.class);
						branchIntent.putExtra("welcome_msg", welcomeMsg);
						branchIntent.putExtra("recent_notification_count", recentNotificationCount);
						branchIntent.putExtra("critical_feedBack_count", criticalFeedBackCount);
						// An ArrayList goes through the Serializable overload, so every Branch in
						// it must serialize.
						branchIntent.putExtra("branches", arrayBranch);
						startActivity(branchIntent);
						// Finishing removes this screen so Back from HomeActivity does not return
						// to the login form.
						finish();
					}
				} else {
					JSONObject jValues = (JSONObject) result.get("msgrs-auth");
					// Clears uid, bid and disable_archive after a failed login while keeping the
					// typed username for the next resume.
					setCredentials(userName.getText().toString(), password.getText().toString(), "", "", "");
					Toast.makeText(LoginActivity.this, jValues.getString("error"), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(LoginActivity.this, "Please check your network connection or contact Administrator.", Toast.LENGTH_LONG).show();
			}
			// Placed after the try so the spinner is dismissed on success, error and exception
			// alike.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

	}

}
