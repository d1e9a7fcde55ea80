package com.sysato.remote.sdk.log;

import android.util.Log;

/**
 * Debug log of the remote SDK.
 */
public class DebugLog {

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}
}
