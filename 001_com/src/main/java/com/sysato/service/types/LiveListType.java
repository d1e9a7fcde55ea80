/*
 * Models a live-channel listing as nested Parcelable records. The list holds category items, and
 * each item holds a category name and an array of channel records, each with code, name, logo and
 * URL strings. At every level the Parcel constructor and writeToParcel hand the parcel to JsonType
 * first and then handle their own fields in the same fixed order. Arrays go through ParcelUtils,
 * which is given the nested type's CREATOR to rebuild the elements.
 */
package com.sysato.service.types;

import android.os.Parcel;
import android.os.Parcelable;

public class LiveListType extends JsonType {

    public LiveListItemType[] items;

    public LiveListType() {
    }

    /**
     * Reads in the same order that writeToParcel writes: superclass state first, then the item
     * array.
     */
    private LiveListType(Parcel in) {
        super(in);
        // Each element is rebuilt with LiveListItemType.CREATOR, so this read has to stay paired
        // with the writeParcelableArray call in writeToParcel.
        items = ParcelUtils.readParcelableArray(in, LiveListItemType.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        ParcelUtils.writeParcelableArray(parcel, items, flags);
    }

    /**
     * Android uses this creator to rebuild a LiveListType from a parcel and to allocate typed
     * arrays of it.
     */
    public static final Parcelable.Creator<LiveListType> CREATOR = new Parcelable.Creator<LiveListType>() {
        @Override
        public LiveListType createFromParcel(Parcel source) {
            return new LiveListType(source);
        }

        @Override
        public LiveListType[] newArray(int size) {
            return new LiveListType[size];
        }
    };

    public static class LiveListItemType extends JsonType {

        public String categoryName;
        public LiveChannelsType[] channels;

        public LiveListItemType() {

        }

        /**
         * The category name is read before the channel array, which matches the write order below.
         * Swapping either side would misread every later field.
         */
        private LiveListItemType(Parcel in) {
            super(in);

            categoryName = in.readString();
            channels = ParcelUtils.readParcelableArray(in, LiveChannelsType.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);

            parcel.writeString(categoryName);
            ParcelUtils.writeParcelableArray(parcel, channels, flags);
        }

        public static final Parcelable.Creator<LiveListItemType> CREATOR = new Parcelable.Creator<LiveListItemType>() {
            @Override
            public LiveListItemType createFromParcel(Parcel source) {
                return new LiveListItemType(source);
            }

            @Override
            public LiveListItemType[] newArray(int size) {
                return new LiveListItemType[size];
            }
        };
    }

    public static class LiveChannelsType extends JsonType {

        public String channelCode;
        public String channelName;
        public String channelLogo;
        public String channelUrl;

        public LiveChannelsType() {

        }

        /**
         * The four strings are read in the same order writeToParcel writes them: code, name, logo,
         * url. Adding a field means adding it at the same position on both sides.
         */
        private LiveChannelsType(Parcel in) {
            super(in);

            channelCode = in.readString();
            channelName = in.readString();
            channelLogo = in.readString();
            channelUrl = in.readString();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);

            parcel.writeString(channelCode);
            parcel.writeString(channelName);
            parcel.writeString(channelLogo);
            parcel.writeString(channelUrl);
        }

        public static final Parcelable.Creator<LiveChannelsType> CREATOR = new Parcelable.Creator<LiveChannelsType>() {
            @Override
            public LiveChannelsType createFromParcel(Parcel source) {
                return new LiveChannelsType(source);
            }

            @Override
            public LiveChannelsType[] newArray(int size) {
                return new LiveChannelsType[size];
            }
        };
    }

}
