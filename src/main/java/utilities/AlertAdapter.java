/*
 * Binds each Feedback in a list to a row showing its converted time, description, an optional
 * "@"-prefixed branch name, a smiley icon and reply and email indicators. getView inflates the row
 * layout only for a new view and caches its child views in a PostHolder stored as the view's tag,
 * so recycled rows are rebound without findViewById. The Context given must be an Activity, since
 * inflation casts it to one.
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

public class AlertAdapter extends ArrayAdapter<Feedback>{

	Context context;
	 int layoutResourceId;
	 List<Feedback> data = null;

	public AlertAdapter(Context context, int layoutResourceId, List<Feedback> data) {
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
			holder.branchNameHolder = (TextView) row.findViewById(R.id.branch_name);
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
		
		// Here a reply is recognised only by the exact string "true"; any other value, including
		// the Feedback default "0", shows the unreplied icon. Both branches set visibility because
		// a recycled row keeps whatever the previous item left.
		if(post.getIsReplied().equals("true") ){
			holder.unrepliedHolder.setVisibility(View.GONE);
		}else{
			holder.unrepliedHolder.setVisibility(View.VISIBLE);
		}
		
		// Any non-empty is_email value shows the email icon; the empty default hides it.
		if (!post.getIsEmail().equals("")) {
			holder.emailHolder.setVisibility(View.VISIBLE);
		}else{
			holder.emailHolder.setVisibility(View.GONE);
		}
		
		// A null branch name hides the label; otherwise a name such as "Main St" is shown as
		// "@Main St".
		if(post.getBranchName() == null){
			holder.branchNameHolder.setVisibility(View.GONE);
		}
		else{
			holder.branchNameHolder.setVisibility(View.VISIBLE);
			holder.branchNameHolder.setText("@" + post.getBranchName());
		}
		
		// Four smiley strings are matched exactly and case-sensitively to bordered icons; any
		// other value falls back to the generic drawable.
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

	/**
	 * View cache kept in a row's tag; one instance per inflated row, reused each time the list
	 * recycles that row.
	 */
	static class PostHolder {
		TextView timeHolder;
		TextView branchNameHolder;
		TextView descriptionHolder;
		ImageView smileyHolder;
		ImageView unrepliedHolder;
		ImageView emailHolder;
	}

}
