/*
 * Wraps one live channel's program so it can travel in a Parcel. The outer type writes its
 * JsonType fields, then a presence flag, then the Program, which in turn writes its ProgramItem
 * array. Reading runs the same chain in the same order through each CREATOR, so the three
 * writeToParcel methods and their private constructors must change together.
 */
package com.sysato.service.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable program of one live channel: its type ("1" plays the urls, "2" plays the listed
 * videos from their start times). Every Parcel constructor reads fields in the order
 * writeToParcel writes them, starting with the JsonType part.
 */
public class LiveProgramType extends JsonType {

    public Program program;

    public LiveProgramType() {
    }

    private LiveProgramType(Parcel in) {
        super(in);
        // Only 1 means a Program follows; the writer puts -1 when program is null, so null
        // survives the round trip.
        if (in.readInt() == 1) {
            program = Program.CREATOR.createFromParcel(in);
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // The flag must come before the Program's fields, because the reader checks it before
        // deciding whether to read them.
        parcel.writeInt(program == null ? -1 : 1);
        if (program != null) {
            program.writeToParcel(parcel, flags);
        }
    }

    /**
     * Used by the Parcel machinery, and by callers, to rebuild the outer type.
     */
    public static final Parcelable.Creator<LiveProgramType> CREATOR = new Parcelable.Creator<LiveProgramType>() {
        @Override
        public LiveProgramType createFromParcel(Parcel source) {
            return new LiveProgramType(source);
        }

        @Override
        public LiveProgramType[] newArray(int size) {
            return new LiveProgramType[size];
        }
    };

    public static class Program implements Parcelable {

        public String channelId;
        public String type;
        public String[] urls;
        public ProgramItem[] items;

        public Program() {
        }

        private Program(Parcel in) {
            channelId = in.readString();
            type = in.readString();
            // createStringArray pairs with writeStringArray and gives null back when null was
            // written.
            urls = in.createStringArray();
            // Items are rebuilt with the ProgramItem CREATOR, matching writeParcelableArray on the
            // write side.
            items = ParcelUtils.readParcelableArray(in, ProgramItem.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(channelId);
            parcel.writeString(type);
            parcel.writeStringArray(urls);
            // Items go last; a field added to Program must be inserted at the same point in the
            // constructor.
            ParcelUtils.writeParcelableArray(parcel, items, flags);
        }

        public static final Parcelable.Creator<Program> CREATOR = new Parcelable.Creator<Program>() {
            @Override
            public Program createFromParcel(Parcel source) {
                return new Program(source);
            }

            @Override
            public Program[] newArray(int size) {
                return new Program[size];
            }
        };
    }

    public static class ProgramItem implements Parcelable {

        public String videoId;
        public String episodeId;
        public String startTime;

        public ProgramItem() {
        }

        /**
         * Three strings in write order; startTime is kept as a string and nothing here parses it.
         */
        private ProgramItem(Parcel in) {
            videoId = in.readString();
            episodeId = in.readString();
            startTime = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(videoId);
            parcel.writeString(episodeId);
            parcel.writeString(startTime);
        }

        public static final Parcelable.Creator<ProgramItem> CREATOR = new Parcelable.Creator<ProgramItem>() {
            @Override
            public ProgramItem createFromParcel(Parcel source) {
                return new ProgramItem(source);
            }

            @Override
            public ProgramItem[] newArray(int size) {
                return new ProgramItem[size];
            }
        };
    }
}
