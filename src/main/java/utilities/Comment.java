/*
 * A value object for one comment, parcelled as four strings that writeToParcel and the Parcel
 * constructor write and read in the same order.
 */
package utilities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One reply in a feedback thread: its id, time, the name of who wrote it and its text.
 */
public class Comment implements Parcelable {
	private String id;
	private String time;
	/**
	 * BranchActivity fills title from the server's "name" field and description from its "comment"
	 * field.
	 */
	private String title;
	private String description;

	public Comment(String vid, String vtime, String vtitle, String vdescription) {
		this.id = vid;
		this.time = vtime;
		this.title = vtitle;
		this.description = vdescription;
	}

	/**
	 * Reads in the same order that writeToParcel writes, so any change to one must be made to the
	 * other as well.
	 */
	private Comment(Parcel in) {
		id = in.readString();
		time = in.readString();
		title = in.readString();
		description = in.readString();
	}

	public String getId() {
		return id;
	}

	public String getTime() {
		return time;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(id);
		parcel.writeString(time);
		parcel.writeString(title);
		parcel.writeString(description);
	}

	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
		@Override
		public Comment createFromParcel(Parcel in) {
			return new Comment(in);
		}

		@Override
		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};
}
