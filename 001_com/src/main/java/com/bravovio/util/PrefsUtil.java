/*
 * Reads and writes typed values in shared preferences through three families of overloads, picked
 * by the first argument. A Context uses that context's default file. No context uses the default
 * file of the context kept by init. A String names a private file, opened through that same kept
 * context.
 */
package com.bravovio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Values live in the app's default preferences file. The calls without a Context use the one
 * given to init (SdkApplication calls it at start); the ones with a file name use that file.
 */
public class PrefsUtil {

    /**
     * Null until init runs; every call without a Context and every call with a file name depends
     * on it.
     */
    private static Context sContext;

    public static void init(Context context) {
        if (context != null) {
            // Keeps the application context when there is one, so the static field holds no
            // activity; a null argument leaves the old value in place.
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static SharedPreferences prefs() {
        return prefs(sContext);
    }

    private static SharedPreferences prefs(String file) {
        return sContext.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static String get(Context context, String key, String def) {
        return getString(context, key, def);
    }

    public static void put(String key, String value) {
        putString(key, value);
    }

    public static void put(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    /**
     * Overloads are picked at compile time by the static type of the first argument: a String
     * reads a named file and a Context reads the default file. A literal null as the first
     * argument matches both, so it does not compile.
     */
    public static String getString(String file, String key, String def) {
        return prefs(file).getString(key, def);
    }

    public static void putString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after the call already sees the new value.
        prefs().edit().putString(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void putString(String file, String key, String value) {
        prefs(file).edit().putString(key, value).apply();
    }

    /**
     * The default comes back only when the key is absent. If the key was stored with another type,
     * SharedPreferences throws ClassCastException, so each key must keep one type.
     */
    public static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static int getInt(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    public static int getInt(String file, String key, int def) {
        return prefs(file).getInt(key, def);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void putInt(String file, String key, int value) {
        prefs(file).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static long getLong(Context context, String key, long def) {
        return prefs(context).getLong(key, def);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static float getFloat(Context context, String key, float def) {
        return prefs(context).getFloat(key, def);
    }

    public static void putFloat(Context context, String key, float value) {
        prefs(context).edit().putFloat(key, value).apply();
    }
}
