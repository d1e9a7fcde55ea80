package com.bravovio.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Holds the app tag and the device's udid: a random id made once and kept in the preferences
 * under a key named after the tag.
 */
public class AppTagHolder {

    private static String sAppTag = "app";
    private static AppTagHolder sInstance;

    private final Context context;
    private String udid;

    private AppTagHolder(Context context) {
        this.context = context;
    }

    public static void setAppTag(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            sAppTag = tag;
        }
    }

    public static synchronized AppTagHolder getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppTagHolder(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    public synchronized String getUdid() {
        if (udid == null) {
            String key = sAppTag + "_udid";
            udid = PrefsUtil.getString(context, key, null);
            if (TextUtils.isEmpty(udid)) {
                udid = UUID.randomUUID().toString().replace("-", "");
                PrefsUtil.putString(context, key, udid);
            }
        }
        return udid;
    }
}
