/*
 * Immutable row value of five strings, set once by the constructor and exposed through getters;
 * the Parcel constructor and writeToParcel keep the same field order.
 */
package com.sysato.tv.models.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the short-video control view's right list. It travels between the view and the
 * player screen in a Bundle, so it is Parcelable.
 */
public class ListControlViewResult implements Parcelable {

    private String id;
    private String title;
    private String imageUrl;
    /**
     * updateTime and duration stay strings; nothing here parses them.
     */
    private String updateTime;
    private String duration;

    public ListControlViewResult(String id, String title, String imageUrl, String updateTime, String duration) {
        this.id = id;
        this.title = title;
        this.imageUrl = imageUrl;
        this.updateTime = updateTime;
        this.duration = duration;
    }

    protected ListControlViewResult(Parcel in) {
        // Java evaluates arguments left to right, so the five reads fill id, title, imageUrl,
        // updateTime and duration in that order, matching writeToParcel.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getDuration() {
        return duration;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null field survives the trip, since writeString and readString both carry null.
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(imageUrl);
        dest.writeString(updateTime);
        dest.writeString(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Found by name when a Bundle unparcels this class, so it must stay public, static and named
     * CREATOR.
     */
    public static final Creator<ListControlViewResult> CREATOR = new Creator<ListControlViewResult>() {
        @Override
        public ListControlViewResult createFromParcel(Parcel in) {
            return new ListControlViewResult(in);
        }

        @Override
        public ListControlViewResult[] newArray(int size) {
            return new ListControlViewResult[size];
        }
    };
}
