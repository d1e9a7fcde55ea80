/*
 * Maps a paged short-video list reply and makes it Parcelable so it can travel in Android bundles
 * and intents. The outer object carries a status, a timestamp, a page size and an ArrayList of
 * items. Each item has an id, a title, an image URL, a play count and a creation time. Both levels
 * write their fields in a fixed order and read them back in that same order. Each level supplies
 * the CREATOR that Android needs to rebuild it.
 */
package com.sysato.tv.models.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotation.JsonModel;
import com.bravovio.web.annotation.PagedList;
import com.bravovio.web.annotation.PagedListData;

import java.util.ArrayList;

/**
 * 短视频列表
 */
@JSONType
@JsonModel
@PagedList
public class ApiShortVideosResultDataItem implements Parcelable {

    /**
     * Rebuilds the list through the Parcel constructor; newArray only allocates an empty array.
     */
    public static final Creator<ApiShortVideosResultDataItem> CREATOR = new Creator<ApiShortVideosResultDataItem>() {
        @Override
        public ApiShortVideosResultDataItem createFromParcel(Parcel in) {
            return new ApiShortVideosResultDataItem(in);
        }

        @Override
        public ApiShortVideosResultDataItem[] newArray(int size) {
            return new ApiShortVideosResultDataItem[size];
        }
    };

    @JSONField(name = "status")
    public String status;
    @JSONField(name = "timestamp")
    public long timestamp;
    @JSONField(name = "page_max_item")
    public int pageMaxItem;
    @JSONField(name = "data")
    @PagedListData
    public ArrayList<ShortVideoItemData> datas;

    /**
     * 精短视频
     */
    @JSONType
    public static class ShortVideoItemData implements Parcelable {

        public ShortVideoItemData() {
        }

        @JSONField(name = "id")
        public long id;

        @JSONField(name = "title")
        public String title;

        @JSONField(name = "image_url")
        public String imageUrl;

        @JSONField(name = "play_count")
        public int playCount;

        @JSONField(name = "created_at")
        public String createdAt;

        /**
         * The read order must match writeToParcel exactly: long id, int play count, then image
         * URL, title and creation time. Swapping two string reads would silently mix the values,
         * because the parcel holds no field names.
         */
        protected ShortVideoItemData(Parcel in) {
            id = in.readLong();
            playCount = in.readInt();
            imageUrl = in.readString();
            title = in.readString();

            createdAt = in.readString();

        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(id);
            dest.writeInt(playCount);
            dest.writeString(imageUrl);
            dest.writeString(title);
            dest.writeString(createdAt);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * readList finds this CREATOR through the item class loader to rebuild each element of the
         * outer list.
         */
        public static final Creator<ShortVideoItemData> CREATOR = new Creator<ShortVideoItemData>() {
            @Override
            public ShortVideoItemData createFromParcel(Parcel in) {
                return new ShortVideoItemData(in);
            }

            @Override
            public ShortVideoItemData[] newArray(int size) {
                return new ShortVideoItemData[size];
            }
        };
    }

    public ApiShortVideosResultDataItem() {
    }

    /**
     * Mirrors the writeToParcel order: status, timestamp, page size, then the item list. datas is
     * non-null after this, even when no items were written.
     */
    protected ApiShortVideosResultDataItem(Parcel in) {
        status = in.readString();
        timestamp = in.readLong();
        pageMaxItem = in.readInt();
        datas = new ArrayList<>();
        // The item class loader lets readList locate ShortVideoItemData.CREATOR for each element.
        in.readList(datas, ShortVideoItemData.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeLong(timestamp);
        dest.writeInt(pageMaxItem);
        // Writes each item as a Parcelable, relying on ShortVideoItemData.writeToParcel.
        dest.writeList(datas);
    }

}
