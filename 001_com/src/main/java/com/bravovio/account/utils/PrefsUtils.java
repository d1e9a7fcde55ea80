/*
 * Reads and writes single string values in a named SharedPreferences file, opened with
 * MODE_PRIVATE and MODE_MULTI_PROCESS on every call.
 */
package com.bravovio.account.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {

    public static void resetString(Context context,String prefsName,String key){
        // Stores an empty string instead of removing the key, so getString2 afterwards returns ""
        // rather than its defValue.
        putString(context, prefsName, key, "");
    }
    /**
     * 插入字符串数据
     */
    public static boolean putString(Context context,String prefsName,String key,String value){
        SharedPreferences preferences = context.getSharedPreferences(
                prefsName, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key,value);
        // commit writes synchronously and its success result is passed back to the caller.
        return editor.commit();
    }

    /**
     * 获取字符串数据，不设置默认值，传递null
     */
    public static String getString2(Context context, String prefsName, String key, String defValue){
        SharedPreferences preferences = context.getSharedPreferences(
                prefsName, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return preferences.getString(key,defValue);
    }
}
