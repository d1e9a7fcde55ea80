package com.sysato.db.VideoDb;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video download: a row of video_download plus the progress the engine keeps in memory.
 * Status: 0 paused, 1 running, 2 done, 3 failed, 4 invalid, 5 waiting.
 */
public class DownloadInfo implements Parcelable {

	public String videoType;

	public int videoId;

	public int episode;

	public String title;

	public String imageUrl;

	public String siteType;

	public String siteLogo;

	/** Not stored. */
	public String siteName;

	public boolean definition;

	/** Directory of the files, ends with "/". */
	public String savePath;

	public int status;

	public int segmentCount = -1;

	public int finishedIndex = -1;

	/** Length of the current segment. */
	public int totalSize = -1;

	/** Bytes of the current segment. */
	public int currentSize;

	/** Bytes of the finished segments. */
	public long finishSize;

	public long addTime;

	/** Not stored. */
	public int speed;

	public int downloadType = 1;

	public DownloadInfo() {
	}

	protected DownloadInfo(Parcel in) {
		videoType = in.readString();
		videoId = in.readInt();
		episode = in.readInt();
		title = in.readString();
		imageUrl = in.readString();
		siteType = in.readString();
		siteLogo = in.readString();
		siteName = in.readString();
		definition = in.readInt() != 0;
		savePath = in.readString();
		status = in.readInt();
		segmentCount = in.readInt();
		finishedIndex = in.readInt();
		totalSize = in.readInt();
		currentSize = in.readInt();
		finishSize = in.readLong();
		addTime = in.readLong();
		speed = in.readInt();
		downloadType = in.readInt();
	}

	/** Local files can be played as a list of segments. */
	public boolean supportsPlaylist() {
		return segmentCount > 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(videoType);
		dest.writeInt(videoId);
		dest.writeInt(episode);
		dest.writeString(title);
		dest.writeString(imageUrl);
		dest.writeString(siteType);
		dest.writeString(siteLogo);
		dest.writeString(siteName);
		dest.writeInt(definition ? 1 : 0);
		dest.writeString(savePath);
		dest.writeInt(status);
		dest.writeInt(segmentCount);
		dest.writeInt(finishedIndex);
		dest.writeInt(totalSize);
		dest.writeInt(currentSize);
		dest.writeLong(finishSize);
		dest.writeLong(addTime);
		dest.writeInt(speed);
		dest.writeInt(downloadType);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
		@Override
		public DownloadInfo createFromParcel(Parcel in) {
			return new DownloadInfo(in);
		}

		@Override
		public DownloadInfo[] newArray(int size) {
			return new DownloadInfo[size];
		}
	};
}
