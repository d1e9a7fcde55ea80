/*
 * Base for JSON responses, holding the status, message and timestamp envelope, Parcel support and
 * a success check.
 */
package com.sysato.service.types;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class JsonType implements Parcelable, TypedData {

	/** 执行结果状态。 */
	public String status = null;

	/** 执行结果消息。 */
	public String message = null;

	/** 时间戳。 */
	public long timestamp = 0;

	protected JsonType() {
		super();
	}

	protected JsonType(Parcel in) {
		super();
		status = in.readString();
		message = in.readString();
		timestamp = in.readLong();
	}

	/**
	 * 确认操作是否成功。
	 * 
	 * @return 如果为真，确实执行成功。
	 */
	public boolean isSuccess() {
		// Uses a case-sensitive exact match, so a null status or "SUCCESS" counts as failure.
		return "success".equals(status);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return String.format("s: %s, m: %s, t: %d", status, message, timestamp);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order of status, message and timestamp must match the Parcel constructor.
		dest.writeString(status);
		dest.writeString(message);
		dest.writeLong(timestamp);
	}
}
