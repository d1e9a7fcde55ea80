/*
 * Holds a list of filter entries, each an id and a name, and moves them through a Parcel.
 * FilterList writes its array through ParcelUtils, and each FilterItem writes its own id and then
 * its name. Unlike the JSON responses, it carries no status envelope.
 */
package com.sysato.service.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class FilterList implements Parcelable, TypedData {
	
	/** 过滤项目。 */
	public FilterItem[] items = null;
	
	public FilterList() {
		super();
	}
	
	/**
	 * Reads back exactly what writeToParcel wrote; a -1 length yields null items.
	 */
	private FilterList(Parcel in) {
		items = ParcelUtils.readParcelableArray(in, FilterItem.CREATOR);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeParcelableArray(dest, items, flags);
	}
	
	/**
	 * CREATOR lets a Parcel reader rebuild a FilterList through the private constructor.
	 */
	public static final Parcelable.Creator<FilterList> CREATOR
	= new Parcelable.Creator<FilterList>() {
		
		@Override
		public FilterList createFromParcel(Parcel in) {
			return new FilterList(in);
		}
		
		@Override
		public FilterList[] newArray(int size) {
			return new FilterList[size];
		}
	};
	
	public static class FilterItem implements Parcelable, Serializable {
		
		/** 过滤编号。 */
		public int id = -1;
		
		/** 过滤名称。 */
		public String name = "";
		
		public FilterItem() {
			super();
		}
		
		/**
		 * Field order must mirror writeToParcel: the int id first, then the name string.
		 */
		private FilterItem(Parcel in) {
			id = in.readInt();
			name = in.readString();
		}
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(id);
			dest.writeString(name);
		}
		
		public static final Parcelable.Creator<FilterItem> CREATOR
		= new Parcelable.Creator<FilterItem>() {
			
			@Override
			public FilterItem createFromParcel(Parcel in) {
				return new FilterItem(in);
			}
			
			@Override
			public FilterItem[] newArray(int size) {
				return new FilterItem[size];
			}
		};
	}
}
