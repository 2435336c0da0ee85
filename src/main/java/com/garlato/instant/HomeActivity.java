/*
 * Runs the home screen: it shows the user's branches and branch groups in a pull-to-refresh list,
 * the critical-feedback and recent-notification counts, a welcome line and a sign-out button. On
 * the first resume the screen is filled from the launching intent's extras. On later resumes,
 * pulls and menu refreshes, GetBranchesApi posts to the server instead, turns the JSON into Branch
 * rows, stores the counts through Utils and hands everything to updateUI. While the screen is
 * resumed, a broadcast receiver can also push fresh data into updateUI. Tapping a row or a count
 * container starts a background task whose result opens BranchActivity, GroupBranchActivity or
 * AlertActivity. Sign-out goes through a confirmation dialog that calls back into doPositiveClick.
 */
package com.garlato.instant;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;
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

import utilities.AlertDialogFragment;
import utilities.Branch;
import utilities.BranchAdapter;
import utilities.Comment;
import utilities.Feedback;
import utilities.ServerUtilities;
import utilities.Utils;

public class HomeActivity extends FragmentActivity implements AlertDialogFragment.AlertDialogFragmentListener {
	PullToRefreshListView locationListview;
	BranchAdapter locationAdapter;
	/**
	 * Set to false the first time onResume consumes the launch extras, so every later resume
	 * reloads from the server instead of reusing those extras.
	 */
	boolean initialOnCreate = true;
	float scale;
    private Tracker tracker;
    private TextView welcomeTxt;
    Button btnCriticalfeedBackCount;
    private TextView recentNotificationCountTxt;
    private LinearLayout criticalContainer;
    private LinearLayout recentNotifiContainer;
    Button btnSignout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// Views, click listeners and the list adapter are wired here, once per activity instance.
		uiDeclaration();
	}
	
	private void uiDeclaration()
	{
		scale = getResources().getDisplayMetrics().density;
		welcomeTxt = (TextView)findViewById(R.id.welcome_text);
		btnCriticalfeedBackCount = (Button)findViewById(R.id.critical_feed_count);
		recentNotificationCountTxt = (TextView)findViewById(R.id.recent_notification_count);
		criticalContainer = (LinearLayout)findViewById(R.id.layout_critical);
		// Tapping the critical container logs an analytics event, then fetches the critical
		// feedback list; the result opens AlertActivity or shows a message.
		criticalContainer.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				tracker.send(MapBuilder.createEvent("ui_action",     // Category
                        "button_press",                              // Action
                        "customers_expecting_reply_button",			 // Label
                        null).build());
				GetCriticalListApi cla = new GetCriticalListApi();
				cla.execute();
			}
		});
		
		recentNotifiContainer = (LinearLayout)findViewById(R.id.layout_alert);
		// Tapping the notification container fetches recent alerts the same way, using a different
		// endpoint and a different "from" tag.
		recentNotifiContainer.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				tracker.send(MapBuilder.createEvent("ui_action",     // Category
                        "button_press",                              // Action
                        "recent_notifications_button",			 // Label
                        null).build());
				GetAlertListApi gfla = new GetAlertListApi();
				gfla.execute();
			}
		});
		
		btnSignout = (Button)findViewById(R.id.btn_signout);
		btnSignout.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// The last argument "signout" is the tag the dialog passes back to
				// doPositiveClick, which acts only when it matches.
				DialogFragment alertDialogFragment = AlertDialogFragment.newInstance("Sign Out", "Are you sure you want to sign out?", "Sign Out", "signout");
				alertDialogFragment.show(getSupportFragmentManager(), "dialog");
			}
		});
		
		// The tracker is assigned after the click listeners are attached, but they read it only
		// when clicked, and that happens after onCreate has returned.
		tracker = EasyTracker.getInstance(this);

		// The adapter starts empty and is filled only by updateUI, so the list stays blank until
		// extras, a broadcast or a server reply arrive.
		ArrayList<Branch> emptyArrayList = new ArrayList<Branch>();
		locationListview = (PullToRefreshListView)findViewById(R.id.listView);
		locationAdapter = new BranchAdapter(HomeActivity.this, R.layout.row_branch, emptyArrayList);
		locationListview.getRefreshableView().setAdapter(locationAdapter);
		
		locationListview.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// The item is looked up through the list view rather than by adapter index, so the
            	// list resolves the tapped position itself, including any header rows it adds.
            	Branch branch = (Branch)locationListview.getRefreshableView().getItemAtPosition(position);
            	tracker.send(MapBuilder.createEvent("ui_action",     // Category
                        "button_press",                              // Action
                        branch.getBranchName()+" button",			 // Label
                        null).build());
            	// GetBranchesApi builds rows typed either "single" or "group". A single branch
            	// loads its feedback from the server. Any other type opens the group screen,
            	// passing the Branch as an extra together with the member branches it carries.
            	if(branch.getBranchType().equals("single")) {
	            	GetFeedbackList gfla = new GetFeedbackList();
		        	gfla.execute(branch.getBranchId());
            	}
            	else {
            		Intent i = new Intent(HomeActivity.this, GroupBranchActivity.class);
            		i.putExtra("branch_group", branch);
            		startActivity(i);
            	}

            }
        });
		locationListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Starts a full reload with the progress dialog, the same reload the menu refresh
				// item uses.
				onRefreshList();
				
				// Ends the pull indicator; the reload runs in its own task
				 locationListview.post(new Runnable() {
			            @Override
			            public void run() {
			            	locationListview.onRefreshComplete();
			            }
			        });
			}	
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i("highlight","Home Activity onResume********************");
		// Registered here and unregistered in onPause, so broadcast updates reach updateUI only
		// while this screen is in the foreground.
		registerReceiver(mHandleMessageReceiver,
                new IntentFilter(getString(R.string.display_message_action)));
		// Each resume logs a screen view labelled with the stored user name, or an empty name if
		// none is stored.
		Utils.sendInfoToGoogleAnalytics(this, "Screen", "Home Screen", "Home Screen Label", null, "Home Screen viewed by " + Utils.getValue(this, "uname", ""));
		Bundle b = getIntent().getExtras();
		// The extras are used only if they exist and this is the first resume. The keys read here
		// ("welcome_msg", "recent_notification_count", "critical_feedBack_count") differ from the
		// keys the broadcast receiver reads. A launch without extras, or any later resume such as
		// returning from BranchActivity, goes straight to a server reload.
		if (initialOnCreate && b != null) {
			initialOnCreate = false;
			updateUI(b.getParcelableArrayList("branches"), b.getString("welcome_msg"), b.getString("recent_notification_count"), b.getString("critical_feedBack_count"));
		} 
		else {
			onRefreshList();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(mHandleMessageReceiver);
	}
	
	/**
	 * Every caller gets a blocking, non-cancelable "Loading..." dialog, because the task is always
	 * built with showDialog true.
	 */
	private void onRefreshList()
	{
		GetBranchesApi gba = new GetBranchesApi(true);
		gba.execute();
	}
	
	/**
	 * Fetches the branch list plus the counts and welcome name from one endpoint, then rebuilds
	 * the whole home screen from the reply.
	 */
	private class GetBranchesApi extends AsyncTask<String, String, JSONObject>{
		ProgressDialog dialog;
		boolean showDialog = false;
		
		/**
		 * showDialog controls two things: whether the progress dialog appears, and whether error
		 * toasts are shown. When it is false, failures are only logged.
		 */
		public GetBranchesApi(boolean showDialog)
		{			
			this.showDialog = showDialog;
		}
		
		@Override
	    protected void onPreExecute() {
	        if(showDialog)
	        {
	        	dialog = new ProgressDialog(HomeActivity.this);
		        dialog.setCancelable(false);
		        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setMessage("Loading...");
		        dialog.show(); 
	        }
	    }
	    @Override
	    protected JSONObject doInBackground(String... credentials) {
	        JSONObject jsonObject = null; 
	        try{
		        // The base URL comes from the stored "server_url" value, with the service path
		        // appended; it is read again on every request.
		        HttpPost httppost = new HttpPost(Utils.getValue(HomeActivity.this, "server_url", "")+"services/msgrs-bizloc/");
		        httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		        nameValuePairs.add(new BasicNameValuePair("business_nid",  Utils.getValue(HomeActivity.this, "bid", "") ));
		        nameValuePairs.add(new BasicNameValuePair("user_id",  Utils.getValue(HomeActivity.this, "uid", "") ));
		        nameValuePairs.add(new BasicNameValuePair("dkey",  getString(R.string.api_key)));
		        nameValuePairs.add(new BasicNameValuePair("dversion",  "v8"));
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        
		        HttpParams httpParams = new BasicHttpParams();
		        int timeoutSocket = 45000;
	            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutSocket);
	            HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
		        DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
		        HttpResponse response = httpclient.execute(httppost);
	        	jsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));
		 
	        } catch(Exception e){
	            e.printStackTrace();
	        }
	        return jsonObject;
	    }

	    @Override
	    protected void onPostExecute(JSONObject jsonObject) {
		    try{
		    	Log.i("responce1", jsonObject.toString());
		    	JSONObject jValues = (JSONObject)jsonObject.get("msgrs-bizloc");
		    	// Only a status that is neither "success" nor empty counts as an error and shows
		    	// the server's "error" text. For example, status "" goes down the success path and
		    	// rebuilds the list.
		    	if(!jValues.get("status").toString().equals("success") && !jValues.get("status").toString().equals(""))
		    	{
		    		if(showDialog)
		    			Toast.makeText(HomeActivity.this, jValues.get("error").toString(), Toast.LENGTH_LONG).show();
		    	}else{
		    		// "alert_count" is required. If it is missing, get throws and the whole update
		    		// falls into the catch block, leaving the old UI in place.
		    		String recentNotificationCount = jValues.get("alert_count").toString();
		    		String welcomeMsg = "";
		    		String criticalFeedBackCount = "0";
		    		// With "uname" set to Sam the greeting reads "Hi, Sam!"; without the key it is
		    		// "Hi!". The critical count defaults to "0" when it is absent.
		    		if(jValues.has("uname"))
		    			welcomeMsg = "Hi, " + jValues.get("uname").toString() + "!";
		    		else
		    			welcomeMsg = "Hi!";
		    		if(jValues.has("critical_feed_count"))
		    			criticalFeedBackCount = jValues.get("critical_feed_count").toString();
			    	
		    		ArrayList<Branch> branches = new ArrayList<Branch>();
		    		ArrayList<Branch> groupBranches = null;
		    		JSONArray groupDetailsJson, groupBranchesJson;
		    		JSONObject groupDetailJson, groupBranchJson, locationObject;
			    	JSONArray locationArray;
		    		// Groups are appended first and plain locations after them, so the list always
		    		// shows groups above single branches.
		    		if(jValues.has("group_details"))
		    		{
		    			groupDetailsJson = (JSONArray)jValues.get("group_details");	
				    	for (int i= 0; i < groupDetailsJson.length(); i++) {
			    			groupDetailJson = (JSONObject)groupDetailsJson.get(i);
			    			// A fresh member list is created for each group, so a group without
			    			// "group_branches" gets an empty list rather than null or the previous
			    			// group's members.
			    			groupBranches= new ArrayList<Branch>();
			    			if(groupDetailJson.has("group_branches"))
			    			{
			    				groupBranchesJson = (JSONArray)groupDetailJson.get("group_branches");
				    			for (int j= 0; j < groupBranchesJson.length(); j++) {
				    				groupBranchJson = (JSONObject)groupBranchesJson.get(j);
				    				// Group members are typed "single" with a null member list,
				    				// the same shape as the top-level locations below.
				    				groupBranches.add(new Branch(groupBranchJson.getString("branch_nid"), "single", groupBranchJson.getString("branch_name"), groupBranchJson.getString("total_feedbacks"), null));
				    			}
			    			}
			    			branches.add(new Branch(groupDetailJson.getString("group_id"), "group", groupDetailJson.getString("group_name"), groupDetailJson.getString("total_feedbacks"), groupBranches));
				    	}
		    		}
			    	
			    	if(jValues.has("location"))
			    	{
			    		locationArray = (JSONArray)jValues.get("location");	
				    	for (int i= 0; i < locationArray.length(); i++) {
			    			locationObject = (JSONObject)locationArray.get(i);
			    			branches.add(new Branch(locationObject.getString("branch_nid"), "single", locationObject.getString("branch_name"), locationObject.getString("total_feedbacks"), null));
				    	}
			    	}
			    
			    	// The counts are saved before the UI is updated, so they are kept even if
			    	// updateUI fails partway.
			    	Utils.setNotificationCount(HomeActivity.this, recentNotificationCount, criticalFeedBackCount);
			    	updateUI(branches, welcomeMsg, recentNotificationCount, criticalFeedBackCount);
		    	}
		    }catch(Exception e){
		        e.printStackTrace();
		        if(showDialog)
		        	Toast.makeText(HomeActivity.this, "Please check your network connection or contact Administrator.", Toast.LENGTH_LONG).show();
	        }
	    	// dialog is null when showDialog was false, hence the null check. This runs after both
	    	// the success and the error paths.
	    	if(dialog!=null && dialog.isShowing())
	    		dialog.dismiss();
	    }
	}
	/**
	 * Replaces the text fields and the whole list contents. Exceptions are swallowed, so with null
	 * branches the texts are still set but the list is cleared and left empty. The sign-out button
	 * is made visible on every update.
	 */
	private void updateUI(ArrayList<Branch> branches, String welcomeMsg, String recentNotificationCount, String criticalFeedBackCount){
		int i;
		try{
			welcomeTxt.setText(welcomeMsg);
		    recentNotificationCountTxt.setText(recentNotificationCount);
		    btnCriticalfeedBackCount.setText(criticalFeedBackCount);
		    btnSignout.setVisibility(View.VISIBLE);
		    // Clearing before adding keeps repeated refreshes from duplicating rows.
		    locationAdapter.clear();
		    for (i = 0; i < branches.size(); i++) {
		    	locationAdapter.add(branches.get(i));
			}
	    }catch(Exception ex){
	    	ex.printStackTrace();
	    }
	}
	/**
	 * Loads page 1 of one branch's feedback, using the branch id passed as the first execute
	 * argument, and opens BranchActivity with the result.
	 */
	private class GetFeedbackList extends AsyncTask<String, String, JSONObject>{
		private ProgressDialog dialog;
		
		@Override
	    protected void onPreExecute() {
	        dialog = new ProgressDialog(HomeActivity.this);
	        dialog.setCancelable(false);
	        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("Loading...");
	        dialog.show(); 
	        Log.i("onPreExecute", "******************");
	    }
	    
	    @Override
	    protected JSONObject doInBackground(String... values) {
	        JSONObject jsonObject = null;
	        try{
		        HttpPost httppost = new HttpPost(Utils.getValue(HomeActivity.this, "server_url", "")+"services/msgrs-feedback/");
		        httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		        nameValuePairs.add(new BasicNameValuePair("branch_nid", values[0]));
		        nameValuePairs.add(new BasicNameValuePair("user_id", Utils.getValue(HomeActivity.this, "uid", "")));
				nameValuePairs.add(new BasicNameValuePair("dkey", getString(R.string.api_key)));
			    nameValuePairs.add(new BasicNameValuePair("dversion", getString(R.string.api_version)));
			    // Only the first page is requested; the reply's "total_pages" is passed on to
			    // BranchActivity as an extra.
			    nameValuePairs.add(new BasicNameValuePair("page", "1"));
			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        HttpParams httpParams = new BasicHttpParams();
		        int timeoutSocket = 45000;
	            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutSocket);
	            HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
		        DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
		        HttpResponse response = httpclient.execute(httppost);
		        jsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));
	        } catch(Exception e){
	        	e.printStackTrace();
	        }
	        return jsonObject;
	    }
	 

	     @Override
	     protected void onPostExecute(JSONObject jsonObject) {
		    try{
		    	Log.i("responce", jsonObject.toString());
		    	// The reply is read under "msgrs-feedbackloc", not under the endpoint's own name.
		    	JSONObject jValues = (JSONObject)jsonObject.get("msgrs-feedbackloc");
		    	if(jValues.get("status").toString().equals("success")) 
		    	{
		    		JSONArray jFeedbacks = (JSONArray)jValues.get("feedbacks");
		    		ArrayList<Feedback> feedbacks = new ArrayList<Feedback>();
		    		for (int i= 0; i < jFeedbacks.length(); i++) {
		    			JSONObject jFeedback = (JSONObject)jFeedbacks.get(i);
		    			// Each entry holds its fields in a nested "feedback_value" object, while
		    			// "comments" and "is_replied" sit at the entry's top level.
		    			JSONObject jFeedbackValue = (JSONObject)jFeedback.get("feedback_value");
		    			JSONArray jComments = (JSONArray)jFeedback.get("comments");
		    			ArrayList<Comment> comment = new ArrayList<Comment>();
		    			for(int j=0;j<jComments.length();j++)
		    			{
		    				JSONObject jComment = (JSONObject)jComments.get(j);
		    				// Every comment entry wraps its fields in an object under the key "0";
		    				// a missing key throws and aborts the whole list.
		    				JSONObject jZero = (JSONObject)jComment.get("0");
		    				comment.add(new Comment(jZero.getString("cid"), jZero.getString("timestamp"), jZero.getString("name"), jZero.getString("comment")));
		    			}
		    			// The branch id and name come from the reply's top level, not from each
		    			// feedback, so every Feedback gets the same branch. The second argument is
		    			// always null.
		    			feedbacks.add(new Feedback(jFeedbackValue.getString("feedback_nid"), null, jFeedbackValue.getString("field_dt_sme_fb_bl_value"), jValues.getString("branch_nid"), jValues.getString("branch_name"), jFeedbackValue.getString("feedback_value"), jFeedback.getString("is_replied"), jFeedbackValue.getString("feedback_email"), jFeedbackValue.getString("feedback_date"), comment));
		    		}
		    		Intent intent = new Intent(HomeActivity.this, BranchActivity.class);
	            	intent.putExtra("feedback", feedbacks);
	            	intent.putExtra("branch_name", jValues.getString("branch_name"));
	            	intent.putExtra("branch_id", jValues.getString("branch_nid"));
	            	intent.putExtra("total_pages", jValues.getString("total_pages"));	            	
	            	startActivity(intent);
		    	}
		    	else
		    	{
		    		Toast.makeText(HomeActivity.this, jValues.get("error").toString(), Toast.LENGTH_LONG).show();
		    	}
		    }catch(Exception e){
		        e.printStackTrace();
		        Toast.makeText(HomeActivity.this, "Please check your network connection or contact Administrator.", Toast.LENGTH_LONG).show();
	        }
	    	// Any exception from dismissing is swallowed here; the other tasks dismiss without
	    	// this guard.
	    	try
	    	{
	    		if(dialog.isShowing())
	    			dialog.dismiss();
	    	}catch(Exception ex){
	    		
	    	}
	        
	     }
	}
	/**
	 * Fetches page 1 of the manager's critical feedback and opens AlertActivity tagged "critical",
	 * or praises the user when there are none.
	 */
	private class GetCriticalListApi extends AsyncTask<String, String, JSONObject>{
		private ProgressDialog dialog;
		
		@Override
	    protected void onPreExecute() {
	        dialog = new ProgressDialog(HomeActivity.this);
	        dialog.setCancelable(false);
	        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("Loading...");
	        dialog.show(); 
	    }
	    
	    @Override
	    protected JSONObject doInBackground(String... values) {
	        JSONObject jsonObject = null;
	        try{
		        HttpPost httppost = new HttpPost(Utils.getValue(HomeActivity.this, "server_url", "")+"services/msgrs-critical-alert-feeds-bymanager/");
		        httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		        nameValuePairs.add(new BasicNameValuePair("user_id", Utils.getValue(HomeActivity.this, "uid", "")));
				nameValuePairs.add(new BasicNameValuePair("dkey", getString(R.string.api_key)));
			    nameValuePairs.add(new BasicNameValuePair("dversion", getString(R.string.api_version)));
			    nameValuePairs.add(new BasicNameValuePair("page", "1"));
			    Log.i("flow", "nameValuePairs******************"+nameValuePairs.size());
			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        HttpParams httpParams = new BasicHttpParams();
		        int timeoutSocket = 45000;
	            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutSocket);
	            HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
		        DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
		        HttpResponse response = httpclient.execute(httppost);
		        jsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));
	        } catch(Exception e){
	        	e.printStackTrace();
	        }
	        return jsonObject;
	    }
	 
	    @Override
	    protected void onPostExecute(JSONObject jsonObject) {
		    try{
		    	Log.i("responce", jsonObject.toString());
		    	JSONObject jValues = (JSONObject)jsonObject.get("msgrs-critical-alert-feeds-bymanager");
		    	if(jValues.get("status").toString().equals("success")) 
		    	{
		    		JSONArray jFeedbacks = (JSONArray)jValues.get("feedbacks");
		    		ArrayList<Feedback> feedbacks = new ArrayList<Feedback>();
		    		for (int i= 0; i < jFeedbacks.length(); i++) {
		    			JSONObject jFeedback = (JSONObject)jFeedbacks.get(i);
		    			// Here each feedback is flat and carries its own branch id and
		    			// "location_name". The date comes from "feedback_datetime", and the
		    			// comment list is null.
		    			feedbacks.add(new Feedback(jFeedback.getString("feedback_nid"), null, jFeedback.getString("smiley_bt_value"), jFeedback.getString("branch_nid"), jFeedback.getString("location_name"), jFeedback.getString("feedback_value"), jFeedback.getString("is_replied"), jFeedback.getString("feedback_email"), jFeedback.getString("feedback_datetime"), null));
		    		}
		    		// An empty successful reply shows a dialog instead of opening an empty alert
		    		// list.
		    		if(feedbacks.size()>0)
		    		{
		    			Intent i = new Intent(HomeActivity.this, AlertActivity.class);
		    			i.putExtra("feedbackList", feedbacks);
		    			i.putExtra("from", "critical");
		    			startActivity(i);
		    		}
		    		else 
		    		{
		    			Utils.showDialog(HomeActivity.this, "Nice work. You're so on top of it!");
		    		}
		    	}
		    	else
		    	{
		    		Toast.makeText(HomeActivity.this, jValues.get("error").toString(), Toast.LENGTH_SHORT).show();
		    	}
		    }catch(Exception e){
		        e.printStackTrace();
		        Toast.makeText(HomeActivity.this, "Please check your network connection or contact Administrator.", Toast.LENGTH_LONG).show();
	        }
	    	if(dialog.isShowing())
	    		dialog.dismiss();
	    }
	}
	
	/**
	 * Same flow as GetCriticalListApi, but for recent alerts: it tags the activity
	 * "recent_notification_inside_app" and uses a toast when the list is empty.
	 */
	private class GetAlertListApi extends AsyncTask<String, String, JSONObject>{
		private ProgressDialog dialog;
		
		@Override
	    protected void onPreExecute() {
	        dialog = new ProgressDialog(HomeActivity.this);
	        dialog.setCancelable(false);
	        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("Loading...");
	        dialog.show(); 
	    }
	    
	    @Override
	    protected JSONObject doInBackground(String... values) {
	        JSONObject jsonObject = null;
	        try{
		        HttpPost httppost = new HttpPost(Utils.getValue(HomeActivity.this, "server_url", "")+"services/msgrs-alerts-feedback/");
		        httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		        nameValuePairs.add(new BasicNameValuePair("user_id", Utils.getValue(HomeActivity.this, "uid", "")));
				nameValuePairs.add(new BasicNameValuePair("dkey", getString(R.string.api_key)));
			    nameValuePairs.add(new BasicNameValuePair("dversion", getString(R.string.api_version)));
			    nameValuePairs.add(new BasicNameValuePair("page", "1"));
			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        HttpParams httpParams = new BasicHttpParams();
		        int timeoutSocket = 45000;
	            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutSocket);
	            HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
		        DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
		        HttpResponse response = httpclient.execute(httppost);
		        jsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));
	        } catch(Exception e){
	        	e.printStackTrace();
	        }
	        return jsonObject;
	    }
	 
	    @Override
	    protected void onPostExecute(JSONObject jsonObject) {
		    try{
		    	Log.i("responce", jsonObject.toString());
		    	// The alert reply is also read under "msgrs-feedbackloc", like the branch feedback
		    	// reply, and its date field is "feedback_date" rather than "feedback_datetime".
		    	JSONObject jValues = (JSONObject)jsonObject.get("msgrs-feedbackloc");
		    	if(jValues.get("status").toString().equals("success")) 
		    	{
		    		JSONArray jFeedbacks = (JSONArray)jValues.get("feedbacks");
		    		ArrayList<Feedback> feedbacks = new ArrayList<Feedback>();
		    		for (int i= 0; i < jFeedbacks.length(); i++) {
		    			JSONObject jFeedback = (JSONObject)jFeedbacks.get(i);
		    			feedbacks.add(new Feedback(jFeedback.getString("feedback_nid"), null, jFeedback.getString("smiley_bt_value"), jFeedback.getString("branch_nid"), jFeedback.getString("location_name"), jFeedback.getString("feedback_value"), jFeedback.getString("is_replied"), jFeedback.getString("feedback_email"), jFeedback.getString("feedback_date"), null));
		    		}
		    		if(feedbacks.size()>0)
		    		{
		    			Intent i = new Intent(HomeActivity.this, AlertActivity.class);
		    			i.putExtra("feedbackList", feedbacks);
		    			i.putExtra("from", "recent_notification_inside_app");
		    			startActivity(i);
		    		}
		    		else
		    		{
		    			Toast.makeText(HomeActivity.this, "No recent alerts!", Toast.LENGTH_SHORT).show();
		    		}
		    	}
		    	else
		    	{
		    		Toast.makeText(HomeActivity.this, jValues.get("error").toString(), Toast.LENGTH_SHORT).show();
		    	}
		    }catch(Exception e){
		        e.printStackTrace();
		        Toast.makeText(HomeActivity.this, "Please check your network connection or contact Administrator.", Toast.LENGTH_LONG).show();
	        }
	    	if(dialog.isShowing())
	    		dialog.dismiss();
	    }
	}
	
	/**
	 * Refreshes the screen from broadcast extras. Its count keys are camelCase
	 * ("recentNotificationCount", "criticalFeedBackCount"), unlike the launch extras; a missing
	 * extra arrives as null, and a null branch list ends up as an empty list in updateUI.
	 */
	private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	updateUI(intent.getParcelableArrayListExtra("branches"), intent.getStringExtra("welcome_msg"), intent.getStringExtra("recentNotificationCount"), intent.getStringExtra("criticalFeedBackCount"));
        }
    };
	/**
	 * Blanks only "uid" and "bid" in the "myval" preferences; other stored values such as "uname"
	 * and "server_url" remain. commit writes synchronously before the counts and notifications are
	 * cleared.
	 */
	private void clearUidBidNotifications(){
    	SharedPreferences pref = HomeActivity.this.getSharedPreferences("myval", MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putString("uid", "");
	    editor.putString("bid", "");
		editor.commit();
		Utils.clearCountAndNotification(this);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_home, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean retValue;
	    switch (item.getItemId()) {
	        case R.id.menu_refresh:
	        	onRefreshList();
	            retValue = true;
	            break;
	        default:
	            retValue = super.onOptionsItemSelected(item);
	            break;
	    }
	    return retValue;
	}
	
	@Override
	public void doPositiveClick(String from) {
		if(from.equals("signout"))
		{
			tracker.send(MapBuilder.createEvent("ui_action",     // Category
                    "signout_button",                              // Action
                    Utils.getValue(HomeActivity.this, "uname", ""),			 // Label
                    null).build());
			
			// uid is copied into ServerUtilities before clearUidBidNotifications blanks it, so the
			// value stays available after the stored copy is gone.
			ServerUtilities.uid = Utils.getValue(this, "uid", "");
			ServerUtilities.uname = Utils.getValue(this, "uname", "");
			
			clearUidBidNotifications();
			    
			// Push registration is dropped through the application context, which outlives this
			// activity after finish.
			GCMRegistrar.unregister(getApplicationContext());
			
			Intent i = new Intent(this, LoginActivity.class);
			// CLEAR_TASK together with NEW_TASK empties the back stack, so LoginActivity becomes
			// the only screen and Back cannot return to the signed-out home screen.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
			finish();
		}
	}
	@Override
	public void doNegativeClick(String from) {
		// Do nothing.
		
	}
}
