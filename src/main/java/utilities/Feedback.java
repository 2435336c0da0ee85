/*
 * Holds one feedback item with its comments and lets it be passed between Android components as a
 * Parcelable. writeToParcel and the private Parcel constructor must handle the fields in the same
 * order (id, user id, smiley, branch id, branch name, description, time, comment list, replied
 * flag, email flag) because a Parcel is read back by position; adding a field means changing both.
 * CREATOR is what Android uses to rebuild instances through that constructor.
 */
package utilities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Feedback implements Parcelable {
	private ArrayList<Comment> comments;
	private String id;
	private String user_id;
	private String smiley;
	private String branchId;
	private String branchName;
	private String description;
	private String time;
	/**
	 * These defaults apply only to the no-argument constructor; the other constructors overwrite
	 * them, and the adapters test these exact strings, an empty is_email hiding the email icon.
	 */
	private String is_replied = "0";
	private String is_email = "";
	
	
	public Feedback(){
		
	}
	
	private Feedback(Parcel in) {
		// readTypedList fills an existing list, so the list is created here before reading.
		comments = new ArrayList<Comment>();
		id = in.readString();
		user_id = in.readString();
		smiley = in.readString();
		branchId = in.readString();
		branchName = in.readString();
		description = in.readString();
		time = in.readString();
		in.readTypedList(comments, Comment.CREATOR);
		is_replied = in.readString();
		is_email = in.readString();
	}

	/**
	 * Arguments come in a different order from the fields: the replied and email flags precede the
	 * time, and the comment list comes last.
	 */
	public Feedback(String vid, String vuserId, String vsmiley, String vbranchId, String vbranchName,
			String vdescription, String visReplied, String visEmail, String vtime, ArrayList<Comment> vcomments ) {
		this.id = vid;
		this.user_id = vuserId;
		this.smiley = vsmiley;
		this.branchId= vbranchId;
		this.branchName= vbranchName;
		this.description= vdescription;
		this.time= vtime;
		this.comments= vcomments;
		this.is_replied= visReplied;
		this.is_email=visEmail;
		
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String vid) {
		this.id=vid;
	}
	
	public String getUserId() {
		return user_id;
	}
	
	public void setUserId(String vuserId) {
		this.user_id=vuserId;
	}
	
	public String getSmiley() {
		return smiley;
	}

	public void setSmiley(String vsmiley) {
		this.smiley=vsmiley;
	}

	public String getBranchId() {
		return branchId;
	}
	
	public void setBranchId(String vbranchId) {
		this.branchId=vbranchId;
	}

	public String getBranchName() {
		return branchName;
	}
	
	public void setBranchName(String vbranchName) {
		this.branchName=vbranchName;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String vdescription) {
		this.description=vdescription;
	}

	public String getTime() {
		return time;
	}
	
	public void setTime(String vtime) {
		this.time=vtime;
	}

	
	public String getIsReplied() {
		return is_replied;
	}
	
	public void setIsReplied(String visReplied) {
		this.is_replied=visReplied;
	}
		
	public String getIsEmail() {
		return is_email;
	}
		
	public void setIsEmail(String visEmail) {
		this.is_email=visEmail;
	}
	
	
	/**
	 * Returns the stored list itself, so changes made by the caller affect this Feedback.
	 */
	public ArrayList<Comment> getComment() {
		return comments;
	}

	public void setComment(ArrayList<Comment> vcomments) {
		this.comments=vcomments;
	}

	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(id);
		parcel.writeString(user_id);
		parcel.writeString(smiley);
		parcel.writeString(branchId);
		parcel.writeString(branchName);
		parcel.writeString(description);
		parcel.writeString(time);
		// Each Comment is written by its own writeToParcel; the reader uses Comment.CREATOR in the
		// matching slot.
		parcel.writeTypedList(comments);
		parcel.writeString(is_replied);
		parcel.writeString(is_email);
	}
	
	public static final Parcelable.Creator<Feedback> CREATOR = new Parcelable.Creator<Feedback>()
    {

        @Override
        public Feedback createFromParcel(Parcel in)
        {
            return new Feedback(in);
        }

        @Override
        public Feedback[] newArray(int size)
        {
            return new Feedback[size];
        }
    };
   
}
