/*
 * Shows a pull-to-refresh list of alerts passed in through the intent, and reloads it from the
 * server with GetAlertListApi in three cases: on a pull, when opened from the notification bar, or
 * when the respond screen reports an update. The "from" extra is read once in onCreate and decides
 * the title, the service path and JSON keys of the reload, the extras passed to
 * AlertRespondActivity, and where Back goes. The tapped row is kept in selectedFeedback so
 * onActivityResult can remove it from the adapter on DELETE_ALERT. Every reload asks for page 1
 * and replaces the adapter's contents.
 */
package com.garlato.instant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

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
import org.json.JSONArray;
import org.json.JSONObject;

import utilities.AlertAdapter;
import utilities.Feedback;
import utilities.Utils;

/**
 * Lists the critical alerts ("from" is "critical") or the recent ones. Opened from the
 * notification bar it brings no list, so it loads the recent alerts itself and clears the count.
 */
public class AlertActivity extends Activity
{
	/**
	 * The pull-to-refresh wrapper; the adapter, row clicks and item lookups all go through the
	 * ListView returned by getRefreshableView().
	 */
	PullToRefreshListView alertListview;
	AlertAdapter alertAdapter;
	/**
	 * Set from the intent in onCreate and compared with equals in several places, so the activity
	 * needs it to be non-null.
	 */
	String from;
	/**
	 * The last tapped row. On DELETE_ALERT this same object is removed from the adapter, so it
	 * must be the instance the adapter holds.
	 */
	Feedback selectedFeedback;
	/**
	 * Result codes that the respond screen returns. They are compared with resultCode; the request
	 * code is always 1 here.
	 */
	final int DELETE_ALERT = 101, UPDATE_ALERT = 102;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert);

		from = getIntent().getStringExtra("from");
		// There is no list when the screen is opened from the notification bar. An empty list
		// keeps the adapter usable until the load fills it.
		ArrayList<Feedback> feedbacks = getIntent().getParcelableArrayListExtra("feedbackList");
		if (feedbacks == null) {
			feedbacks = new ArrayList<Feedback>();
		}

		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				goBack();
			}
		});
		((TextView) findViewById(R.id.title_text)).setText(from.equals("critical") ? "Critical Alerts" : "Recent Alerts");

		alertListview = (PullToRefreshListView) findViewById(R.id.listView_post);
		alertAdapter = new AlertAdapter(this, R.layout.row_feedback_alert, feedbacks);
		// The item positions of the inner ListView count the pull-to-refresh header, and
		// getItemAtPosition maps them back to the Feedback.
		alertListview.getRefreshableView().setAdapter(alertAdapter);

		alertListview.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				selectedFeedback = (Feedback) alertListview.getRefreshableView().getItemAtPosition(position);
				Intent intent = new Intent(AlertActivity.this, AlertRespondActivity.class);
				intent.putExtra("feedback", selectedFeedback);
				// Critical alerts pass "critical" on. Any other origin, the notification bar
				// included, is passed as "recent_notification_inside_app", with
				// isRecentNotification set to match.
				intent.putExtra("from", from.equals("critical") ? "critical" : "recent_notification_inside_app");
				intent.putExtra("isRecentNotification", !from.equals("critical"));
				// The request code is not checked on return; onActivityResult acts only on the
				// result code.
				startActivityForResult(intent, 1);
			}
		});

		alertListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// onRefreshComplete is posted right away, so the pull header closes while the
				// progress dialog covers the running load.
				new GetAlertListApi().execute();
				alertListview.post(new Runnable() {
					@Override
					public void run() {
						alertListview.onRefreshComplete();
					}
				});
			}
		});

		if (from.equals("recent_notification_from_notification_bar")) {
			// Sets recent_notification_count to "0" and cancels notification 1101 before the load
			// starts.
			Utils.clearCountAndNotification(this);
			new GetAlertListApi().execute();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key takes the same path as the on-screen button. Returning true stops the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Opened from the notification bar there may be no home screen beneath, so Home is started. */
	private void goBack() {
		if (from.equals("recent_notification_from_notification_bar")) {
			Intent intent = new Intent(this, HomeActivity.class);
			// CLEAR_TOP reuses a Home that is already in the task and closes the screens above it.
			// finish() then runs in both cases.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == DELETE_ALERT) {
			// A deletion is applied locally without a request. An update instead reloads the whole
			// list from page 1.
			alertAdapter.remove(selectedFeedback);
		} else if (resultCode == UPDATE_ALERT) {
			new GetAlertListApi().execute();
		}
	}

	/** Reloads the list from its source: the critical alerts, or the recent ones. */
	private class GetAlertListApi extends AsyncTask<String, String, JSONObject>
	{
		private ProgressDialog dialog;
		/**
		 * Set when the task is created on the UI thread, so doInBackground and onPostExecute use
		 * the same service and the same JSON keys.
		 */
		private final boolean critical = from.equals("critical");

		@Override
		protected void onPreExecute()
		{
			dialog = new ProgressDialog(AlertActivity.this);
			dialog.setCancelable(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("Loading...");
			dialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... values)
		{
			// Stays null if the request or the parse fails. onPostExecute then throws on
			// toString() and shows the network error toast.
			JSONObject jsonObject = null;
			try
			{
				String service = critical ? "services/msgrs-critical-alert-feeds-bymanager/" : "services/msgrs-alerts-feedback/";
				// The service path is appended to the stored server_url as is, for example "…?q="
				// + "services/msgrs-alerts-feedback/".
				HttpPost httppost = new HttpPost(Utils.getValue(AlertActivity.this, "server_url", "")+service);
				httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("user_id", Utils.getValue(AlertActivity.this, "uid", "")));
				nameValuePairs.add(new BasicNameValuePair("dkey", getString(R.string.api_key)));
				nameValuePairs.add(new BasicNameValuePair("dversion", getString(R.string.api_version)));
				// Always page 1; this screen never asks for later pages.
				nameValuePairs.add(new BasicNameValuePair("page", "1"));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpParams httpParams = new BasicHttpParams();
				// 45 s to connect and 45 s between reads. A server that stays silent makes execute
				// throw, so the result is null.
				HttpConnectionParams.setConnectionTimeout(httpParams, 45000);
				HttpConnectionParams.setSoTimeout(httpParams, 45000);
				DefaultHttpClient defaultHttpClient = new DefaultHttpClient(httpParams);
				HttpResponse response = defaultHttpClient.execute(httppost);
				jsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject)
		{
			try
			{
				Log.i("responce", jsonObject.toString());
				// Each service wraps its answer under its own key: the critical feed under its
				// service name, the recent feed under "msgrs-feedbackloc".
				JSONObject jValues = (JSONObject)jsonObject.get(critical ? "msgrs-critical-alert-feeds-bymanager" : "msgrs-feedbackloc");
				if (jValues.get("status").toString().equals("success"))
				{
					// The list is cleared only on success, so a failed reload leaves the old rows
					// on screen.
					alertAdapter.clear();
					JSONArray jFeedbacks = (JSONArray)jValues.get("feedbacks");
					for(int i=0; i<jFeedbacks.length(); i++)
					{
						JSONObject jFeedback = (JSONObject)jFeedbacks.get(i);
						// Arguments map into Feedback by position. The second argument and the
						// comment list are null for alerts. The date key differs:
						// "feedback_datetime" for critical alerts, "feedback_date" for recent
						// ones.
						alertAdapter.add(new Feedback(jFeedback.getString("feedback_nid"),null,jFeedback.getString("smiley_bt_value"), jFeedback.getString("branch_nid"), jFeedback.getString("location_name"), jFeedback.getString("feedback_value"),jFeedback.getString("is_replied"),jFeedback.getString("feedback_email"),jFeedback.getString(critical ? "feedback_datetime" : "feedback_date"),null));
					}
				}
				else
				{
					// A status other than "success" carries the server's message under "error",
					// which is shown as it is.
					Toast.makeText(AlertActivity.this, jValues.get("error").toString(), Toast.LENGTH_SHORT).show();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Toast.makeText(AlertActivity.this, "Please check your network connection or contact Administrator.", Toast.LENGTH_LONG).show();
			}
			// Runs after success, after the error toast and after the catch, so a failure still
			// closes the dialog.
			if (dialog.isShowing())
			{
				dialog.dismiss();
			}
		}
	}
}
