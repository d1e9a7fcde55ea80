/*
 * A Parcelable search result that holds a total count and an array of BasicItem videos. videos
 * stays null until it is assigned. writeToParcel writes the int total and then the item array, and
 * the Parcel constructor must read them back in that same order. CREATOR rebuilds instances
 * through that constructor.
 */
package com.sysato.service.types;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoSearchResult
    implements Parcelable, TypedData
{
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator<VideoSearchResult>() {
		public VideoSearchResult createFromParcel(Parcel in) {
			return new VideoSearchResult(in);
		}

		public VideoSearchResult[] newArray(int size) {
			return new VideoSearchResult[size];
		}
	};
	/**
	 * Stored apart from videos, so it need not equal the array length.
	 */
	public int total;
	public BasicItem videos[];

	public VideoSearchResult()
	{
		total = 0;
		videos = null;
	}

	VideoSearchResult(Parcel parcel)
	{
		total = parcel.readInt();
		videos = ParcelUtils.readParcelableArray(parcel, BasicItem.CREATOR);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeInt(total);
		ParcelUtils.writeParcelableArray(parcel, videos, flags);
	}
}
