package com.sysato.tv.tvsdk.truecolor.api;

import android.content.Context;
import android.util.Log;

/**
 * SDK usage events. The stats server is outside this build, so events are only logged.
 */
public class TrackUploader {
    private static final String TAG = "TrackUploader";

    public static void trackEvent(Context context, String param, String event) {
        Log.i(TAG, "event " + event + (param == null ? "" : " " + param));
    }

    public static void trackPayment(Context context, String event) {
        Log.i(TAG, "payment " + event);
    }
}
