/*
 * Carries one APK download record between components as a Parcelable, with the same fields that
 * ApkDownloadDao stores. The parcel constructor reads the fields in exactly the order
 * writeToParcel writes them: seven strings, then the status int, then three longs. Adding or
 * reordering a field means changing both methods together; otherwise values land in the wrong
 * fields.
 */
package com.sysato.db.ApkDb;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One APK download. path is the file path without its extension; the file is path + "." +
 * extension. Status: 0 paused, 1 running, 2 done, 3 failed, 4 invalid.
 */
public class ApkDownloadInfo implements Parcelable {

    public String id;
    public String name;
    public String url;
    public String path;
    public String extension;
    public String iconUrl;
    public String packageName;
    public int status;
    public long totalSize;
    public long downloadedSize;
    public long createTime;

    public ApkDownloadInfo() {
    }

    protected ApkDownloadInfo(Parcel in) {
        id = in.readString();
        name = in.readString();
        url = in.readString();
        path = in.readString();
        extension = in.readString();
        iconUrl = in.readString();
        packageName = in.readString();
        status = in.readInt();
        totalSize = in.readLong();
        downloadedSize = in.readLong();
        createTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(path);
        dest.writeString(extension);
        dest.writeString(iconUrl);
        dest.writeString(packageName);
        dest.writeInt(status);
        dest.writeLong(totalSize);
        dest.writeLong(downloadedSize);
        dest.writeLong(createTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild single instances and arrays from a parcel.
     */
    public static final Creator<ApkDownloadInfo> CREATOR = new Creator<ApkDownloadInfo>() {
        @Override
        public ApkDownloadInfo createFromParcel(Parcel in) {
            return new ApkDownloadInfo(in);
        }

        @Override
        public ApkDownloadInfo[] newArray(int size) {
            return new ApkDownloadInfo[size];
        }
    };
}
