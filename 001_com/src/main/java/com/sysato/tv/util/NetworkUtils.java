package com.sysato.tv.util;

import android.content.Context;

import com.bravovio.util.DeviceInfo;

/**
 * The network checks of the screens; the work is done by com.bravovio.util.DeviceInfo.
 */
public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        return DeviceInfo.isNetworkAvailable(context);
    }

    public static boolean isConnected(Context context) {
        return DeviceInfo.isNetworkAvailable(context);
    }
}
