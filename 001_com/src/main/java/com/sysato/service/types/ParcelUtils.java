/*
 * Static helpers for Parcel encoding of booleans, optional objects and arrays, each object or
 * array led by an int that is negative for null.
 */
package com.sysato.service.types;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelUtils {

	public static boolean readBoolean(Parcel parcel) {
		// Only the byte 1 reads as true; any other byte reads as false.
		return parcel.readByte() == 1;
	}

	public static void writeBoolean(Parcel parcel, boolean value) {
		parcel.writeByte((byte) (value ? 1 : 0));
	}

	public static final <T extends Parcelable>
	void writeParcelableArray(Parcel dest, T[] item, int parcelableFlags) {
		// The -1 marker lets readParcelableArray return null instead of an empty array. Elements
		// are written without a type tag, so they must be non-null and read back with the matching
		// creator.
		if (item == null) {
			dest.writeInt(-1);
			return;
		}
		final int size = item.length;
		dest.writeInt(size);
		for (int i = 0; i < size; ++i) {
			item[i].writeToParcel(dest, parcelableFlags);
		}
	}

	public static final <T extends Parcelable>
	void writeParcelable(Parcel dest, T item, int flags) {

		if (item == null) {
			dest.writeInt(-1);
		} else {
			dest.writeInt(1);
			item.writeToParcel(dest, flags);
		}
	}

	public static final <T extends Parcelable>
	T readParcelable(Parcel in, Parcelable.Creator<T> creator) {

		final int type = in.readInt();
		if (type < 0) {
			return null;
		} else {
			return creator.createFromParcel(in);
		}
	}

	public static final <T extends Parcelable>
	T[] readParcelableArray(Parcel in, Parcelable.Creator<T> creator) {

		final int count = in.readInt();
		if (count < 0) {
			return null;
		}
		T[] result = creator.newArray(count);
		for (int i = 0; i < count; ++i) {
			result[i] = creator.createFromParcel(in);
		}
		return result;
	}
};
