package com.sysato.tv.util;

import android.content.Context;

import com.bravovio.util.PrefsUtil;

/**
 * Program start times of the live screen ("yyyy-MM-dd HH:mm:ss", local time) and its
 * use-hint flag.
 */
public class TimeFormatter {

    private static final String KEY_LIVE_HINT = "live_hint_shown";

    /**
     * Milliseconds since the epoch, or 0 when the text is not a time.
     */
    public static long parseTime(String time) {
        return TimeUtil.parseTimeMillis(time, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Time elapsed from startTime to now, negative while startTime lies ahead.
     */
    public static long getElapsedMillis(String startTime, long now) {
        return now - parseTime(startTime);
    }

    public static boolean getLiveHintFlag(Context context) {
        return PrefsUtil.getBoolean(context, KEY_LIVE_HINT, false);
    }

    public static void setLiveHintFlag(Context context, boolean shown) {
        PrefsUtil.putBoolean(context, KEY_LIVE_HINT, shown);
    }
}
