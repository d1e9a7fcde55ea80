/*
 * Writes a message, with an optional throwable, at error level between two divider lines.
 */
package com.sysato.tv.util;

import android.util.Log;

public class LogUtil {
    /**
     * Defaults to false, and while it is false both methods return without logging anything.
     */
    private static boolean enabled;

    public static void logMessage(String tag, String msg) {
        if (enabled) {
            Log.e(tag, "+--------------------");
            Log.e(tag, "|LogUtil msg || " + msg);
            Log.e(tag, "+--------------------");
        }
    }

    public static void logError(String tag, String msg, Throwable throwable) {
        if (enabled) {
            Log.e(tag, "+--------------------");
            Log.e(tag, "| LogUtil msg || " + msg, throwable);
            Log.e(tag, "+---------------------");
        }
    }
}
