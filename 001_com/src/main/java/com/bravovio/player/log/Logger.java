/*
 * Thin static wrappers over android.util.Log at info, warn and error levels, plus a formatted info
 * variant and a stack-trace dump.
 */
package com.bravovio.player.log;

import android.util.Log;

import java.util.Locale;

public class Logger {

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void infof(String tag, String format, Object... args) {
        // Locale.US keeps number formatting the same whatever the device locale is.
        Log.i(tag, String.format(Locale.US, format, args));
    }

    public static void logStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
