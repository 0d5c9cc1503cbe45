/*
 * Carries a review between screens through a Parcel. writeToParcel writes the nine strings and
 * then the thumbnail list. The private Parcel constructor reads them back in the same order.
 * CREATOR is the entry point Android uses to rebuild instances from that Parcel.
 */
package com.telravo.halp.modal;

import java.util.ArrayList;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A review handed to and back from the write-review screen as the Intent extra "review".
 */
public class ReviewParcel implements Parcelable {

	public String review_id;
	public String establishment_id;
	public String banner_url;
	public String establishment_name;
	public String establishment_address;
	public String posted_on;
	public String review;
	public String remaining_count;
	public String comments;
	public ArrayList<String> user_thumb_url;

	public ReviewParcel() {
	}

	/**
	 * The thumbnail list is stored as the given reference, so later changes made by the caller to
	 * that list show through this object.
	 */
	public ReviewParcel(String review_id, String establishment_id, String banner_url,
			String establishment_name, String establishment_address, String posted_on,
			String review, String remaining_count, String comments,
			ArrayList<String> user_thumb_url) {
		this.review_id = review_id;
		this.establishment_id = establishment_id;
		this.banner_url = banner_url;
		this.establishment_name = establishment_name;
		this.establishment_address = establishment_address;
		this.posted_on = posted_on;
		this.review = review;
		this.remaining_count = remaining_count;
		this.comments = comments;
		this.user_thumb_url = user_thumb_url;
	}

	/**
	 * The reads must follow writeToParcel's order exactly; if one is moved, every later value
	 * lands in the wrong field.
	 */
	private ReviewParcel(Parcel in) {
		review_id = in.readString();
		establishment_id = in.readString();
		banner_url = in.readString();
		establishment_name = in.readString();
		establishment_address = in.readString();
		posted_on = in.readString();
		review = in.readString();
		remaining_count = in.readString();
		comments = in.readString();
		user_thumb_url = in.createStringArrayList();
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(review_id);
		dest.writeString(establishment_id);
		dest.writeString(banner_url);
		dest.writeString(establishment_name);
		dest.writeString(establishment_address);
		dest.writeString(posted_on);
		dest.writeString(review);
		dest.writeString(remaining_count);
		dest.writeString(comments);
		// A null list is written as length -1 and read back as null.
		dest.writeStringList(user_thumb_url);
	}

	/**
	 * Parcelable requires this public static field named CREATOR; newArray only allocates an array
	 * of nulls.
	 */
	public static final Parcelable.Creator<ReviewParcel> CREATOR = new Parcelable.Creator<ReviewParcel>() {

		@Override
		public ReviewParcel createFromParcel(Parcel in) {
			return new ReviewParcel(in);
		}

		@Override
		public ReviewParcel[] newArray(int size) {
			return new ReviewParcel[size];
		}
	};
}
