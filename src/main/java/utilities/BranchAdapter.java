/*
 * Binds Branch entries to rows showing a name, a feedback total and a type icon, caching each
 * row's child views in a BranchHolder stored as the view's tag so recycled rows skip findViewById.
 * Rows are inflated from layoutResourceId, and the Context given must be an Activity for the
 * inflater cast.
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

public class BranchAdapter extends ArrayAdapter<Branch> {

	Context context;
	int layoutResourceId;
	List<Branch> locations = null;

	public BranchAdapter(Context context, int layoutResourceId, List<Branch> locations) {
		// getView below inflates layoutResourceId itself, so the layout handed to the superclass
		// is not the one list rows are built from.
		super(context, R.layout.row_branch, locations);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.locations = locations;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		BranchHolder branchHolder = null;

		Branch location = getItem(position);

		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			branchHolder = new BranchHolder();
			branchHolder.iconTypeHolder = (ImageView) row.findViewById(R.id.icon_type);
			branchHolder.branchHolder = (TextView) row.findViewById(R.id.branch_name);
			branchHolder.totalFeedbackHolder = (TextView) row.findViewById(R.id.feedback_count);
			
			row.setTag(branchHolder);
		} else {
			branchHolder = (BranchHolder) row.getTag();
		}

		branchHolder.branchHolder.setText(location.getBranchName());
		branchHolder.totalFeedbackHolder.setText(location.getTotalFeedbacks());
		
		// Only the exact type "single" gets the location icon; "group", as built for grouped
		// branches, and any other value get the group icon.
		if(location.getBranchType().equals("single")){
			branchHolder.iconTypeHolder.setImageResource(R.drawable.ic_location);
		}else{
			branchHolder.iconTypeHolder.setImageResource(R.drawable.ic_group);
		}
		

		return row;
	}

	static class BranchHolder {
		ImageView iconTypeHolder;
		TextView branchHolder;
		TextView totalFeedbackHolder;
	}

}
