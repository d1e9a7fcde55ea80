/*
 * Home recommendation result: the BasicItem array that HomeRecommendParser fills, carried across a
 * Parcel.
 */
package com.sysato.service.types;

import android.os.Parcel;
import android.os.Parcelable;

public class HomeRecommend extends JsonType {

	public BasicItem[] items = null;

	public HomeRecommend() {
		super();
	}

	/**
	 * Reads the array that writeToParcel wrote; a stored length of -1 brings back null, and 0
	 * brings back an empty array.
	 */
	private HomeRecommend(Parcel in) {
		items = ParcelUtils.readParcelableArray(in, BasicItem.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeParcelableArray(dest, items, flags);
	}

	public static final Parcelable.Creator<HomeRecommend> CREATOR
	= new Parcelable.Creator<HomeRecommend>() {

		@Override
		public HomeRecommend createFromParcel(Parcel in) {
			return new HomeRecommend(in);
		}

		@Override
		public HomeRecommend[] newArray(int size) {
			return new HomeRecommend[size];
		}
	};
}
