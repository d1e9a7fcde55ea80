package com.sysato.tv.util;

import android.content.Context;

/**
 * The device facts the screens show; the work is done by com.bravovio.util.DeviceInfo.
 */
public class DeviceInfo {

    public static String getIpAddress(Context context) {
        return com.bravovio.util.DeviceInfo.getIpAddress(context);
    }

    public static String getAppVersion(Context context) {
        return com.bravovio.util.DeviceInfo.getVersionName(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return com.bravovio.util.DeviceInfo.isNetworkAvailable(context);
    }
}
