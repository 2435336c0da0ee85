/*
 * A branch row that implements Parcelable so that a whole tree of branches can travel in intent
 * extras. writeToParcel and the Parcel constructor handle the same five fields in the same order.
 * Sub-branches are written and read recursively through CREATOR.
 */
package utilities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A branch on the home list: a "single" branch, or a "group" that holds its sub-branches.
 */
public class Branch implements Parcelable {
	private String id;
	private String type;
	private String name;
	/**
	 * The feedback count is kept as the text the server sent, not as a number.
	 */
	private String totalFeedbacks;
	private ArrayList<Branch> subBranches;

	public Branch(String vid, String vtype, String vname, String vtotalFeedbacks, ArrayList<Branch> vsubBranches) {
		this.id = vid;
		this.type = vtype;
		this.name = vname;
		this.totalFeedbacks = vtotalFeedbacks;
		this.subBranches = vsubBranches;
	}

	private Branch(Parcel in) {
		id = in.readString();
		type = in.readString();
		name = in.readString();
		totalFeedbacks = in.readString();
		// The reads must stay in the same order as the writes in writeToParcel. A null list
		// written by writeTypedList is read back as null.
		subBranches = in.createTypedArrayList(CREATOR);
	}

	public String getBranchId() {
		return id;
	}

	public String getBranchType() {
		return type;
	}

	public String getBranchName() {
		return name;
	}

	public String getTotalFeedbacks() {
		return totalFeedbacks;
	}

	public ArrayList<Branch> getSubBranches() {
		return subBranches;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(id);
		parcel.writeString(type);
		parcel.writeString(name);
		parcel.writeString(totalFeedbacks);
		parcel.writeTypedList(subBranches);
	}

	public static final Parcelable.Creator<Branch> CREATOR = new Parcelable.Creator<Branch>() {
		@Override
		public Branch createFromParcel(Parcel in) {
			return new Branch(in);
		}

		@Override
		public Branch[] newArray(int size) {
			return new Branch[size];
		}
	};
}
