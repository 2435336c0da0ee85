/*
 * Shows one feedback thread for a branch, the original feedback followed by its comments, as views
 * built in code, and lets the user reply, archive the feedback or a single comment, pull to reload
 * the thread, and open the list of critical alerts. onCreate reads a Feedback parcel from the
 * launching intent and renders it through updateUI, which empties the container and calls
 * onCreateThread once per entry. Each server action is an AsyncTask that posts a URL-encoded form
 * to a path under the stored server_url, then on the UI thread parses a JSON reply whose payload
 * sits under the service name. The reply and archive tasks report back with setResult, and the
 * reply and feedback-archive tasks also close the screen. The alert button's count comes from the
 * stored critical_notification_count preference, from the refresh task, and from a broadcast
 * receiver that is registered only between onResume and onPause.
 */
package com.garlato.instant;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.text.SimpleDateFormat;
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

import utilities.AlertDialogFragment;
import utilities.Comment;
import utilities.Feedback;
import utilities.Utils;

/**
 * Implements the alert dialog listener so that both archive confirmations built in onCreateThread
 * answer through doPositiveClick and doNegativeClick, told apart by the source string given to the
 * dialog.
 */
public class BranchRespondActivity extends FragmentActivity implements
		AlertDialogFragment.AlertDialogFragmentListener {
	/* -----------------------------------------------------------------
	 * Variable declaration
	 * ----------------------------------------------------------------- */
	SimpleDateFormat dateFormatter = new SimpleDateFormat("EEEEEE, MM/dd/yyyy - HH:mm:ss");
	/**
	 * Its label and background show the critical alert count. It must be assigned before
	 * updateAlertValue first runs, and uiDeclaration looks it up before the first updateUI call.
	 */
	Button btnAlert;
	RelativeLayout rootLayout;
	EditText replyEdittext;
	LinearLayout respondContainer;
	/**
	 * The thread on screen. It is first taken from the intent extra and then replaced by a newly
	 * built Feedback after each successful refresh. Its id is the feedback_nid that the reply and
	 * archive tasks send.
	 */
	Feedback feedback;
	/**
	 * branchId goes out as branch_nid on every post except the critical list request. commentId
	 * keeps the id of the comment that was long-pressed last, until doPositiveClick reads it.
	 */
	String branchId,commentId;
	/**
	 * Result codes for the caller: 101 after the feedback is archived, 102 after a reply is posted
	 * or a comment is archived. Both are sent with the same empty newIntent.
	 */
	final int DELETE_FEEDBACK=101,UPDATE_FEEDBACK=102;
	// Google Analytics
	private Tracker tracker;
	/**
	 * Screen density, used to turn dp into pixels as (int)(dp * scale + 0.5f). For example, 5 dp
	 * on a density of 2.0 gives (int)10.5, which is 10 pixels.
	 */
	float scale;
	TextView titleText;
	/**
	 * Pull-to-refresh wrapper around the thread container. Pulling it reloads the thread from the
	 * server through onRefreshList.
	 */
	PullToRefreshScrollView responsescrollview;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before uiDeclaration, because that method finds every view by id
		// in it.
		setContentView(R.layout.activity_respond);
		uiDeclaration();
	}

	/* -----------------------------------------------------------------
	 * UI Declaration and initialization
	 * ----------------------------------------------------------------- */
	public void uiDeclaration() {
		// Read first because onCreateThread, reached through updateUI at the end of this method,
		// uses it for every padding and margin it sets.
		scale = getResources().getDisplayMetrics().density;
		titleText=(TextView) findViewById(R.id.title_text);
		rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
		replyEdittext = (EditText) findViewById(R.id.replay_edittext);
		Button btnBack=(Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		btnAlert = (Button) findViewById(R.id.btn_alert);
		btnAlert.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Logs the button press to Analytics before the request. The tracker field is only
				// assigned further down in this method, but the listener runs only on a click,
				// after setup has finished.
				tracker.send(MapBuilder
			            .createEvent("ui_action",     // Event category (required)
			                         "button_press",  // Event action (required)
			                         "branch_response_screen_alert_button",   // Event label
			                         null)            // Event value
			            .build());
				// Fetches the critical alerts. The task then either opens AlertActivity with the
				// list or shows a toast when the list is empty.
				GetCriticalListApi gfla=new GetCriticalListApi();
				gfla.execute();
			}
		});
		replyEdittext.addTextChangedListener(new TextWatcher() {
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	// This only warns. The text is not cut, and the toast appears again on every
	        	// change while the length stays above 2000 characters.
	        	if(s.length() > 2000) {
	        		Toast.makeText(BranchRespondActivity.this, "Maximum character length is 2000", Toast.LENGTH_LONG).show();
	        	}
	        }

	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        }

	        public void afterTextChanged(Editable s) {
	        }
	    });
		replyEdittext.setOnEditorActionListener(new EditText.OnEditorActionListener() {								
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// The keyboard's Done action sends the reply like the send button. Other actions
				// return false, so their default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onSubmitClick();
		        	handled = true;
				}
				return handled;
			}
			
		
			
		});
		Button btnSend = (Button) findViewById(R.id.btn_send);
		btnSend.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				onSubmitClick();
			}
		});
		respondContainer=(LinearLayout) findViewById(R.id.respond_container);
		responsescrollview = (PullToRefreshScrollView) findViewById(R.id.responsescrollview);
		//Implementing refresh list
		responsescrollview.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Ends the pull indicator at once. The reload then shows its own non-cancellable
				// progress dialog until the reply arrives.
				responsescrollview.onRefreshComplete();
				onRefreshList();
			}
		});
		// Google Analytics
		tracker = EasyTracker.getInstance(this);
		// The launching intent must carry a Feedback parcel under the key "feedback". Its branch
		// id and its id seed branchId and feedbackId, which the refresh task sends.
		feedback=getIntent().getParcelableExtra("feedback");
		branchId=feedback.getBranchId();
		// feedbackId is set only here. A pull to refresh therefore always reloads the thread the
		// screen was opened with, even after a refresh has replaced feedback.
		feedbackId = feedback.getId();
		// The first render uses the two-argument updateUI, which takes the alert count from
		// preferences.
		updateUI(feedback.getBranchName(), feedback.getComment());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Restores the count saved by the last refresh, or 0 when none is stored, so the button is
		// right again after the screen returns to the front.
		String critical_count= Utils.getValue(this, "critical_notification_count", "0");
        updateAlertValue(critical_count);
		
		// Registered here and unregistered in onPause, so count broadcasts change the button only
		// while this screen is in the foreground. The two calls must stay paired, because
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered.
		registerReceiver(mHandleMessageReceiver, new IntentFilter(getString(R.string.display_message_action)));
		// Reports the screen view together with the stored user name.
		Utils.sendInfoToGoogleAnalytics(BranchRespondActivity.this, "Screen", "Branch Response Screen", 
					  				"Branch Response Screen Label", null, "Branch Response Screen viewed by " + Utils.getValue(this, "uname", ""));
		}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(mHandleMessageReceiver);
	}
	/**
	 * Empty intent passed with every setResult call. It carries no extras, so the caller learns
	 * only the result code.
	 */
	Intent newIntent=new Intent();
	String feedbackId = "";
	/**
	 * Reloads the thread for the stored ids. The task sends branchId as branch_nid and feedbackId
	 * as feedback_nid.
	 */
	private void onRefreshList() {
		GetFeedbackWithClearCountApi gfawcca=new GetFeedbackWithClearCountApi();
		gfawcca.execute(branchId,feedbackId);
	}

	/* -----------------------------------------------------------------
	 * This method is used to update the componets UI
	 * 	1. This method has three parameters
	 * 		- Branch name (String)
	 * 		- Feedback thread (array)
	 * 		- Number of alert (String)
	 * ----------------------------------------------------------------- */
	public void updateUI(String branchName,ArrayList<Comment> comment,String criticalNotificationCount) {
		updateAlertValue(criticalNotificationCount);
		// The container is emptied first so a refresh redraws the thread instead of adding it
		// again. The feedback then gets index 1 and the comments get 2, 3 and so on. Each index
		// becomes that entry's header id.
		respondContainer.removeAllViewsInLayout();
		titleText.setText(branchName);
		// The feedback entry is drawn on the left with its smiley and archive bar, and the branch
		// name is its header title. feedback.getId() must parse as an int.
		respondContainer.addView(onCreateThread(1, Integer.parseInt(feedback.getId()),feedback.getTime(), feedback.getDescription(), "left", feedback.getSmiley(), branchName), onCreateLayoutParams());
		for (int i = 0; i < comment.size(); i++) {
			// Comments are drawn on the right, each with its own title. Their smiley value is the
			// literal "null", which matches none of the smiley cases, so no image is set. With two
			// comments they take indexes 2 and 3.
			respondContainer.addView(onCreateThread(i+2, Integer.parseInt(comment.get(i).getId()),comment.get(i).getTime(), comment.get(i).getDescription(), "right", "null", comment.get(i).getTitle()), onCreateLayoutParams());
		}
		
		
	}
	/**
	 * Overload used for the first render. It takes the alert count from preferences and falls back
	 * to "0".
	 */
	private void updateUI(String branchName,ArrayList<Comment> comment) {
		updateUI(branchName, comment,Utils.getValue(this, "critical_notification_count", "0"));
	}
	/* -----------------------------------------------------------------
	 * This method is used to handle the reply submit button click
	 * ----------------------------------------------------------------- */
	private void onSubmitClick() {
		// Only plain spaces are removed before the emptiness check, so a reply made only of spaces
		// is rejected. The text is sent exactly as typed, without that stripping.
		if (replyEdittext.getText().toString().replace(" ", "").equals("")) {
			Toast.makeText(BranchRespondActivity.this, "Reply text cannot be empty!", Toast.LENGTH_SHORT).show();
		} else {
			Utils.hideKeyboard(BranchRespondActivity.this, rootLayout);
			// Posts the reply for the current feedback id. On success the task sets
			// UPDATE_FEEDBACK and closes the screen.
			new UpdateCommentApi().execute(feedback.getId(), replyEdittext.getText().toString());
		}
	}
	
	/* -----------------------------------------------------------------
	 * This method is used to create feedback thread in the list
	 * ----------------------------------------------------------------- */
	public View onCreateThread(Integer index,Integer id, String time, String description,
			String direction, String smileyType, String branchName) {
		// Each entry is a RelativeLayout with four parts: a header (smiley for the left side,
		// shortened title, formatted time), a white description box under it, an archive control,
		// and a direction arrow next to the header. The value "left" marks the feedback, and any
		// other value marks a comment.
		RelativeLayout relativelayout = new RelativeLayout(BranchRespondActivity.this);
		/*
		 * First child of relative layout  
		 * 		1. Header 
		 * 			- Smiley
		 * 			- Branch name / manager name
		 * 			- Date and time
		 */
		// Top header
		LinearLayout headerLayout = new LinearLayout(BranchRespondActivity.this);
		// The id is the entry index and the tag is the server id. The other children position
		// themselves against this id, and a long press on a comment reads the tag back.
		headerLayout.setId(index);
		headerLayout.setTag(id);
		headerLayout.setBackgroundResource(R.drawable.ic_thread_header);
		headerLayout.setPadding((int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f));
		
		RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The header is centred, and the description box and archive bar take its left and right
		// edges, so the header's width sets the width of the whole entry.
		headerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);		
		/*
		 * Smiley and branch name
		 */
		LinearLayout smileyTitleLayout = new LinearLayout(BranchRespondActivity.this);
		// Width 0 with weight 1 makes the smiley and title take all the space the time leaves,
		// which pushes the time to the right edge.
		LinearLayout.LayoutParams smileyTitleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		smileyTitleParams.gravity = Gravity.CENTER_VERTICAL;
				
		ImageView smileyImage = new ImageView(BranchRespondActivity.this);
		// The smiley is a 30 dp square with a 3 dp margin on each side.
		LinearLayout.LayoutParams smileyImageParams = new LinearLayout.LayoutParams(Utils.convertDpToPixel(this, 30), Utils.convertDpToPixel(this, 30));
		smileyImageParams.setMargins((int) (3 * scale + 0.5f), (int) (3 * scale + 0.5f), (int) (3 * scale + 0.5f), (int) (3 * scale + 0.5f));
		smileyImageParams.gravity = Gravity.CENTER;
				
		TextView titleText = new TextView(BranchRespondActivity.this);
		// Titles longer than 18 characters are cut and "..." is added. A 25-character name shows
		// its first 18 characters plus three dots, 21 characters in all.
		titleText.setText(branchName.length()>18?branchName.substring(0, 18)+"...":branchName);
		titleText.setTextColor(Color.WHITE);
		titleText.setTypeface(null, Typeface.BOLD);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleParams.gravity = Gravity.CENTER;
				
		// Only the feedback entry adds the smiley image to the header. Comment entries create one
		// but never attach it.
		if (direction.equals("left")) {
			smileyTitleLayout.addView(smileyImage, smileyImageParams);
		}
				
		// A smiley value other than these four leaves the image with no background.
		if (smileyType.equals("Awesome")) {
			smileyImage.setBackgroundResource(R.drawable.ic_awesome_smile_bordered_small);
		} else if (smileyType.equals("Good")) {
			smileyImage.setBackgroundResource(R.drawable.ic_good_smile_bordered_small);
		} else if (smileyType.equals("Okay")) {
			smileyImage.setBackgroundResource(R.drawable.ic_okay_smile_bordered_small);
		} else if (smileyType.equals("Yuck")) {
			smileyImage.setBackgroundResource(R.drawable.ic_awful_smile_bordered_small);
		}
		smileyTitleLayout.addView(titleText, titleParams);
		headerLayout.addView(smileyTitleLayout, smileyTitleParams);
				
		/*
		 * Time
		 */
		LinearLayout timeLayout = new LinearLayout(BranchRespondActivity.this);
		// Weight 0 keeps the time at its natural width so the weighted title takes up the rest.
		LinearLayout.LayoutParams timeLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
		timeLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
				
		TextView timeText = new TextView(BranchRespondActivity.this);
		// The raw time string from the server is turned into display text by Utils.dateConversion.
		timeText.setText(Utils.dateConversion(time));
		timeText.setTextColor(Color.LTGRAY);
		timeText.setTypeface(null, Typeface.BOLD);
		timeText.setTextSize(12);
		LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		timeParams.gravity = Gravity.CENTER;
		timeParams.setMargins((int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f));
				
		timeLayout.addView(timeText, timeParams);
		headerLayout.addView(timeLayout, timeLayoutParams);
				
		relativelayout.addView(headerLayout, headerParams);

		/*
		 * Second child of relative layout  
		 * 		1. Container
		 * 			- Description
		 */
				
		LinearLayout containerLayout = new LinearLayout(BranchRespondActivity.this);
		// The container id is offset by 10000000 so it can never equal the header id, which is the
		// small index. The BELOW and ALIGN rules below resolve ids within this
		// RelativeLayout, so the two ids must differ.
		containerLayout.setId(10000000 + index);
		containerLayout.setBackgroundColor(Color.WHITE);
		containerLayout.setPadding((int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f));
				
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		containerParams.addRule(RelativeLayout.BELOW,headerLayout.getId());
		containerParams.addRule(RelativeLayout.ALIGN_LEFT, headerLayout.getId());
		containerParams.addRule(RelativeLayout.ALIGN_RIGHT, headerLayout.getId());
				
		TextView containerText = new TextView(BranchRespondActivity.this);
		containerText.setText(description);
		containerText.setTextColor(Color.BLACK);
		LinearLayout.LayoutParams containerTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		containerTextParams.setMargins((int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f));
		containerLayout.addView(containerText, containerTextParams);
				
		relativelayout.addView(containerLayout, containerParams);
		/*
		 * Third child of relative layout  
		 * 		1. Button
		 * 			- Archive
		 */
		if(!Utils.getValue(this, "disable_archive", "").equals("true")){
			// The feedback gets a visible ARCHIVE bar under its description. Comments get a long
			// press on their header instead.
			if (direction.equals("left")) {
				LinearLayout deleteLayout = new LinearLayout(BranchRespondActivity.this);
				deleteLayout.setBackgroundResource(R.drawable.bg_thread);
				deleteLayout.setGravity(Gravity.CENTER);
				deleteLayout.setTag(id);
				deleteLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The fourth argument, "feedback", comes back in doPositiveClick and
						// selects the task that archives the whole feedback.
						DialogFragment alertDialogFragment = AlertDialogFragment.newInstance("Archive", "Are you sure you want to archive the feedback?", "Archive","feedback");
						
						alertDialogFragment.show(getSupportFragmentManager(), "dialog");
					}
				});
				
				RelativeLayout.LayoutParams deleteLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Placed under the description box and stretched to the header's edges, so it
				// lines up with the rest of the entry.
				deleteLayoutParams.addRule(RelativeLayout.BELOW,containerLayout.getId());
				deleteLayoutParams.addRule(RelativeLayout.ALIGN_LEFT,headerLayout.getId());
				deleteLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT,headerLayout.getId());
				
				ImageView deleteImage = new ImageView(BranchRespondActivity.this);
				deleteImage.setBackgroundResource(R.drawable.ic_trash);
				LinearLayout.LayoutParams deleteImageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				deleteImageParams.gravity = Gravity.CENTER;
				
				TextView deleteText = new TextView(BranchRespondActivity.this);
				deleteText.setText("ARCHIVE");
				deleteText.setTextColor(Color.BLACK);
				deleteText.setTypeface(null, Typeface.BOLD);
				LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				deleteParams.gravity = Gravity.CENTER;
				deleteParams.setMargins((int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f));
				
				deleteLayout.addView(deleteImage, deleteImageParams);
				deleteLayout.addView(deleteText, deleteParams);
				
				relativelayout.addView(deleteLayout, deleteLayoutParams);
			} else {
				// A comment entry gets the view id 1000000 plus its server id, so DeleteCommentApi
				// can find it and hide it after a successful archive. A comment with id 42, for
				// example, becomes view 1000042. The feedback entry gets no such id.
				relativelayout.setId(1000000+id);
				headerLayout.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// The header's tag holds the comment id set above. It is stored in a
						// field because the confirmation dialog answers later through
						// doPositiveClick, which only receives the "comment" source string.
						commentId=v.getTag().toString();
						// The fourth argument, "comment", makes doPositiveClick archive the
						// comment id stored just above.
						DialogFragment alertDialogFragment = AlertDialogFragment.newInstance("Archive", "Are you sure you want to archive this comment?", "Archive","comment");
						alertDialogFragment.show(getSupportFragmentManager(), "dialog");
						return true;
					}
				});
			}
		}
		
		/*
		 * Thread direction arrow image
		 */
		ImageView threadDirection = new ImageView(BranchRespondActivity.this);
		RelativeLayout.LayoutParams directionImageParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The arrow sits outside the header: to its left for the feedback and to its right for
		// comments, which marks who wrote each entry.
		if (direction.equals("left")) {
			threadDirection.setBackgroundResource(R.drawable.ic_thread_left);
			directionImageParams.addRule(RelativeLayout.LEFT_OF,headerLayout.getId());
		} else {
			threadDirection.setBackgroundResource(R.drawable.ic_thread_right);
			directionImageParams.addRule(RelativeLayout.RIGHT_OF,headerLayout.getId());
		}
		// Lines the arrow up vertically with the header it points from.
		directionImageParams.addRule(RelativeLayout.ALIGN_BASELINE,headerLayout.getId());
		relativelayout.addView(threadDirection, directionImageParams);
		
		return relativelayout;
	}
	
	/* -----------------------------------------------------------------
	 * This method is used to create layout parameters
	 * ----------------------------------------------------------------- */
	public LinearLayout.LayoutParams onCreateLayoutParams() {
		// Each entry fills the container's width with a 15-pixel gap above it. That value is raw
		// pixels and is not scaled by density.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 15, 0, 0);
		return layoutParams;
	}
	
	/**
	 * criticalCount must be a decimal integer string. It is parsed to pick the red background for
	 * a count above zero and the blue one for zero or below. A count of "3", for example, shows "3
	 * Alerts" on red.
	 */
	public void updateAlertValue(String criticalCount){
		btnAlert.setText(criticalCount + " Alerts");
        if (Integer.parseInt(criticalCount)>0) {
        	btnAlert.setBackgroundResource(R.drawable.ic_btn_alert_red);
        } else {
        	btnAlert.setBackgroundResource(R.drawable.ic_btn_alert_blue);
        }
	}
	
	@Override
	public void doPositiveClick(String from) {
		// The source string is the fourth argument passed to AlertDialogFragment.newInstance in
		// onCreateThread. Any other value is ignored.
		if (from.equals("feedback")) {
			new DeleteFeedbackApi().execute(feedback.getId());
		} else if(from.equals("comment")) {
			// This sends the comment id captured by the most recent long press.
			new DeleteCommentApi().execute(feedback.getId(),commentId);
		}
	}

	/**
	 * Cancelling either confirmation needs no action, so nothing is sent.
	 */
	@Override
	public void doNegativeClick(String from) {
		
	}
	
	/* -----------------------------------------------------------------
	 * This asynctask is used to post a reply to the feedback
	 * ----------------------------------------------------------------- */
	private class UpdateCommentApi extends AsyncTask<String, String, JSONObject> {
		/**
		 * Non-cancellable spinner shown for the whole request. onPostExecute removes it on every
		 * path.
		 */
		private ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			this.dialog = new ProgressDialog(BranchRespondActivity.this);
			this.dialog.setCancelable(false);
			this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.dialog.setMessage("Sending...");
			this.dialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			// Stays null if anything fails: the connection, a timeout, or a body that is not JSON.
			// onPostExecute then throws on the null, catches it, and shows the network message.
			JSONObject jsonObject = null;
			try {
				HttpPost httppost = new HttpPost(Utils.getValue(BranchRespondActivity.this, "server_url", "")+"services/msgrs-reply-feedback/");
				httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");

				// params[0] is the feedback id and params[1] the reply text. These are sent with
				// the branch, the stored user id, and the API key and version resources.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
				nameValuePairs.add(new BasicNameValuePair("branch_nid", branchId));
				nameValuePairs.add(new BasicNameValuePair("user_id", Utils.getValue(BranchRespondActivity.this, "uid", "")));
				nameValuePairs.add(new BasicNameValuePair("dkey", getString(R.string.api_key)));
				nameValuePairs.add(new BasicNameValuePair("dversion", getString(R.string.api_version)));
				nameValuePairs.add(new BasicNameValuePair("feedback_nid", params[0]));
				Log.i("feedback_nid***********", String.valueOf(params[0]));
				nameValuePairs.add(new BasicNameValuePair("reply_text", params[1]));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpParams httpParams = new BasicHttpParams();
				// This limits connecting to the server and reading its response, to 45 seconds each.
				HttpConnectionParams.setConnectionTimeout(httpParams, 45000);
				HttpConnectionParams.setSoTimeout(httpParams, 45000);
			    HttpClient httpclient = new DefaultHttpClient(httpParams);
			    
				// Execute HTTP Post Request
			    HttpResponse response = httpclient.execute(httppost);
			    // The whole response body is read into a string and parsed as one JSON object,
			    // whatever the HTTP status.
			    jsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			try {
				Log.i("responce", jsonObject.toString());
				// The payload sits under the service name. A missing key or a wrong type throws
				// and ends up in the catch below.
				JSONObject jValues = (JSONObject) jsonObject.get("msgrs-feedback-replied");

				if (jValues.get("status").toString().equals("success")) {
					// On success the caller gets UPDATE_FEEDBACK and the screen closes instead of
					// redrawing the thread.
					setResult(UPDATE_FEEDBACK, newIntent);
					replyEdittext.setText("");
					Toast.makeText(BranchRespondActivity.this, "Comment successfully posted", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					// On failure the server's error text is shown as it is, and the typed reply
					// stays in the field.
					Toast.makeText(BranchRespondActivity.this, jValues.get("error").toString(), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(BranchRespondActivity.this, "Please check your network connection or contact Administrator.", Toast.LENGTH_LONG).show();
			}
			// Dismissed after the success path, the error path and the catch, so the spinner is
			// removed whichever of them ran.
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
		}
	}
	
	/* -----------------------------------------------------------------
	 * This asynctask is used to archive a comment
	 * ----------------------------------------------------------------- */
	private class DeleteCommentApi extends AsyncTask<String, String, JSONObject> {
		private ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			this.dialog = new ProgressDialog(BranchRespondActivity.this);
			this.dialog.setCancelable(false);
			this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.dialog.setMessage("Loading...");
			this.dialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			// Same form as the reply request, but params[1] is the id of the long-pressed comment
			// instead of reply text.
			JSONObject jsonObject = null;
			try {
				HttpPost httppost = new HttpPost(Utils.getValue(BranchRespondActivity.this, "server_url", "")+"services/msgrs-comment-archive/");
				httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
				nameValuePairs.add(new BasicNameValuePair("branch_nid", branchId));
				nameValuePairs.add(new BasicNameValuePair("user_id", Utils.getValue(BranchRespondActivity.this, "uid", "")));
				nameValuePairs.add(new BasicNameValuePair("dkey", getString(R.string.api_key)));
				nameValuePairs.add(new BasicNameValuePair("dversion", getString(R.string.api_version)));
				nameValuePairs.add(new BasicNameValuePair("feedback_nid", params[0]));
				nameValuePairs.add(new BasicNameValuePair("comment_nid", params[1]));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 45000);
				HttpConnectionParams.setSoTimeout(httpParams, 45000);
			    HttpClient httpclient = new DefaultHttpClient(httpParams);
			    
				// Execute HTTP Post Request
			    HttpResponse response = httpclient.execute(httppost);
			    jsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			try {
				Log.i("responce", jsonObject.toString());
				JSONObject jValues = (JSONObject) jsonObject.get("msgrs-comment-archive");

				if (jValues.get("status").toString().equals("success")) {
					Toast.makeText(BranchRespondActivity.this, "Comment successfully archived", Toast.LENGTH_LONG).show();
					// A successful comment archive also reports UPDATE_FEEDBACK, but the screen
					// stays open and only that entry is hidden.
					setResult(UPDATE_FEEDBACK, newIntent);
					// The lookup uses the comment_nid in the server reply, not the local
					// commentId. The server must echo back the id the thread's view id was built
					// from. If no view is found, the resulting exception falls into the catch below
					// and shows the network-error toast.
					RelativeLayout thread = (RelativeLayout) findViewById(1000000+Integer.parseInt(jValues.get("comment_nid").toString()));
					thread.setVisibility(View.GONE);
				} else {
					Toast.makeText(BranchRespondActivity.this, jValues.get("error").toString(), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(BranchRespondActivity.this, "Please check your network connection or contact Administrator.", Toast.LENGTH_LONG).show();
			}
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
		}
	}
	
	
	/* -----------------------------------------------------------------
	 * This asynctask is used to archive the feedback
	 * ----------------------------------------------------------------- */
	private class DeleteFeedbackApi extends AsyncTask<String, String, JSONObject> {
		private ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			this.dialog = new ProgressDialog(BranchRespondActivity.this);
			this.dialog.setCancelable(false);
			this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.dialog.setMessage("Loading...");
			this.dialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jsonObject = null;
			try {
				HttpPost httppost = new HttpPost(Utils.getValue(BranchRespondActivity.this, "server_url", "")+"services/msgrs-feedback-archive/");
				httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
				nameValuePairs.add(new BasicNameValuePair("branch_nid", branchId));
				nameValuePairs.add(new BasicNameValuePair("user_id", Utils.getValue(BranchRespondActivity.this, "uid", "")));
				nameValuePairs.add(new BasicNameValuePair("dkey", getString(R.string.api_key)));
				nameValuePairs.add(new BasicNameValuePair("dversion", getString(R.string.api_version)));
				// Only the feedback id is sent, with the same branch, user, key and version fields
				// as the other archive request.
				nameValuePairs.add(new BasicNameValuePair("feedback_nid", params[0]));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 45000);
				HttpConnectionParams.setSoTimeout(httpParams, 45000);
			    HttpClient httpclient = new DefaultHttpClient(httpParams);
			    
				// Execute HTTP Post Request
			    HttpResponse response = httpclient.execute(httppost);
			    jsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			try {
				Log.i("responce", jsonObject.toString());
				JSONObject jValues = (JSONObject) jsonObject.get("msgrs-feedback-archive");

				if (jValues.get("status").toString().equals("success")) {
					// Archiving the whole feedback returns DELETE_FEEDBACK and closes the screen.
					setResult(DELETE_FEEDBACK, newIntent);
					Toast.makeText(BranchRespondActivity.this, "Feedback successfully archived", Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(BranchRespondActivity.this, jValues.get("error").toString(), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(BranchRespondActivity.this, "Please check your network connection or contact Administrator.", Toast.LENGTH_LONG).show();
			}
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
		}
	}
	
	/* -----------------------------------------------------------------
	 * This asynctask is used to get the feedback data from server
	 * ----------------------------------------------------------------- */
	private class GetFeedbackWithClearCountApi extends AsyncTask<String, String, JSONObject> {
		private ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			this.dialog = new ProgressDialog(BranchRespondActivity.this);
			this.dialog.setCancelable(false);
			this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.dialog.setMessage("Loading...");
			this.dialog.show();
			Log.i("onPreExecute", "******************");
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jsonObject = null;
			try {
				HttpPost httppost = new HttpPost(Utils.getValue(BranchRespondActivity.this, "server_url", "")+"services/msgrs-feedback-byfid/");
				httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("user_id", Utils.getValue(BranchRespondActivity.this, "uid", "")));
				nameValuePairs.add(new BasicNameValuePair("dkey", getString(R.string.api_key)));
				nameValuePairs.add(new BasicNameValuePair("dversion", getString(R.string.api_version)));
				// alert_type is fixed to push_single. params[0] and params[1] are the branch and
				// feedback ids passed by onRefreshList.
				nameValuePairs.add(new BasicNameValuePair("alert_type", "push_single"));
				nameValuePairs.add(new BasicNameValuePair("branch_nid", params[0]));
				nameValuePairs.add(new BasicNameValuePair("feedback_nid", params[1]));
				
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 45000);
				HttpConnectionParams.setSoTimeout(httpParams, 45000);
			    HttpClient httpclient = new DefaultHttpClient(httpParams);
			    
				// Execute HTTP Post Request
			    HttpResponse response = httpclient.execute(httppost);
			    jsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			try {
				Log.i("responce", jsonObject.toString());
				JSONObject jValues = (JSONObject) jsonObject.get("msgrs-feedback-byfid");

				if (jValues.get("status").toString().equals("success")) {
					// The new critical count is stored first so that onResume and other readers of
					// the preference see it. The same value then goes to updateUI for the button.
					String critical_feed_count=jValues.getString("critical_feed_count");
					Utils.setValue(BranchRespondActivity.this, "critical_notification_count", critical_feed_count);
					
					JSONObject jFeedbacks = (JSONObject) jValues.get("feedbacks");
					JSONObject jFeedback = (JSONObject) jFeedbacks.get("feedback_value");
					
					JSONArray jComments = (JSONArray) jFeedbacks.get("comments");
					ArrayList<Comment> comment = new ArrayList<Comment>();
					JSONObject jComment,jZero;
					// Each element of comments wraps its fields in an object under the key "0":
					// cid, timestamp, name and comment. An empty array gives a thread with only
					// the feedback.
					for (int j = 0; j < jComments.length(); j++) {
						 jComment = (JSONObject) jComments.get(j);
						 jZero =(JSONObject)jComment.get("0");
						 comment.add(new Comment(jZero.getString("cid"), 
								 jZero.getString("timestamp"), 
								 jZero.getString("name"), 
								 jZero.getString("comment")));
					}
					
					// The thread is rebuilt from the reply into a new Feedback, with the parsed
					// comments as its last argument. It replaces the one from the intent, so later
					// replies and archives use these values.
					feedback = new Feedback(jFeedback.getString("feedback_nid"), 
										  null, 
										  jFeedback.getString("field_dt_sme_fb_bl_value"), 
										  jValues.getString("branch_nid"), 
										  jValues.getString("branch_name"), 
										  jFeedback.getString("feedback_value"), 
										  null, 
										  null, 
										  jFeedback.getString("feedback_datetime"),
										  comment);
					// branchId follows the reloaded data, while feedbackId keeps the value from
					// the intent.
					branchId=feedback.getBranchId();
					updateUI(feedback.getBranchName(), feedback.getComment(),critical_feed_count);
				} else {
					Toast.makeText(BranchRespondActivity.this, jValues.get("error").toString(), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(BranchRespondActivity.this, "Please check your network connection or contact Administrator.", Toast.LENGTH_LONG).show();
			}
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
		}
	}
	
	/* -----------------------------------------------------------------
	 * This asynctask is used to get the critical alert list from server
	 * ----------------------------------------------------------------- */
	private class GetCriticalListApi extends AsyncTask<String, String, JSONObject> {
		private ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			this.dialog = new ProgressDialog(BranchRespondActivity.this);
			this.dialog.setCancelable(false);
			this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.dialog.setMessage("Loading...");
			this.dialog.show();
			Log.i("onPreExecute", "******************");
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jsonObject = null;
			try {
				HttpPost httppost = new HttpPost(Utils.getValue(BranchRespondActivity.this, "server_url", "")+"services/msgrs-critical-alert-feeds-bymanager/");
				httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("user_id", Utils.getValue(BranchRespondActivity.this, "uid", "")));
				nameValuePairs.add(new BasicNameValuePair("dkey", getString(R.string.api_key)));
				nameValuePairs.add(new BasicNameValuePair("dversion", getString(R.string.api_version)));
				// Only the first page of alerts is requested.
				nameValuePairs.add(new BasicNameValuePair("page", "1"));
				
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 45000);
				HttpConnectionParams.setSoTimeout(httpParams, 45000);
			    HttpClient httpclient = new DefaultHttpClient(httpParams);
			    
				// Execute HTTP Post Request
			    HttpResponse response = httpclient.execute(httppost);
			    jsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			try {
				Log.i("responce", jsonObject.toString());
				JSONObject jValues = (JSONObject) jsonObject.get("msgrs-critical-alert-feeds-bymanager");

				if (jValues.get("status").toString().equals("success")) {
					JSONArray jFeedbacks = (JSONArray) jValues.get("feedbacks");
					ArrayList<Feedback> feedbacks = new ArrayList<Feedback>();
					// Each array element becomes a Feedback with no comments, built from the
					// fields of the list reply.
					for (int i = 0; i < jFeedbacks.length(); i++) {
						JSONObject jFeedback = (JSONObject) jFeedbacks.get(i);

						feedbacks.add(new Feedback(jFeedback.getString("feedback_nid"), 
											  null, 
											  jFeedback.getString("smiley_bt_value"), 
											  jFeedback.getString("branch_nid"), 
											  jFeedback.getString("location_name"), 
											  jFeedback.getString("feedback_value"), 
											  jFeedback.getString("is_replied"), 
											  jFeedback.getString("feedback_email"), 
											  jFeedback.getString("feedback_datetime"),
											  null));
					}
					
					// An empty list shows a toast instead of opening the alert screen.
					if(feedbacks.size() > 0) {
						Intent intent = new Intent(BranchRespondActivity.this, AlertActivity.class);
						intent.putExtra("feedbackList", feedbacks);
						intent.putExtra("from", "critical");
						// The list and the "critical" source go to AlertActivity, which is started
						// with request code 1.
						startActivityForResult(intent, 1);
					} else {
						Toast.makeText(BranchRespondActivity.this, "No recent alerts!", Toast.LENGTH_SHORT).show();						
					}
				} else {
					Toast.makeText(BranchRespondActivity.this, jValues.get("error").toString(), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(BranchRespondActivity.this, "Please check your network connection or contact Administrator.", Toast.LENGTH_LONG).show();
			}
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
		}
	}	
	

	/* -----------------------------------------------------------------
	 * Receives updated critical alert count broadcasts
	 * ----------------------------------------------------------------- */
	
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates the button from the broadcast's criticalFeedBackCount extra, which must be
            // an integer string. The value is not saved to preferences here, so onResume brings
            // back the stored count.
            String critical_notification_count = intent.getStringExtra("criticalFeedBackCount");
            updateAlertValue(critical_notification_count);
        }
    };
    
}
