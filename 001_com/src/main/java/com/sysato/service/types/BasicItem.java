/*
 * Carries one list entry through a Parcel: writeToParcel writes six fields, and the private
 * constructor, reached through CREATOR, reads them back in the same order.
 */
package com.sysato.service.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video of a list reply: id, title, image, link and the following flag.
 */
public class BasicItem implements Parcelable {

	public int id = 0;

	public int intro_id = -1;

	public String title = null;

	public String image = null;

	public String link = null;

	public boolean isFollowing = false;

	public BasicItem() {
		super();
	}

	/**
	 * The read order must match writeToParcel.
	 */
	private BasicItem(Parcel in) {
		id = in.readInt();
		intro_id = in.readInt();
		title = in.readString();
		image = in.readString();
		link = in.readString();
		// Read last because it is written last; a new field must be added at the same position in
		// both methods.
		isFollowing = ParcelUtils.readBoolean(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(intro_id);
		dest.writeString(title);
		dest.writeString(image);
		dest.writeString(link);
		ParcelUtils.writeBoolean(dest, isFollowing);
	}

	/**
	 * Android finds this public static CREATOR by name when unparcelling a BasicItem; newArray
	 * supplies typed arrays.
	 */
	public static final Parcelable.Creator<BasicItem> CREATOR
	= new Parcelable.Creator<BasicItem>() {

		@Override
		public BasicItem createFromParcel(Parcel in) {
			return new BasicItem(in);
		}

		@Override
		public BasicItem[] newArray(int size) {
			return new BasicItem[size];
		}
	};
}
