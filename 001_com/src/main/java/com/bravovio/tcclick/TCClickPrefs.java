/*
 * Keeps tracker state in the private "tcclick.preferences" file, which each accessor opens by
 * name. The stored values are the last successful upload time in milliseconds, the device id and a
 * referrer, defaulting to -1, an empty string and an empty string.
 */
package com.bravovio.tcclick;

import android.content.Context;
import android.content.SharedPreferences;

public class TCClickPrefs {

    /**
     * Returns -1 until setLastUploadTime has run; uploadEvents treats any value that is not
     * positive as never uploaded.
     */
    static long getLastUploadTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("tcclick.preferences", Context.MODE_PRIVATE);
        return prefs.getLong("last_upload_time", -1L);
    }

    static void setLastUploadTime(Context context, long time) {
        SharedPreferences prefs = context.getSharedPreferences("tcclick.preferences", Context.MODE_PRIVATE);
        prefs.edit().putLong("last_upload_time", time).apply();
    }

    static void setUdid(Context context, String udid) {
        SharedPreferences prefs = context.getSharedPreferences("tcclick.preferences", Context.MODE_PRIVATE);
        prefs.edit().putString("UDID", udid).apply();
    }

    static String getUdid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("tcclick.preferences", Context.MODE_PRIVATE);
        return prefs.getString("UDID", "");
    }

    /**
     * Only read here; nothing in this class writes pref_referrer.
     */
    static String getReferrer(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("tcclick.preferences", Context.MODE_PRIVATE);
        return prefs.getString("pref_referrer", "");
    }
}
