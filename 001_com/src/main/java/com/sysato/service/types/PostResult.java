/*
 * A Parcelable that carries a single success flag. It defaults to false until a caller sets it.
 * writeToParcel and the Parcel constructor both handle exactly one boolean through ParcelUtils, so
 * their formats must stay in step. CREATOR rebuilds instances through that constructor.
 */
package com.sysato.service.types;

import android.os.Parcel;
import android.os.Parcelable;

public class PostResult
    implements Parcelable, TypedData
{

    public static final android.os.Parcelable.Creator CREATOR = new android.os.Parcelable.Creator<PostResult>() {
        public PostResult createFromParcel(Parcel in) {
            return new PostResult(in);
        }

        public PostResult[] newArray(int size) {
            return new PostResult[size];
        }
    };
    public boolean success;

    public PostResult()
    {
        success = false;
    }

    PostResult(Parcel parcel)
    {
        success = ParcelUtils.readBoolean(parcel);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        ParcelUtils.writeBoolean(parcel, success);
    }

}
