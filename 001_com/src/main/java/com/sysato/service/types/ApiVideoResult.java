/*
 * Response with an item count and a BasicItem array, parcelled like the other results and also
 * marked Serializable.
 */
package com.sysato.service.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ApiVideoResult extends JsonType implements Serializable {

	public int count = 0;
	
	public BasicItem[] items = null;

	public ApiVideoResult() {
		super();
	}

	/**
	 * Reads count and then items, mirroring writeToParcel; swapping either side would shift every
	 * following value.
	 */
	private ApiVideoResult(Parcel in) {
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
		// A null items array is written as length -1, so the reader gets null back rather than an
		// empty array.
		ParcelUtils.writeParcelableArray(dest, items, flags);
	}

	public static final Parcelable.Creator<ApiVideoResult> CREATOR
	= new Parcelable.Creator<ApiVideoResult>() {

		@Override
		public ApiVideoResult createFromParcel(Parcel in) {
			return new ApiVideoResult(in);
		}

		@Override
		public ApiVideoResult[] newArray(int size) {
			return new ApiVideoResult[size];
		}
	};
}
