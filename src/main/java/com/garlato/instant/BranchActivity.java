/*
 * Shows one branch's feedback, starting from the rows in the intent, and fetches more pages from
 * the server with GetFeedbackList. The list listeners and the task share currentPage, totalPages
 * and loading. The last-row listener asks for currentPage + 1 only when no load is running and
 * pages remain. Each successful load stores the page it fetched and the server's new total. A
 * pull, or a delete or update result from BranchRespondActivity, reloads page 1, which replaces
 * the rows; later pages are appended.
 */
package com.garlato.instant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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

import utilities.Comment;
import utilities.Feedback;
import utilities.FeedbackAdapter;
import utilities.Utils;

/**
 * Lists one branch's feedback, page by page: pull-down reloads page 1, the last row coming into
 * view loads the next page while one is left, and a tap opens the thread.
 */
public class BranchActivity extends Activity
{
	PullToRefreshListView feedbackListview;
	FeedbackAdapter feedbackAdapter;
	String branchId;
	/**
	 * Starts at 1, taking the rows passed in as the first page.
	 */
	int currentPage = 1;
	/**
	 * Parsed from the intent's "total_pages" string, then replaced by the value that comes back
	 * with each successful load.
	 */
	int totalPages;
	/**
	 * True from onPreExecute to the end of onPostExecute, so the last-row listener cannot start a
	 * second load in the meantime.
	 */
	boolean loading = false;
	Feedback selectedFeedback;
	/**
	 * Both result codes lead to the same reload of page 1.
	 */
	final int DELETE_FEEDBACK = 101, UPDATE_FEEDBACK = 102;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_branch);

		Bundle extras = getIntent().getExtras();
		branchId = extras.getString("branch_id");
		totalPages = Integer.parseInt(extras.getString("total_pages"));

		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		((TextView) findViewById(R.id.title_text)).setText(extras.getString("branch_name"));

		ArrayList<Feedback> feedbacks = extras.getParcelableArrayList("feedback");
		feedbackListview = (PullToRefreshListView) findViewById(R.id.listView_post);
		feedbackAdapter = new FeedbackAdapter(this, R.layout.row_feedback_branch, feedbacks);
		feedbackListview.getRefreshableView().setAdapter(feedbackAdapter);

		feedbackListview.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				selectedFeedback = (Feedback) feedbackListview.getRefreshableView().getItemAtPosition(position);
				Intent intent = new Intent(BranchActivity.this, BranchRespondActivity.class);
				intent.putExtra("feedback", selectedFeedback);
				startActivityForResult(intent, 1);
			}
		});

		feedbackListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Page 1 clears the list and refills it. onRefreshComplete is posted right away,
				// so the header closes while the progress dialog covers the load.
				new GetFeedbackList().execute("1");
				feedbackListview.post(new Runnable() {
					@Override
					public void run() {
						feedbackListview.onRefreshComplete();
					}
				});
			}
		});

		feedbackListview.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Example: with currentPage 1 and totalPages 2, reaching the last row fetches "2".
				// Once that page succeeds, currentPage is 2 and further scrolls start nothing.
				if (!loading && currentPage < totalPages) {
					new GetFeedbackList().execute(String.valueOf(currentPage + 1));
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == DELETE_FEEDBACK || resultCode == UPDATE_FEEDBACK) {
			// The result intent is not read; the list is reloaded from page 1 whichever row
			// changed.
			new GetFeedbackList().execute("1");
		}
	}

	/**
	 * Loads one page of this branch's feedback; page 1 replaces the list, a later page is added
	 * to its end.
	 */
	private class GetFeedbackList extends AsyncTask<String, String, JSONObject>
	{
		private ProgressDialog dialog;
		/**
		 * Set in doInBackground from the argument and read in onPostExecute. AsyncTask hands the
		 * result to the UI thread only after doInBackground returns.
		 */
		private int page;

		@Override
		protected void onPreExecute()
		{
			loading = true;
			dialog = new ProgressDialog(BranchActivity.this);
			dialog.setCancelable(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("Loading...");
			dialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... values)
		{
			// Parsed outside the try block. The same string is also sent as the "page" form field.
			page = Integer.parseInt(values[0]);
			JSONObject jsonObject = null;
			try
			{
				HttpPost httppost = new HttpPost(Utils.getValue(BranchActivity.this, "server_url", "")+"services/msgrs-feedback/");
				httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");

				// The 4 is only an initial capacity; five pairs are added and the list grows to
				// fit them.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
				nameValuePairs.add(new BasicNameValuePair("branch_nid", branchId));
				nameValuePairs.add(new BasicNameValuePair("user_id", Utils.getValue(BranchActivity.this, "uid", "")));
				nameValuePairs.add(new BasicNameValuePair("dkey", getString(R.string.api_key)));
				nameValuePairs.add(new BasicNameValuePair("dversion", "v8"));
				nameValuePairs.add(new BasicNameValuePair("page", values[0]));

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
				// The branch feed answers under "msgrs-feedbackloc". branch_nid and branch_name
				// are read from this outer object and copied into every row.
				JSONObject jValues = (JSONObject)jsonObject.get("msgrs-feedbackloc");
				if (jValues.get("status").toString().equals("success"))
				{
					// Only page 1 clears the list, so reloading page 1 replaces every row while
					// later pages add to the end.
					if (page == 1)
					{
						feedbackAdapter.clear();
					}
					JSONArray jFeedbacks = (JSONArray)jValues.get("feedbacks");
					for(int i=0; i<jFeedbacks.length(); i++)
					{
						JSONObject jFeedback = (JSONObject)jFeedbacks.get(i);
						// The entry's own fields sit in a nested "feedback_value" object;
						// "is_replied" and "comments" sit beside it.
						JSONObject jFeedbackValue = (JSONObject)jFeedback.get("feedback_value");
						JSONArray jComments = (JSONArray)jFeedback.get("comments");
						ArrayList<Comment> comment = new ArrayList<Comment>();
						for(int j=0; j<jComments.length(); j++)
						{
							// Each comment is an object whose fields are stored under the key "0".
							JSONObject jZero = (JSONObject)((JSONObject)jComments.get(j)).get("0");
							comment.add(new Comment(jZero.getString("cid"), jZero.getString("timestamp"), jZero.getString("name"), jZero.getString("comment")));
						}
						feedbackAdapter.add(new Feedback(jFeedbackValue.getString("feedback_nid"), null,jFeedbackValue.getString("field_dt_sme_fb_bl_value"), jValues.getString("branch_nid"), jValues.getString("branch_name"), jFeedbackValue.getString("feedback_value"),jFeedback.getString("is_replied"), jFeedbackValue.getString("feedback_email"),jFeedbackValue.getString("feedback_date"), comment));
					}
					// Set only on success. After a failed page, currentPage is unchanged and the
					// next last-row event asks for the same page again.
					currentPage = page;
					// Each page brings back the current total, so a change in page count applies
					// to the next last-row check.
					totalPages = Integer.parseInt(jValues.getString("total_pages"));
				}
				else
				{
					Toast.makeText(BranchActivity.this, jValues.get("error").toString(), Toast.LENGTH_LONG).show();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Toast.makeText(BranchActivity.this, "Please check your network connection or contact Administrator.", Toast.LENGTH_LONG).show();
			}
			// Cleared after success and after failure alike, so the next last-row event can start
			// a load.
			loading = false;
			if (dialog.isShowing())
			{
				dialog.dismiss();
			}
		}
	}
}
