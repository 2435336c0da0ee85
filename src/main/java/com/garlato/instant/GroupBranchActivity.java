/*
 * Shows the sub-branches of one branch group and the user's critical-alert count. The screen opens
 * from a Branch parcel and can reload the group from the server. The group comes from the
 * "branch_group" extra, and the count is kept in the stored value "critical_notification_count".
 * That value is shown on the alert button and is also updated by a broadcast while the screen is
 * resumed. Three AsyncTasks share one pattern: they show a modal spinner, POST form fields to the
 * stored server URL plus a service path, parse the JSON on the UI thread and close the spinner.
 * Pull-to-refresh reloads the branches, tapping a row opens BranchActivity with that branch's
 * feedback, and the alert button opens AlertActivity with critical feedback.
 */
package com.garlato.instant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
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

import utilities.Branch;
import utilities.BranchAdapter;
import utilities.Comment;
import utilities.Feedback;
import utilities.Utils;

public class GroupBranchActivity extends Activity
{
	PullToRefreshListView locationListview;
	BranchAdapter locationAdapter;
	TextView titleTxt;
	Button btnAlert;
	Branch branchGroup;
	
	private Tracker tracker;
	
	/**
	 * Registered only between onResume and onPause, so broadcasts sent while the screen is paused
	 * are not seen here. The extra must hold a decimal integer string, because updateAlertValue
	 * parses it.
	 */
	BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String criticalNotificationCount = intent.getStringExtra("criticalFeedBackCount");
	    	updateAlertValue(criticalNotificationCount);
	      }
	    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_branch);
		
		uiDeclaration();
	}
	
	/**
	 * The order of steps matters here. btnAlert, titleTxt and locationAdapter must all be assigned
	 * before the final updateUI call, which uses each of them.
	 */
	private void uiDeclaration() {
		
		tracker = EasyTracker.getInstance(this);
		
		// The activity needs an extras bundle holding the group parcel; without one this line
		// throws during onCreate.
		branchGroup = getIntent().getExtras().getParcelable("branch_group");
		
		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				GroupBranchActivity.this.finish();
			}
		});

		btnAlert = (Button) findViewById(R.id.btn_alert);
		btnAlert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				tracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
	                    "button_press",  // Event action (required)
	                    "branch_screen_alert_button",   // Event label
	                    null)            // Event value
	         .build());
				
				GetCriticalListApi gfla = new GetCriticalListApi();
				gfla.execute();
			}
		});

		titleTxt = (TextView) findViewById(R.id.title_text);

		// The adapter starts empty and is filled by updateUI, which clears it and adds rows each
		// time the list is shown.
		ArrayList<Branch> emptyArrayList = new ArrayList<Branch>();
		locationListview = (PullToRefreshListView) findViewById(R.id.listView);
		locationAdapter = new BranchAdapter(this, R.layout.row_branch,
				emptyArrayList);
		locationListview.getRefreshableView().setAdapter(locationAdapter);
		
		locationListview.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// The tapped Branch supplies the id for the feedback request. The next
						// screen opens only after that request's response has been parsed.
						Branch location = (Branch) locationListview
								.getRefreshableView().getItemAtPosition(
										position);
						GetFeedbackList gfla = new GetFeedbackList();
						gfla.execute(location.getBranchId());
					}
				});
		
		// onRefreshComplete is posted right after the request starts, so the pull indicator closes
		// at once while the modal spinner covers the wait.
		locationListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				GetBranchesApi gbla = new GetBranchesApi();
				gbla.execute("");
				
				locationListview.post(new Runnable() {
                    @Override
                    public void run() {
                    	locationListview.onRefreshComplete();
                    }
                });
				
			}
		});
		
		// The first display comes from the parcel alone, with no network call, and the count comes
		// from the stored value.
		updateUI(branchGroup.getSubBranches(), branchGroup.getBranchName());
	}
	
	@Override
    public void onResume()  
    {  
        super.onResume();
        // Reloading the stored count here covers updates saved while the receiver was
        // unregistered.
        updateAlertValue(Utils.getValue(this, "critical_notification_count", "0"));
        registerReceiver(mHandleMessageReceiver,
                new IntentFilter(getString(R.string.display_message_action)));
        Utils.sendInfoToGoogleAnalytics(this, "Screen", "Group Screen", "Group Screen Label", null, "Group Screen viewed by "+Utils.getValue(this,"uname",""));
    }
	
	@Override
    public void onPause()  
    {  
        super.onPause();
        unregisterReceiver(mHandleMessageReceiver);
    }
	
	/**
	 * Clears and refills the list, sets the title and refreshes the alert button. For example,
	 * count "3" with two branches shows "3 Alerts" on a red button above two rows.
	 */
	private void updateUI(ArrayList<Branch> locations, String groupName,String criticalNotificationCount)
	{
		updateAlertValue(criticalNotificationCount);
			
		titleTxt.setText(groupName);
		
		locationAdapter.clear();
		for(int i=0;i<locations.size();i++)
		{
			locationAdapter.add(locations.get(i));
		}
		
	}
	
	private void updateUI(ArrayList<Branch> locations, String groupName)
	{
		updateUI(locations, groupName, Utils.getValue(this, "critical_notification_count", "0"));
	}
	
	/**
	 * "0" gives "0 Alerts" on the blue background, while "5" gives "5 Alerts" on the red one. A
	 * value that is not a number makes parseInt throw NumberFormatException.
	 */
	public void updateAlertValue(String criticalNotificationCount)
	{
		btnAlert.setText(criticalNotificationCount + " Alerts");
		if (Integer.parseInt(criticalNotificationCount) > 0) {
			btnAlert.setBackgroundResource(R.drawable.ic_btn_alert_red);
		} else {
			btnAlert.setBackgroundResource(R.drawable.ic_btn_alert_blue);
		}

	}
	
	/**
	 * Reloads the group's branches using group_id, user_nid, the API key and a fixed version. It
	 * saves the critical count and redraws the list; if the server reports an error, it shows that
	 * error in a dialog.
	 */
	private class GetBranchesApi extends AsyncTask<String, String, JSONObject>
	{
		private ProgressDialog dialog;
		
		@Override
		protected void onPreExecute()
		{
			dialog = new ProgressDialog(GroupBranchActivity.this);
			dialog.setCancelable(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("Loading...");
			dialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... credentials)
		{
			JSONObject jsonObject = null;
			try
			{
				HttpPost httppost = new HttpPost(Utils.getValue(GroupBranchActivity.this, "server_url", "")+"services/msgrs-branches-by-groupid/");
				httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);

				nameValuePairs.add(new BasicNameValuePair("group_id", branchGroup.getBranchId()));
				nameValuePairs.add(new BasicNameValuePair("user_nid", Utils.getValue(GroupBranchActivity.this, "uid", "")));
				nameValuePairs.add(new BasicNameValuePair("dkey", getString(R.string.api_key)));
				nameValuePairs.add(new BasicNameValuePair("dversion", "v8"));
				
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				HttpParams httpParams = new BasicHttpParams();
				// Connecting and reading the response are each limited to 45 seconds.
				HttpConnectionParams.setConnectionTimeout(httpParams, 45000);
				HttpConnectionParams.setSoTimeout(httpParams, 45000);
			    DefaultHttpClient defaultHttpClient = new DefaultHttpClient(httpParams);
			    HttpResponse response = defaultHttpClient.execute(httppost);
				// Any failure, including a timeout, an HTTP error body that is not JSON or an
				// unreachable host, is caught, and null is returned. onPostExecute then throws on
				// the null and shows the network toast.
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
				Log.i("responce1", jsonObject.toString());
			
				// The result is nested under this key, and status must be "success" or empty; any
				// other value takes the error-dialog branch, which reads "error".
				JSONObject jValues = (JSONObject)jsonObject.get("msgrs_branches_by_groupid");
				if (jValues.get("status").toString().equals("success") || jValues.get("status").toString().equals(""))
				{
					String criticalFeedbackCount = "0";
					// A missing count is saved as "0", so the button turns blue.
					if(jValues.has("critical_feed_count"))
					{
						criticalFeedbackCount = jValues.get("critical_feed_count").toString();
					}
	                Utils.setValue(GroupBranchActivity.this, "critical_notification_count", criticalFeedbackCount);
	                
					ArrayList<Branch> locations = new ArrayList<Branch>();
					// Without a "location" key the list becomes empty, and the rows already shown
					// are cleared.
					if(jValues.has("location"))
					{
						JSONArray locationArray = (JSONArray)jValues.get("location");
						for(int i=0; i<locationArray.length(); i++)
						{
							JSONObject locationObject = (JSONObject)locationArray.get(i);
							
							// Each row is built as a "single" branch with null sub-branches.
							// branch_nid, branch_name and total_feedbacks are all required, and
							// one missing key aborts the whole update.
							locations.add(new Branch(locationObject.getString("branch_nid"), "single", locationObject.getString("branch_name"), locationObject.getString("total_feedbacks"), null));
						}
					}
					// group_name is required. If it is missing, the count has already been saved
					// but the list is not redrawn, and the network toast appears.
					updateUI(locations, jValues.getString("group_name"),criticalFeedbackCount);
				}
				else
				{
					Utils.showDialog(GroupBranchActivity.this, jValues.get("error").toString());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Toast.makeText(GroupBranchActivity.this, "Please check your network connection or contact Administrator.", Toast.LENGTH_LONG).show();
			}
			// This runs after the try and catch, so the spinner closes whether parsing succeeded
			// or failed.
			if (dialog.isShowing())
			{
				dialog.dismiss();
			}
		}
	}
	
	/**
	 * Fetches page 1 of the user's critical feedback and opens AlertActivity in "critical" mode.
	 * Unlike the other two tasks, it takes the API version from a string resource.
	 */
	private class GetCriticalListApi extends AsyncTask<String, String, JSONObject>
	{		
		private ProgressDialog dialog;
		@Override
		protected void onPreExecute()
		{
			dialog = new ProgressDialog(GroupBranchActivity.this);			
			dialog.setCancelable(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("Loading...");
			dialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... values)
		{
			JSONObject jsonObject = null;
			try
			{
				HttpPost httppost = new HttpPost(Utils.getValue(GroupBranchActivity.this, "server_url", "")+"services/msgrs-critical-alert-feeds-bymanager/");
				httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("user_id", Utils.getValue(GroupBranchActivity.this, "uid", "")));
				nameValuePairs.add(new BasicNameValuePair("dkey", getString(R.string.api_key)));
				nameValuePairs.add(new BasicNameValuePair("dversion", getString(R.string.api_version)));
				nameValuePairs.add(new BasicNameValuePair("page", "1"));
				
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				HttpParams httpParams = new BasicHttpParams();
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
				// This response key uses hyphens, while the branch response above uses
				// underscores.
				JSONObject jValues = (JSONObject)jsonObject.get("msgrs-critical-alert-feeds-bymanager");
				if (jValues.get("status").toString().equals("success"))
				{
					JSONArray jFeedbacks = (JSONArray)jValues.get("feedbacks");
					ArrayList<Feedback> feedbacks = new ArrayList<Feedback>();
					for(int i=0; i<jFeedbacks.length(); i++)
					{
						JSONObject jFeedback = (JSONObject)jFeedbacks.get(i);
						
						// Each Feedback gets null for its second and last arguments. Any of the
						// eight listed keys missing from one entry aborts the whole list and shows
						// the network toast.
						feedbacks.add(new Feedback(jFeedback.getString("feedback_nid"),null,jFeedback.getString("smiley_bt_value"), jFeedback.getString("branch_nid"), jFeedback.getString("location_name"), jFeedback.getString("feedback_value"),jFeedback.getString("is_replied"),jFeedback.getString("feedback_email"),jFeedback.getString("feedback_datetime"),null));
						
					}
					// An empty list shows a toast and does not open AlertActivity.
					if (feedbacks.size() > 0)
					{
						Intent intent = new Intent(GroupBranchActivity.this, AlertActivity.class);
						intent.putExtra("feedbackList", feedbacks);
						intent.putExtra("from", "critical");
						startActivity(intent);
						
					}
					else
					{
						Toast.makeText(GroupBranchActivity.this, "No recent alerts!", Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(GroupBranchActivity.this, jValues.get("error").toString(), Toast.LENGTH_SHORT).show();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Toast.makeText(GroupBranchActivity.this, "Please check your network connection or contact Administrator.", Toast.LENGTH_LONG).show();
			}
			if (dialog.isShowing())
			{
				dialog.dismiss();
			}
		}
	}
	
	/**
	 * Fetches page 1 of feedback for the branch id given as the first argument. It then opens
	 * BranchActivity with the parsed list, branch name, branch id and total_pages.
	 */
	private class GetFeedbackList extends AsyncTask<String, String, JSONObject>
	{
		private ProgressDialog dialog;
		
		@Override
		protected void onPreExecute()
		{
			
			dialog = new ProgressDialog(GroupBranchActivity.this);
			dialog.setCancelable(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("Loading...");
			dialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... values)
		{
			JSONObject jsonObject = null;
			try
			{
				HttpPost httppost = new HttpPost(Utils.getValue(GroupBranchActivity.this, "server_url", "")+"services/msgrs-feedback/");
				httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
				
				// values[0] is the only argument read, so execute must be passed the branch id.
				nameValuePairs.add(new BasicNameValuePair("branch_nid", values[0]));
				nameValuePairs.add(new BasicNameValuePair("user_id", Utils.getValue(GroupBranchActivity.this, "uid", "")));
				nameValuePairs.add(new BasicNameValuePair("dkey", getString(R.string.api_key)));
				nameValuePairs.add(new BasicNameValuePair("dversion", "v8"));
				nameValuePairs.add(new BasicNameValuePair("page", "1"));
				
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				HttpParams httpParams = new BasicHttpParams();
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
				Log.i("flow", "GetFeedbackList************"+jsonObject.toString());
				JSONObject jValues = (JSONObject)jsonObject.get("msgrs-feedbackloc");
				if (jValues.get("status").toString().equals("success"))
				{
					JSONArray jFeedbacks = (JSONArray)jValues.get("feedbacks");
					ArrayList<Feedback> feedbacks = new ArrayList<Feedback>();
					for(int i=0; i<jFeedbacks.length(); i++)
					{
						
						JSONObject jFeedback = (JSONObject)jFeedbacks.get(i);
						// In this response, feedback_value is an object that holds most fields,
						// while is_replied and comments sit on the outer entry.
						JSONObject jFeedbackValue = (JSONObject)jFeedback.get("feedback_value");
						
						JSONArray jComments = (JSONArray)jFeedback.get("comments");
						ArrayList<Comment> comment = new ArrayList<Comment>();
						for(int j=0; j<jComments.length(); j++)
						{
							JSONObject jComment = (JSONObject)jComments.get(j);
							// Each comment's fields are wrapped in an object under the key "0".
							JSONObject jZero = (JSONObject)jComment.get("0");
							comment.add(new Comment(jZero.getString("cid"), jZero.getString("timestamp"), jZero.getString("name"), jZero.getString("comment")));
						}
						
						// Branch id and name come from the top level of the response, so every
						// Feedback in the list shares them.
						feedbacks.add(new Feedback(jFeedbackValue.getString("feedback_nid"), null,jFeedbackValue.getString("field_dt_sme_fb_bl_value"), jValues.getString("branch_nid"), jValues.getString("branch_name"), jFeedbackValue.getString("feedback_value"),jFeedback.getString("is_replied"), jFeedbackValue.getString("feedback_email"),jFeedbackValue.getString("feedback_date"), comment));
					}
					
					Intent intent = new Intent(GroupBranchActivity.this, BranchActivity.class);
					intent.putExtra("feedback", feedbacks);
					intent.putExtra("branch_name", jValues.getString("branch_name"));
					intent.putExtra("branch_id", jValues.getString("branch_nid"));
					// total_pages is passed on as the unparsed string from the response.
					intent.putExtra("total_pages", jValues.getString("total_pages"));
					
					startActivity(intent);
				}
				else
				{
					Utils.showDialog(GroupBranchActivity.this, jValues.get("error").toString());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Toast.makeText(GroupBranchActivity.this, "Please check your network connection or contact Administrator.", Toast.LENGTH_LONG).show();
			}
			// The spinner is closed here on every path that reaches this point, including errors
			// caught above.
			if (dialog.isShowing())
			{
				dialog.dismiss();
			}
		}
	}
}
