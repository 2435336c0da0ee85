/*
 * Binds each Feedback to a row with converted time, description, smiley icon and reply and email
 * indicators, without a branch label. It inflates the row layout only for a new view and keeps the
 * child views in a PostHolder stored as the row's tag, so recycled rows are rebound without
 * findViewById. The Context given must be an Activity for the inflater cast.
 */
package utilities;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlato.instant.R;

import java.util.List;

public class FeedbackAdapter extends ArrayAdapter<Feedback>{

	Context context;
	 int layoutResourceId;
	 List<Feedback> data = null;

	public FeedbackAdapter(Context context, int layoutResourceId, List<Feedback> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		PostHolder holder = null;

		Feedback post = getItem(position);

		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new PostHolder();
			holder.timeHolder = (TextView) row.findViewById(R.id.time);
			holder.descriptionHolder = (TextView) row.findViewById(R.id.description);
			holder.smileyHolder = (ImageView) row.findViewById(R.id.img_smiley);
			holder.unrepliedHolder = (ImageView) row.findViewById(R.id.img_unreplied);
			holder.emailHolder = (ImageView) row.findViewById(R.id.img_email);
			
			row.setTag(holder);
		} else {
			holder = (PostHolder) row.getTag();
		}
		
		holder.timeHolder.setText(Utils.dateConversion(post.getTime()));
		holder.descriptionHolder.setText(post.getDescription());
		String smileyType = post.getSmiley();
		
		// This adapter treats only "1" as replied, so the Feedback default "0" shows the unreplied
		// icon; visibility is set on both branches because a recycled row still carries the
		// previous item's state.
		if(post.getIsReplied().equals("1") ){
			holder.unrepliedHolder.setVisibility(View.GONE);
		}else{
			holder.unrepliedHolder.setVisibility(View.VISIBLE);
		}
		
		// A non-empty is_email shows the email icon; the empty default hides it.
		if (!post.getIsEmail().equals("")) {
			holder.emailHolder.setVisibility(View.VISIBLE);
		}else{
			holder.emailHolder.setVisibility(View.GONE);
		}
		
		// Smiley strings are matched exactly and case-sensitively, so "awesome" in lower case
		// falls through to the generic drawable.
		if(smileyType.equals("Awesome")){
			holder.smileyHolder.setImageResource(R.drawable.ic_awesome_smile_bordered);
		}else if(smileyType.equals("Good")){
			holder.smileyHolder.setImageResource(R.drawable.ic_good_smile_bordered);
		}
		else if(smileyType.equals("Okay")){
			holder.smileyHolder.setImageResource(R.drawable.ic_okay_smile_bordered);
		}
		else if(smileyType.equals("Yuck")){
			holder.smileyHolder.setImageResource(R.drawable.ic_awful_smile_bordered);
		}else{
			holder.smileyHolder.setImageResource(R.drawable.imgmobile);
		}


		return row;

	}

	static class PostHolder {
		TextView timeHolder;
		TextView descriptionHolder;
		ImageView smileyHolder;
		ImageView unrepliedHolder;
		ImageView emailHolder;
	}

}
