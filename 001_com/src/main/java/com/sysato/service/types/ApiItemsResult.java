/*
 * Response carrying an item count and a BasicItem array, flattened into a Parcel and rebuilt
 * through CREATOR.
 */
package com.sysato.service.types;

import android.os.Parcel;
import android.os.Parcelable;

public class ApiItemsResult extends JsonType {

	/**
	 * 项目个数。
	 */
	public int count = 0;

	/**
	 * 项目。
	 */
	public BasicItem[] items = null;

	public ApiItemsResult() {
		super();
	}

	/**
	 * Must read in the same order that writeToParcel writes: count first, then the array, where a
	 * -1 length marker restores null.
	 */
	private ApiItemsResult(Parcel in) {
		count = in.readInt();
		items = ParcelUtils.readParcelableArray(in, BasicItem.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(count);
		ParcelUtils.writeParcelableArray(dest, items, flags);
	}

	/**
	 * createFromParcel delegates to the private Parcel constructor.
	 */
	public static final Parcelable.Creator<ApiItemsResult> CREATOR
	= new Parcelable.Creator<ApiItemsResult>() {

		@Override
		public ApiItemsResult createFromParcel(Parcel in) {
			return new ApiItemsResult(in);
		}

		@Override
		public ApiItemsResult[] newArray(int size) {
			return new ApiItemsResult[size];
		}
	};
}
