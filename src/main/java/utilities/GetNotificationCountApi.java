/*
 * Runs as an IntentService, so start intents are handled one at a time on a worker thread: it
 * posts the stored business and user ids with the app's API key to the server, parses the reply
 * into a list of group and single branches, then acts on it. On a success or empty status it saves
 * the alert counts through Utils, broadcasts the branches, a greeting and both counts under the
 * display-message action, and finally posts a status-bar notification leading to one alert or to
 * the alert list. Failures are printed and dropped, so no broadcast follows a failed request or
 * parse.
 */
package utilities;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.garlato.instant.AlertActivity;
import com.garlato.instant.AlertRespondActivity;
import com.garlato.instant.R;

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

public class GetNotificationCountApi extends IntentService {


	public GetNotificationCountApi() {
		super("GetNotificationCountApi");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// The branch and feedback extras are used only for the notification; the alert count
			// is also saved and broadcast.
			String recentNotificationCount = intent.getStringExtra("alert_count");
			
			 String branchId = intent.getStringExtra("branchId");
	         String branchName = intent.getStringExtra("branchName");
	         String feedbackId = intent.getStringExtra("feedbackId");
	         String feedbackValue = intent.getStringExtra("feedbackValue");
            
	         // The service path is appended to the base URL stored by the splash screen.
	         HttpPost httppost = new HttpPost(Utils.getValue(GetNotificationCountApi.this, "server_url", "") + "services/msgrs-bizloc/");
				
				httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
				nameValuePairs.add(new BasicNameValuePair("business_nid", Utils.getValue(GetNotificationCountApi.this, "bid", "")));
				nameValuePairs.add(new BasicNameValuePair("user_id", Utils.getValue(GetNotificationCountApi.this, "uid", "")));
				nameValuePairs.add(new BasicNameValuePair("dkey", getString(R.string.api_key)));
				nameValuePairs.add(new BasicNameValuePair("dversion", "v8"));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpParams httpParams = new BasicHttpParams();
				// Connecting and reading are both limited, so a server that connects but then stalls
				// blocks this worker thread for 45 seconds at most.
				HttpConnectionParams.setConnectionTimeout(httpParams, 45000);
				HttpConnectionParams.setSoTimeout(httpParams, 45000);
				DefaultHttpClient defaultHttpClient = new DefaultHttpClient(httpParams);
				HttpResponse response = defaultHttpClient.execute(httppost);
				// The body must be a JSON object holding a "msgrs-bizloc" object; a missing key or
				// a non-object body throws and ends the run in the catch block.
				JSONObject jsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));
				JSONObject jValues = (JSONObject) jsonObject.get("msgrs-bizloc");

				// An empty status is accepted the same as "success"; any other status skips
				// saving, broadcasting and the notification.
				if (jValues.get("status").toString().equals("success") || jValues.get("status").toString().equals("")) {
						
						String welcomeMsg;
						
						// For example a uname of "admin" gives "Hi, admin!", and no uname gives
						// "Hi!".
						if (jValues.has("uname")) {
							welcomeMsg = "Hi, " + jValues.get("uname").toString() + "!";
						}else{
							welcomeMsg = "Hi!";
						}
						
						String criticalFeedBackCount;
						if (jValues.has("critical_feed_count")) {
							criticalFeedBackCount = jValues.get("critical_feed_count").toString();
						}else{
							criticalFeedBackCount = "0";
						}
					  
						ArrayList<Branch> branches = new ArrayList<Branch>();
						
						
						// Groups are added before single locations, so in the broadcast list each
						// group precedes each standalone branch; a group carries its own branches
						// as "single" entries, and one without "group_branches" gets an empty list
						// rather than null.
						if (jValues.has("group_details")) {
							JSONArray groupDetailsJson = (JSONArray) jValues.get("group_details");
							for (int i = 0; i < groupDetailsJson.length(); i++) {
								
								//JSON Results
								JSONObject groupDetailJson = (JSONObject) groupDetailsJson.get(i);
								ArrayList<Branch> subBranches = new ArrayList<Branch>();
								
								
								if (groupDetailJson.has("group_branches")) {
									
									JSONArray groupBranchesJson = (JSONArray) groupDetailJson.get("group_branches");
									
									for (int j = 0; j < groupBranchesJson.length(); j++) {
										
										//JSON Results
										JSONObject groupBranchJson = (JSONObject) groupBranchesJson.get(j);
										
										//Setting subBranches
										subBranches.add(new Branch(groupBranchJson.getString("branch_nid"), "single", 
			    								groupBranchJson.getString("branch_name"), groupBranchJson.getString("total_feedbacks"), null));

									}
									
								}
								
								
								
								//Setting branches
								branches.add(new Branch(groupDetailJson.getString("group_id"), "group", 
		    								groupDetailJson.getString("group_name"), groupDetailJson.getString("total_feedbacks"), subBranches));
								
							}
						}
						
						// Standalone locations get a null sub-branch list, which with the "single"
						// type sets them apart from groups.
						if (jValues.has("location")) {
							JSONArray locationArray = (JSONArray) jValues.get("location");

							for (int i = 0; i < locationArray.length(); i++) {
								
								//JSON Results
								JSONObject locationObject = (JSONObject) locationArray.get(i);

								//Setting branches
								branches.add(new Branch(locationObject.getString("branch_nid"), "single", 
		    								locationObject.getString("branch_name"), locationObject.getString("total_feedbacks"), null));

							}

						}
						
						// Counts are stored and broadcast before the notification is built, so a
						// later failure there leaves them already saved and sent.
						Utils.setNotificationCount(GetNotificationCountApi.this, recentNotificationCount, criticalFeedBackCount);
						
						//Displaying message
						Intent broadcastIntent = new Intent(getString(R.string.display_message_action));
						broadcastIntent.putExtra("branches", branches);
						broadcastIntent.putExtra("welcome_msg", welcomeMsg);
						broadcastIntent.putExtra("recentNotificationCount", recentNotificationCount);
						broadcastIntent.putExtra("criticalFeedBackCount", criticalFeedBackCount);
						sendBroadcast(broadcastIntent);
						
						// Called inside the same try, so an exception while parsing the count or
						// building the notification is also swallowed by the catch below.
						generateNotification(branchId, branchName, feedbackId, feedbackValue, recentNotificationCount);
						
				}
			

		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}

	

	 /**
	  * Builds and posts the alert notification: a count of exactly one opens that feedback's reply
	  * screen titled with its branch, while any other count opens the alert list. For a count of
	  * "3" the title stays "DT Manager", the text is "3 Alerts arrived!" and the badge number is
	  * 3.
	  */
	 private void generateNotification(String vbranchId, String vbranchName,
	            String vfeedbackId, String vfeedbackValue, String recentNotificationCount) {
	        TaskStackBuilder stackBuilder = TaskStackBuilder.create(GetNotificationCountApi.this);
	        String branchName = "DT Manager";
	        String desc = recentNotificationCount + " Alerts arrived!";
	        
	        
	        Intent resultIntent;
	        
	        // The count is compared as text, so only exactly "1" opens the single-alert screen.
	        if (recentNotificationCount.equals("1")) {//If one alert arrives, navigate to that record

	            //Here desc & branchName is different
	            branchName = vbranchName;
	            desc = vfeedbackValue;
	            
	            // addParentStack adds the parent activities declared in the manifest for the
	            // target, so Back from the opened screen returns through them instead of leaving
	            // the app.
	            stackBuilder.addParentStack(AlertRespondActivity.class);
	            // Adds the Intent that starts the Activity to the top of the stack
	            resultIntent = new Intent(GetNotificationCountApi.this , AlertRespondActivity.class);
	            resultIntent.putExtra("branchId", vbranchId);
	            resultIntent.putExtra("feedbackId", vfeedbackId );

	        } else {//If Many alerts arrives, navigate to alert list

	            stackBuilder.addParentStack(AlertActivity.class);
	            // Adds the Intent that starts the Activity to the top of the stack
	            resultIntent = new Intent(GetNotificationCountApi.this, AlertActivity.class);
	        }
	        
	        resultIntent.putExtra("from", "recent_notification_from_notification_bar");
	      
	        
	        stackBuilder.addNextIntent(resultIntent);
	        
	        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for request code 0, so the
	        // extras of the latest alert take effect.
	        PendingIntent resultPendingIntent =
	                stackBuilder.getPendingIntent(
	                    0,
	                    PendingIntent.FLAG_CANCEL_CURRENT
	                );
	        
	        // parseInt needs the count to be a decimal integer string; anything else throws
	        // NumberFormatException, which reaches the caller's catch before anything is posted.
	        NotificationCompat.Builder mBuilder =
	                new NotificationCompat.Builder(GetNotificationCountApi.this)
	                .setSmallIcon(R.drawable.ic_launcher)
	                .setContentTitle(branchName)
	                .setContentText(desc)
	                .setNumber(Integer.parseInt(recentNotificationCount))
	                .setContentIntent(resultPendingIntent);
	        

	        NotificationManager mNotificationManager =
	                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

	        // notification id allows you to update the notification later on.
	        mNotificationManager.notify(1101, mBuilder.build());
	        
	    
	        // The sound has its own catch, so a failure to load or play the default tone is
	        // ignored once the notification is already posted.
	        try {
		        Uri notify = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notify);
		        r.play();
	        }catch (Exception e) {
	        	
			}
	    }
	 
	
}
