/*
 * Holds a favorite video so it can be passed between components as a Parcelable or a Serializable.
 * Equality and the hash use only videoId, so hash sets and list lookups treat two entries with the
 * same id as one, even when their title or episode differ. The parcel order is videoId, imageUrl,
 * title, episode, then updateMark as 1 or 0.
 */
package com.sysato.db.VideoDb;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One favorite_video row. Two entries for the same video are equal.
 */
public class FavoriteVideo implements Parcelable, Serializable {

	public int videoId;

	public String imageUrl;

	public String title;

	public int episode;

	public boolean updateMark;

	public FavoriteVideo() {
	}

	protected FavoriteVideo(Parcel in) {
		videoId = in.readInt();
		imageUrl = in.readString();
		title = in.readString();
		episode = in.readInt();
		// Any non-zero int reads back as true, which matches the 1 or 0 that writeToParcel writes.
		updateMark = in.readInt() != 0;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FavoriteVideo && ((FavoriteVideo) o).videoId == videoId;
	}

	@Override
	public int hashCode() {
		return videoId;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(videoId);
		dest.writeString(imageUrl);
		dest.writeString(title);
		dest.writeInt(episode);
		dest.writeInt(updateMark ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<FavoriteVideo> CREATOR = new Creator<FavoriteVideo>() {
		@Override
		public FavoriteVideo createFromParcel(Parcel in) {
			return new FavoriteVideo(in);
		}

		@Override
		public FavoriteVideo[] newArray(int size) {
			return new FavoriteVideo[size];
		}
	};
}
