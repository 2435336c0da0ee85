/*
 * Shows one feedback thread, the customer's feedback followed by the staff comments on it, and
 * lets the user reply, archive the feedback or a single comment, or open the critical alert list.
 * The screen is opened in two ways. From the notification bar it gets only branch and feedback ids
 * and fetches the thread. Otherwise it gets a parcelled Feedback and draws that at once. Each
 * server call is an AsyncTask that posts a form to the stored server_url plus a service path,
 * reads a JSON object keyed by the service name, and then reports back through setResult, a toast,
 * or a rebuilt thread. The alert button count is kept current from the stored value, from
 * broadcasts and from the fetch reply.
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
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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
import utilities.Comment;
import utilities.Feedback;
import utilities.Utils;

/**
 * Implements the dialog listener so that the archive confirmation shown by onCreateThread comes
 * back to doPositiveClick with the action tag "feedback" or "comment".
 */
public class AlertRespondActivity extends FragmentActivity implements AlertDialogFragment.AlertDialogFragmentListener {
    LinearLayout respondContainer;
    TextView titleText;
    /**
     * Screen density, read in uiDeclaration; onCreateThread multiplies dp values by it and adds
     * 0.5 to round, so 5dp at density 1.5 gives (int)(7.5 + 0.5) = 8 px.
     */
    float scale;
    /**
     * Thread currently shown. The extra sets it on the normal path. On the notification path only
     * GetFeedbackWithClearCountApi sets it, so updateUI and doPositiveClick need that fetch to
     * have succeeded first.
     */
    Feedback feedback;
    RelativeLayout rootLayout;
    EditText replyEdittext;
    Button btnAlert;
    /**
     * Sent as branch_nid by every request except the critical list; replaced by the server's value
     * after a successful fetch.
     */
    String branchId;
    /**
     * Result code set after the feedback itself is archived, so the caller can tell a removed
     * feedback from a change.
     */
    final int DELETE_ALERT = 101;
    /**
     * Result code set after a reply is posted or a comment is archived.
     */
    final int UPDATE_ALERT = 102;
    PullToRefreshScrollView responsescrollview;
    /**
     * Id of the comment whose header was long-pressed, copied from the header's tag;
     * doPositiveClick sends it when the "comment" action is confirmed.
     */
    String commentId;
    /**
     * Empty intent handed to setResult; only the result code carries information.
     */
    Intent newIntent = new Intent();

    /**
     * Sent with replies; set from the intent extra or from the parcelled feedback in
     * uiDeclaration.
     */
    String feedbackId = "";
    /**
     * When true, the AlertActivity opened from the alert button is started without
     * FLAG_ACTIVITY_CLEAR_TOP.
     */
    boolean isRecentNotification = false;
    private Tracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_respond);
        // All wiring happens here, so the views, listeners and starting data are ready before
        // onResume first calls updateAlertValue on btnAlert.
        uiDeclaration();

    }

    // UI declaration for respond screen
    public void uiDeclaration() {

        // Must be read before any thread row is built, because every padding and margin in
        // onCreateThread uses it.
        scale = getResources().getDisplayMetrics().density;
        titleText = (TextView) findViewById(R.id.title_text);
        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        replyEdittext = (EditText) findViewById(R.id.replay_edittext);

        // BACK BUTTON
        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // A screen opened from the notification bar may have no activity under it. Home is
                // started with CLEAR_TOP first so that leaving this screen does not exit the app;
                // in every case the screen then finishes.
                if (getIntent().getStringExtra("from").equals("recent_notification_from_notification_bar")) {
                    Intent intents = new Intent(AlertRespondActivity.this, HomeActivity.class);
                    intents.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intents);
                }

                finish();
            }
        });

        // BUTTON ALERT
        btnAlert = (Button) findViewById(R.id.btn_alert);
        btnAlert.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                // API call GetCriticalListApi to load the critical alerts
                GetCriticalListApi gfla = new GetCriticalListApi();
                // A new task object is made on each click, since an AsyncTask instance can be
                // executed only once.
                gfla.execute();
            }
        });


        replyEdittext.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on each change after the text passes 2000 characters, so the toast repeats
                // while typing. The text is not cut; the full text is still sent.
                if (s.length() > 2000)
                    Toast.makeText(AlertRespondActivity.this, "Maximum character length is 2000", Toast.LENGTH_LONG).show();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        replyEdittext
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        boolean handled = false;
                        // The keyboard's Done action posts the reply exactly as the send button
                        // does; returning true stops the editor from handling it again, and any
                        // other action falls through unhandled.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            onSubmitClick();
                            handled = true;
                        }
                        return handled;
                    }
                });
        // SEND BUTTON event start
        Button btnSend = (Button) findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                onSubmitClick();
            }


        });
        respondContainer = (LinearLayout) findViewById(R.id.respond_container);

        // SCROLL VIEW
        responsescrollview = (PullToRefreshScrollView) findViewById(R.id.responsescrollview);

        // SETONREFRESHLISTENER
        responsescrollview.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // The pull indicator is closed before the fetch starts, so only the progress
                // dialog shown by the task marks the load.
                responsescrollview.onRefreshComplete();
                onRefreshList();
            }
        });

        // Kept so the notification-open event below can be sent right away.
        tracker = EasyTracker.getInstance(this);


        Intent intent = getIntent();
        // The "from" extra picks the entry path; every path that reads it here, in the back
        // button, in onKeyDown and after reply or archive expects the extra to be present.
        if (intent.getStringExtra("from").equals("recent_notification_from_notification_bar")) {

            tracker.send(MapBuilder
                            .createEvent("ui_action",     // Event category (required)
                                    "status_bar_notification_alert_press",  // Event action (required)
                                    "single_notification_alert_pressed",   // Event label
                                    null)            // Event value
                            .build()
            );
            // Only ids come with a notification; the thread body is drawn later when
            // onRefreshList's fetch returns.
            branchId = intent.getStringExtra("branchId");
            isRecentNotification = true;
            feedbackId = intent.getStringExtra("feedbackId");
            Log.i("request1", "branchId/feedbackId*************" + branchId + "/" + feedbackId);
            onRefreshList();

        } else {
            // The parcelled feedback already holds branch name and comments, so the thread is
            // drawn at once with the stored alert count and no network call.
            feedback = intent.getParcelableExtra("feedback");
            branchId = feedback.getBranchId();
            feedbackId = feedback.getId();
            isRecentNotification = intent.getBooleanExtra("isRecentNotification", false);
            updateUI(feedback.getBranchName(), feedback.getComment());
        }


    }


    @Override
    public void onResume() {
        super.onResume();
        // The stored count is applied again on each resume because broadcasts are only received
        // while the screen is in the foreground.
        updateAlertValue(Utils.getValue(AlertRespondActivity.this, "critical_notification_count", "0"));
        // Registered here and removed in onPause, so count updates reach only the visible screen
        // and the receiver is never left registered.
        registerReceiver(mHandleMessageReceiver, new IntentFilter(getString(R.string.display_message_action)));
        Utils.sendInfoToGoogleAnalytics(this, "Screen", "Alert Respond Screen", "Alert Respond Screen Label", null, "Alert Respond Screen viewed by " + Utils.getValue(this, "uname", ""));
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mHandleMessageReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key follows the same rule as the on-screen back button: from the
        // notification bar it restarts Home with CLEAR_TOP before finishing. Any other key, or
        // back from a normal entry, goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && getIntent().getStringExtra("from").equals("recent_notification_from_notification_bar")) {
            Intent intents = new Intent(this, HomeActivity.class);
            intents.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intents);
            finish();
            Log.i("request1", "from notification***************");
            // Returns false after finishing, so the event is not consumed and the key is left to
            // the default handling.
            return false;
        }
        Log.i("request1", "from no notification***************");
        return super.onKeyDown(keyCode, event);
    }

    // Updates the alert count when a new critical notification arrives
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // The count arrives as a string extra; updateAlertValue parses it, so it must
                    // hold an integer.
                    String criticalNotificationCount = intent.getStringExtra("criticalFeedBackCount");
                    updateAlertValue(criticalNotificationCount);
                }
            };


    // based on responce will give the information to update list
    private void onRefreshList() {
        // Passed in the order branchId, feedbackId, matching args[0] and args[1] in the task; the
        // reply rebuilds the thread through updateUI.
        GetFeedbackWithClearCountApi gfawcca = new GetFeedbackWithClearCountApi();
        gfawcca.execute(branchId, feedbackId);

    }


    /**
     * The first row is always the feedback itself with index 1, a left arrow and its smiley. The
     * comments follow in list order with indexes 2, 3, and so on. Each has a right arrow and the
     * string "null" as smiley, which matches no smiley drawable. The first row reads the feedback
     * field, not these parameters, so that field must describe the same thread.
     */
    private void updateUI(String branchName, ArrayList<Comment> comment, String criticalNotificationCount) {
        updateAlertValue(criticalNotificationCount);
        // Clears the old rows first, so a refresh replaces the thread instead of appending a
        // second copy.
        respondContainer.removeAllViewsInLayout();
        titleText.setText(branchName);
        // The ids must be numeric strings, since they are parsed into the header tag and into the
        // comment row id.
        respondContainer.addView(onCreateThread(1, Integer.parseInt(feedback.getId()), feedback.getTime(), feedback.getDescription(), "left", feedback.getSmiley(), branchName), onCreateLayoutParams());
        for (int i = 0; i < comment.size(); i++) {
            respondContainer.addView(onCreateThread(i + 2, Integer.parseInt(comment.get(i).getId()), comment.get(i).getTime(), comment.get(i).getDescription(), "right", "null", comment.get(i).getTitle()), onCreateLayoutParams());
        }

    }


    private void updateUI(String branchName, ArrayList<Comment> comment) {
        // Used when no count came with the data; falls back to the stored count, or "0" when none
        // is stored.
        updateUI(branchName, comment, Utils.getValue(AlertRespondActivity.this, "critical_notification_count", "0"));
    }

    // SUBMIT BUTTON event start
    private void onSubmitClick() {
        // Only plain spaces are stripped before the check, so a reply of spaces alone is refused,
        // while tabs or line breaks count as content.
        if (replyEdittext.getText().toString().replace(" ", "").equals("")) {
            Toast.makeText(AlertRespondActivity.this, "Reply text cannot be empty!", Toast.LENGTH_SHORT).show();
        } else {
            // The keyboard is hidden before the progress dialog appears over the screen.
            Utils.hideKeyboard(AlertRespondActivity.this, rootLayout);
            // API call UpdateCommentApi to post the reply
            UpdateCommentApi uca = new UpdateCommentApi();
            // The feedback id and the reply text are passed in this order, matching args[0] and
            // args[1] in UpdateCommentApi. feedbackId is set in onCreate on both paths, so a reply
            // opened from a notification works even while the thread has not loaded.
            uca.execute(feedbackId, replyEdittext.getText().toString());
        }
    }

    // DYNAMIC THREAD LAYOUT
    public View onCreateThread(Integer index, Integer id, String time, String description,
                               String direction, String smileyType, String branchName) {
        // relative layout inside linearlayout
        RelativeLayout relativelayout = new RelativeLayout(this);
        // HEAD LINEAR LAYOUT
        LinearLayout headerLayout = new LinearLayout(this);
        // The index is the header's view id, which the RelativeLayout rules below point to. Every
        // row has its own RelativeLayout, so these ids only need to be unique within a row.
        headerLayout.setId(index);
        // The feedback or comment id rides on the header as a tag; the long-press handler reads it
        // back as commentId.
        headerLayout.setTag(id);
        headerLayout.setBackgroundResource(R.drawable.ic_thread_header);
        // SET PADDING
        headerLayout.setPadding((int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f),
                (int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f));
        // HEADER LAYOUT PARAMETERS
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        headerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        LinearLayout smileyTitleLayout = new LinearLayout(this);
        LayoutParams smileyTitleParams = new LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1.0f);
        smileyTitleParams.gravity = Gravity.CENTER_VERTICAL;
        ImageView smileyImage = new ImageView(this);
        LayoutParams smileyImageParams = new LayoutParams(Utils.convertDpToPixel(this, 30), Utils.convertDpToPixel(this, 30));
        smileyImageParams.setMargins((int) (3 * scale + 0.5f), (int) (3 * scale + 0.5f), (int) (3 * scale + 0.5f), (int) (3 * scale + 0.5f));
        smileyImageParams.gravity = Gravity.CENTER;


        TextView titleText = new TextView(this);
        // Names longer than 18 characters are cut and marked: a 25-character name shows its first
        // 18 characters plus "...", so 21 characters in all.
        titleText.setText(branchName.length() > 18 ? branchName.substring(0, 18) + "..." : branchName);
        titleText.setTextColor(Color.WHITE);
        titleText.setTypeface(null, Typeface.BOLD);
        LayoutParams titleParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER;

        // ADD >IMAGE<
        if (direction.equals("left")) {
            smileyTitleLayout.addView(smileyImage, smileyImageParams);
        }
        smileyTitleLayout.addView(titleText, titleParams);
        // The smiley value is matched case-sensitively against four names; any other value,
        // including "null" for comments, leaves the image with no background.
        if (smileyType.equals("Awesome"))
            smileyImage.setBackgroundResource(R.drawable.ic_awesome_smile_bordered_small);
        else if (smileyType.equals("Good"))
            smileyImage.setBackgroundResource(R.drawable.ic_good_smile_bordered_small);
        else if (smileyType.equals("Okay"))
            smileyImage.setBackgroundResource(R.drawable.ic_okay_smile_bordered_small);
        else if (smileyType.equals("Yuck"))
            smileyImage.setBackgroundResource(R.drawable.ic_awful_smile_bordered_small);

        //ADD SMILEY AND TITLE LINEAR LAYOUT TO HEAD LINEAR LAYOUT
        headerLayout.addView(smileyTitleLayout, smileyTitleParams);

        LinearLayout timeLayout = new LinearLayout(this);
        LayoutParams timeLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
        timeLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;


        // ADD<TIME>
        TextView timeText = new TextView(this);
        // The raw timestamp is turned into display text by Utils.dateConversion before it is
        // shown.
        timeText.setText(Utils.dateConversion(time));
        timeText.setTextColor(Color.LTGRAY);
        timeText.setTypeface(null, Typeface.BOLD);
        timeText.setTextSize(12);
        LayoutParams timeParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        timeParams.gravity = Gravity.CENTER;
        timeParams.setMargins((int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f));
        timeLayout.addView(timeText, timeParams);

        //ADD TIME LINEAR LAYOUT TO HEAD LINEAR LAYOUT
        headerLayout.addView(timeLayout, timeLayoutParams);

        // ADD HEAD LINEAR LAYOUT TO MAIN LAYOUT
        relativelayout.addView(headerLayout, headerParams);

        //CONTAINER LINEAR LAYOUT
        LinearLayout containerLayout = new LinearLayout(this);
        // Offset by 10000000 so the body id cannot equal a header id (1, 2, ...) within the same
        // row.
        containerLayout.setId(10000000 + index);
        containerLayout.setBackgroundColor(Color.WHITE);
        containerLayout.setPadding((int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f),
                (int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f));
        // CONTAINER LAYOUT PARAMETERS
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The body sits under the header and is aligned to both of its edges, so it takes the
        // header's width, not its own text's width.
        containerParams.addRule(RelativeLayout.BELOW, headerLayout.getId());
        containerParams.addRule(RelativeLayout.ALIGN_LEFT, headerLayout.getId());
        containerParams.addRule(RelativeLayout.ALIGN_RIGHT, headerLayout.getId());

        TextView containerText = new TextView(this);
        containerText.setText(description);
        containerText.setTextColor(Color.BLACK);
        LayoutParams containerTextParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        containerTextParams.setMargins((int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f));

        // ADD CONTAINER TEXT TO CONTAINER LINEAR LAYOUT
        containerLayout.addView(containerText, containerTextParams);

        // ADD CONTAINER LINEAR LAYOUT TO MAIN LAYOUT
        relativelayout.addView(containerLayout, containerParams);

        // Archiving is offered unless the stored disable_archive value is exactly "true"; a
        // missing value keeps it on.
        if (!Utils.getValue(this, "disable_archive", "").equals("true")) {
            //DELETE CLICK
            if (direction.equals("left")) {
                // The feedback row gets a visible ARCHIVE strip under its body; comments are
                // archived by long-pressing their header instead.
                LinearLayout deleteLayout = new LinearLayout(this);
                deleteLayout.setBackgroundResource(R.drawable.bg_thread);
                deleteLayout.setGravity(Gravity.CENTER);
                deleteLayout.setTag(id);
                deleteLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        // The last argument is the action tag that doPositiveClick receives, so it
                        // must stay "feedback" to reach DeleteFeedbackApi.
                        DialogFragment alertDialogFragment = AlertDialogFragment.newInstance("Archive", "Are you sure you want to archive the feedback?", "Archive", "feedback");
                        alertDialogFragment.show(getSupportFragmentManager(), "dialog");

                    }
                });
                RelativeLayout.LayoutParams deleteLayoutParams = new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // Placed under the body, with the same header edge rules, so the strip lines up
                // with the row above it.
                deleteLayoutParams.addRule(RelativeLayout.BELOW, containerLayout.getId());
                deleteLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, headerLayout.getId());
                deleteLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, headerLayout.getId());

                // TRASH IMAGE VIEW
                ImageView deleteImage = new ImageView(this);
                deleteImage.setBackgroundResource(R.drawable.ic_trash);
                LayoutParams deleteImageParams = new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                deleteImageParams.gravity = Gravity.CENTER;

                TextView deleteText = new TextView(this);
                deleteText.setText("ARCHIVE");
                deleteText.setTextColor(Color.BLACK);
                deleteText.setTypeface(null, Typeface.BOLD);
                LayoutParams deleteParams = new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                deleteParams.gravity = Gravity.CENTER;
                deleteParams.setMargins((int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f), (int) (5 * scale + 0.5f));

                deleteLayout.addView(deleteImage, deleteImageParams);
                deleteLayout.addView(deleteText, deleteParams);

                // ADD DELETE LINEAR LAYOUT TO MAIN LAYOUT
                relativelayout.addView(deleteLayout, deleteLayoutParams);
            } else {
                // Only comment rows get this id, 1000000 plus the comment id. For comment 57 it is
                // 1000057, which DeleteCommentApi uses to find and hide the row after a successful
                // archive.
                relativelayout.setId(1000000 + id);
                headerLayout.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // The tag was set to the comment id in this method, so this hands that id
                        // to doPositiveClick before the dialog is confirmed.
                        commentId = v.getTag().toString();
                        DialogFragment alertDialogFragment = AlertDialogFragment.newInstance("Archive", "Are you sure you want to archive this comment?", "Archive", "comment");
                        alertDialogFragment.show(getSupportFragmentManager(), "dialog");
                        // Returning true consumes the long press, so no ordinary click follows it.
                        return true;
                    }
                });
            }
        }

        ImageView threadDirection = new ImageView(this);
        RelativeLayout.LayoutParams directionImageParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // ADD LEFT THREAD IMAGE
        if (direction.equals("left")) {
            threadDirection.setBackgroundResource(R.drawable.ic_thread_left);
            // The arrow sits outside the header, left of it for the feedback and right of it for
            // comments, and is top-aligned with it; this is what makes the thread read as two
            // sides.
            directionImageParams.addRule(RelativeLayout.LEFT_OF, headerLayout.getId());
        } else {
            // ADD RIGHT THREAD IMAGE
            threadDirection.setBackgroundResource(R.drawable.ic_thread_right);
            directionImageParams.addRule(RelativeLayout.RIGHT_OF, headerLayout.getId());
        }
        directionImageParams.addRule(RelativeLayout.ALIGN_TOP, headerLayout.getId());
        relativelayout.addView(threadDirection, directionImageParams);

        return relativelayout;
    }

    // layout parameters for simple linear layout
    public LayoutParams onCreateLayoutParams() {
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The 15 px top margin is raw pixels, unlike the density-scaled sizes in onCreateThread.
        layoutParams.setMargins(0, 15, 0, 0);
        return layoutParams;
    }

    /**
     * Sets the label to the count followed by " Alerts", then picks red for any count above zero
     * and blue for zero or below; for "3" the button shows "3 Alerts" in red. The value must parse
     * as an int.
     */
    public void updateAlertValue(String newAlertValue) {
        btnAlert.setText(newAlertValue + " Alerts");

        if (Integer.parseInt(newAlertValue) > 0) {
            btnAlert.setBackgroundResource(R.drawable.ic_btn_alert_red);
        } else {
            btnAlert.setBackgroundResource(R.drawable.ic_btn_alert_blue);
        }
    }

    // Async Task for posting a reply to the feedback
    private class UpdateCommentApi extends AsyncTask<String, String, JSONObject> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(AlertRespondActivity.this);
            // The dialog cannot be cancelled, so the user cannot act on the screen until
            // onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage("Sending...");
            dialog.show();
        }

        @Override
        protected JSONObject doInBackground(final String... args) {

            // Stays null when any step of the request or parsing fails; onPostExecute then fails
            // on it inside its own try and shows the network error toast.
            JSONObject jsonObject = null;
            try {
                // The service path is appended straight to the stored server_url, so that value
                // must end with a slash.
                HttpPost httppost = new HttpPost(Utils.getValue(AlertRespondActivity.this, "server_url", "") + "services/msgrs-reply-feedback/");
                httppost.addHeader("Content-Type",
                        "application/x-www-form-urlencoded");
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                nameValuePairs.add(new BasicNameValuePair("branch_nid", branchId));
                nameValuePairs.add(new BasicNameValuePair("user_id", Utils.getValue(AlertRespondActivity.this, "uid", "")));
                // Every request carries the user id plus the api key and version from string
                // resources next to its own fields.
                nameValuePairs.add(new BasicNameValuePair("dkey", getResources().getString(R.string.api_key)));
                nameValuePairs.add(new BasicNameValuePair("dversion", getResources().getString(R.string.api_version)));
                nameValuePairs.add(new BasicNameValuePair("feedback_nid", args[0]));
                nameValuePairs.add(new BasicNameValuePair("reply_text", args[1]));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpParams httpParams = new BasicHttpParams();
                // This limits how long the connection takes to open and how long reading the
                // response may stall.
                int some_reasonable_timeout = 45000;
                HttpConnectionParams.setConnectionTimeout(httpParams,
                        some_reasonable_timeout);
                HttpConnectionParams.setSoTimeout(httpParams, some_reasonable_timeout);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
                HttpResponse httpResponse = httpClient.execute(httppost);
                jsonObject = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));

            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(final JSONObject jsonValue) {
            try {
                Log.i("responce", jsonValue.toString());
                // The reply's payload is nested under a key named after the service; status
                // "success" selects the success branch, and anything else shows the server's
                // "error" text.
                JSONObject jValues = (JSONObject) jsonValue.get("msgrs-feedback-replied");
                if (jValues.get("status").toString().equals("success")) {
                    // The result is set before finish so that the calling screen receives
                    // UPDATE_ALERT.
                    setResult(UPDATE_ALERT, newIntent);
                    replyEdittext.setText("");
                    Toast.makeText(AlertRespondActivity.this, "Comment successfully posted", Toast.LENGTH_SHORT).show();
                    // Same notification rule as the back button: Home is restarted first so
                    // finishing does not exit the app.
                    if (getIntent().getStringExtra("from").equals("recent_notification_from_notification_bar")) {
                        Intent intents = new Intent(AlertRespondActivity.this, HomeActivity.class);
                        intents.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intents);
                    }
                    finish();
                } else
                    Toast.makeText(AlertRespondActivity.this, jValues.get("error").toString(), Toast.LENGTH_LONG).show();

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(AlertRespondActivity.this, "Please check your network connection or contact Administrator.", Toast.LENGTH_LONG).show();
            }
            // Dismissed after both the success and the failure branches, so the blocking dialog
            // never stays up.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

        }
    }

    // Async Task for archiving the feedback
    private class DeleteFeedbackApi extends AsyncTask<String, String, JSONObject> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(AlertRespondActivity.this);
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage("Loading...");
            dialog.show();
        }

        @Override
        protected JSONObject doInBackground(final String... args) {

            JSONObject jsonObject = null;
            try {
                HttpPost httppost = new HttpPost(Utils.getValue(AlertRespondActivity.this, "server_url", "") + "services/msgrs-feedback-archive/");
                httppost.addHeader("Content-Type",
                        "application/x-www-form-urlencoded");
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                nameValuePairs.add(new BasicNameValuePair("branch_nid", branchId));
                nameValuePairs.add(new BasicNameValuePair("user_id", Utils.getValue(AlertRespondActivity.this, "uid", "")));
                nameValuePairs.add(new BasicNameValuePair("dkey", getResources().getString(R.string.api_key)));
                nameValuePairs.add(new BasicNameValuePair("dversion", getResources().getString(R.string.api_version)));
                // Only the feedback id is sent; it comes from the feedback field in
                // doPositiveClick.
                nameValuePairs.add(new BasicNameValuePair("feedback_nid", args[0]));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpParams httpParams = new BasicHttpParams();
                int some_reasonable_timeout = 45000;
                HttpConnectionParams.setConnectionTimeout(httpParams,
                        some_reasonable_timeout);
                HttpConnectionParams.setSoTimeout(httpParams, some_reasonable_timeout);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
                HttpResponse httpResponse = httpClient.execute(httppost);
                jsonObject = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));

            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(final JSONObject jsonValue) {
            try {
                Log.i("responce", jsonValue.toString());
                // The key differs from the endpoint only by the trailing slash and must match what
                // the server returns.
                JSONObject jValues = (JSONObject) jsonValue.get("msgrs-feedback-archive");
                if (jValues.get("status").toString().equals("success")) {
                    // DELETE_ALERT, not UPDATE_ALERT, tells the caller that the feedback itself
                    // was removed.
                    setResult(DELETE_ALERT, newIntent);
                    Toast.makeText(AlertRespondActivity.this, "Feedback successfully archived", Toast.LENGTH_LONG).show();
                    if (getIntent().getStringExtra("from").equals("recent_notification_from_notification_bar")) {
                        Intent intents = new Intent(AlertRespondActivity.this, HomeActivity.class);
                        intents.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intents);
                    }
                    finish();
                } else
                    Toast.makeText(AlertRespondActivity.this, jValues.get("error").toString(), Toast.LENGTH_LONG).show();

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(AlertRespondActivity.this, "Please check your network connection or contact Administrator.", Toast.LENGTH_LONG).show();
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

        }
    }

    // Async Task for archiving a comment
    private class DeleteCommentApi extends AsyncTask<String, String, JSONObject> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(AlertRespondActivity.this);
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage("Loading...");
            dialog.show();
        }

        @Override
        protected JSONObject doInBackground(final String... args) {

            JSONObject jsonObject = null;
            try {
                HttpPost httppost = new HttpPost(Utils.getValue(AlertRespondActivity.this, "server_url", "") + "services/msgrs-comment-archive/");
                httppost.addHeader("Content-Type",
                        "application/x-www-form-urlencoded");
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                nameValuePairs.add(new BasicNameValuePair("branch_nid", branchId));
                nameValuePairs.add(new BasicNameValuePair("user_id", Utils.getValue(AlertRespondActivity.this, "uid", "")));
                nameValuePairs.add(new BasicNameValuePair("dkey", getResources().getString(R.string.api_key)));
                nameValuePairs.add(new BasicNameValuePair("dversion", getResources().getString(R.string.api_version)));
                nameValuePairs.add(new BasicNameValuePair("feedback_nid", args[0]));
                // The comment id is the second argument, after the feedback id, as doPositiveClick
                // passes them.
                nameValuePairs.add(new BasicNameValuePair("comment_nid", args[1]));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpParams httpParams = new BasicHttpParams();
                int some_reasonable_timeout = 45000;
                HttpConnectionParams.setConnectionTimeout(httpParams,
                        some_reasonable_timeout);
                HttpConnectionParams.setSoTimeout(httpParams, some_reasonable_timeout);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
                HttpResponse httpResponse = httpClient.execute(httppost);
                jsonObject = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));

            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(final JSONObject jsonValue) {
            try {
                Log.i("responce", jsonValue.toString());
                JSONObject jValues = (JSONObject) jsonValue.get("msgrs-comment-archive");
                if (jValues.get("status").toString().equals("success")) {
                    // A comment archive reports the same result code as a posted reply.
                    setResult(UPDATE_ALERT, newIntent);
                    Toast.makeText(AlertRespondActivity.this, "Comment successfully archived", Toast.LENGTH_LONG).show();
                    // This rebuilds the row id from the comment_nid the server echoes back, using
                    // the same 1000000 offset as onCreateThread. The row is hidden rather than
                    // removed, so the list keeps its order until the next refresh rebuilds it.
                    RelativeLayout layout = (RelativeLayout) findViewById(1000000 + Integer.parseInt(jValues.get("comment_nid").toString()));
                    layout.setVisibility(View.GONE);
                } else
                    Toast.makeText(AlertRespondActivity.this, jValues.get("error").toString(), Toast.LENGTH_LONG).show();

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(AlertRespondActivity.this, "Please check your network connection or contact Administrator.", Toast.LENGTH_LONG).show();
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

        }
    }

    // Async Task for getting the critical alert list
    private class GetCriticalListApi extends AsyncTask<String, String, JSONObject> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(AlertRespondActivity.this);
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage("Loading...");
            dialog.show();
            Log.i("onPreExecute", "******************");
        }

        @Override
        protected JSONObject doInBackground(final String... args) {

            JSONObject jsonObject = null;
            try {
                HttpPost httppost = new HttpPost(Utils.getValue(AlertRespondActivity.this, "server_url", "") + "services/msgrs-critical-alert-feeds-bymanager/");
                httppost.addHeader("Content-Type",
                        "application/x-www-form-urlencoded");
                // No parameters are passed to this task; the user id and key alone choose the
                // list.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("user_id", Utils.getValue(AlertRespondActivity.this, "uid", "")));
                nameValuePairs.add(new BasicNameValuePair("dkey", getResources().getString(R.string.api_key)));
                nameValuePairs.add(new BasicNameValuePair("dversion", getResources().getString(R.string.api_version)));
                // Only page "1" is requested, so the opened list holds just the first page.
                nameValuePairs.add(new BasicNameValuePair("page", "1"));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpParams httpParams = new BasicHttpParams();
                int some_reasonable_timeout = 45000;
                HttpConnectionParams.setConnectionTimeout(httpParams,
                        some_reasonable_timeout);
                HttpConnectionParams.setSoTimeout(httpParams, some_reasonable_timeout);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
                HttpResponse httpResponse = httpClient.execute(httppost);
                jsonObject = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));

            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(final JSONObject jsonValue) {
            try {
                Log.i("responce", jsonValue.toString());
                JSONObject jValues = (JSONObject) jsonValue.get("msgrs-critical-alert-feeds-bymanager");
                if (jValues.get("status").toString().equals("success")) {
                    JSONArray jFeedbacks = (JSONArray) jValues.get("feedbacks");
                    ArrayList<Feedback> feedbacks = new ArrayList<Feedback>();
                    for (int i = 0; i < jFeedbacks.length(); i++) {
                        JSONObject jFeedback = (JSONObject) jFeedbacks.get(i);
                        // Fields are copied from the reply in the order the Feedback constructor
                        // takes them; the second and last slots are passed as null.
                        feedbacks.add(new Feedback(jFeedback.getString("feedback_nid"), null, jFeedback.getString("smiley_bt_value"), jFeedback.getString("branch_nid"), jFeedback.getString("location_name"), jFeedback.getString("feedback_value"), jFeedback.getString("is_replied"), jFeedback.getString("feedback_email"), jFeedback.getString("feedback_datetime"), null));
                    }
                    // An empty list opens nothing and shows a toast instead.
                    if (feedbacks.size() > 0) {
                        Intent intent = new Intent(AlertRespondActivity.this, AlertActivity.class);
                        // When this screen came from a recent notification, CLEAR_TOP is left off,
                        // so the activities under it are kept.
                        if (!isRecentNotification) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }
                        intent.putExtra("feedbackList", feedbacks);
                        intent.putExtra("from", "critical");
                        // Request code 1; the list is passed as a serializable or parcelable extra
                        // along with the "critical" origin tag.
                        startActivityForResult(intent, 1);
                    } else {
                        Toast.makeText(AlertRespondActivity.this, "No recent alerts!", Toast.LENGTH_SHORT).show();
                    }
                } else
                    Toast.makeText(AlertRespondActivity.this, jValues.get("error").toString(), Toast.LENGTH_SHORT).show();

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(AlertRespondActivity.this, "Please check your network connection or contact Administrator.", Toast.LENGTH_LONG).show();
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

        }
    }

    // Async Task for getting a single feedback and clearing the notification count
    private class GetFeedbackWithClearCountApi extends AsyncTask<String, String, JSONObject> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(AlertRespondActivity.this);
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage("Loading...");
            dialog.show();
            Log.i("onPreExecute", "******************");
        }

        @Override
        protected JSONObject doInBackground(final String... args) {

            JSONObject jsonObject = null;
            try {
                HttpPost httppost = new HttpPost(Utils.getValue(AlertRespondActivity.this, "server_url", "") + "services/msgrs-feedback-byfid/");
                httppost.addHeader("Content-Type",
                        "application/x-www-form-urlencoded");
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("user_id", Utils.getValue(AlertRespondActivity.this, "uid", "")));
                nameValuePairs.add(new BasicNameValuePair("dkey", getResources().getString(R.string.api_key)));
                nameValuePairs.add(new BasicNameValuePair("dversion", getResources().getString(R.string.api_version)));
                // The alert type "push_single" marks this as a fetch for a single notification.
                nameValuePairs.add(new BasicNameValuePair("alert_type", "push_single"));
                nameValuePairs.add(new BasicNameValuePair("branch_nid", args[0]));
                nameValuePairs.add(new BasicNameValuePair("feedback_nid", args[1]));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpParams httpParams = new BasicHttpParams();
                int some_reasonable_timeout = 45000;
                HttpConnectionParams.setConnectionTimeout(httpParams,
                        some_reasonable_timeout);
                HttpConnectionParams.setSoTimeout(httpParams, some_reasonable_timeout);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
                HttpResponse httpResponse = httpClient.execute(httppost);
                jsonObject = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));

            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(final JSONObject jsonValue) {
            try {
                Log.i("responce", jsonValue.toString());
                JSONObject jValues = (JSONObject) jsonValue.get("msgrs-feedback-byfid");
                if (jValues.get("status").toString().equals("success")) {
                    // Runs before the reply is parsed, so the count and notification are cleared
                    // even if a later step throws and the error toast is shown.
                    Utils.clearCountAndNotification(AlertRespondActivity.this);
                    // Read as a string and passed to updateUI, which shows it on the alert button.
                    String critical_feed_count = jValues.getString("critical_feed_count");
                    JSONObject jFeedbacks = (JSONObject) jValues.get("feedbacks");
                    JSONObject jFeedback = (JSONObject) jFeedbacks.get("feedback_value");
                    JSONArray jComments = (JSONArray) jFeedbacks.get("comments");
                    ArrayList<Comment> comment = new ArrayList<Comment>();
                    for (int j = 0; j < jComments.length(); j++) {
                        // Each comment entry wraps its fields in an object under the key "0"; the
                        // fields are read from there.
                        JSONObject jZero = (JSONObject) ((JSONObject) jComments.get(j)).get("0");
                        comment.add(new Comment(jZero.getString("cid"), jZero.getString("timestamp"), jZero.getString("name"), jZero.getString("comment")));
                    }
                    // The parsed feedback replaces the field, so later archives use the fetched
                    // ids.
                    feedback = new Feedback(jFeedback.getString("feedback_nid"), null, jFeedback.getString("field_dt_sme_fb_bl_value"), jValues.getString("branch_nid"), jValues.getString("branch_name"), jFeedback.getString("feedback_value"), null, null, jFeedback.getString("feedback_datetime"), comment);
                    // Taken from the server's reply, so later archives and replies use the fetched
                    // branch.
                    branchId = feedback.getBranchId();
                    // The fetched count is used in place of the stored one for the alert button.
                    updateUI(feedback.getBranchName(), feedback.getComment(), critical_feed_count);
                } else
                    Toast.makeText(AlertRespondActivity.this, jValues.get("error").toString(), Toast.LENGTH_SHORT).show();

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(AlertRespondActivity.this, "Please check your network connection or contact Administrator.", Toast.LENGTH_LONG).show();
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

        }
    }

    @Override
    public void doPositiveClick(String action) {
        if (action.equals("feedback")) {
            DeleteFeedbackApi dfa = new DeleteFeedbackApi();
            dfa.execute(feedback.getId());
        } else if (action.equals("comment")) {
            DeleteCommentApi dca = new DeleteCommentApi();
            // The feedback id goes first and the long-pressed comment id second, matching args[0]
            // and args[1] in DeleteCommentApi.
            dca.execute(feedback.getId(), commentId);
        }
    }

    @Override
    public void doNegativeClick(String action) {

    }

}
