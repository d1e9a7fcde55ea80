package com.bravovio.util;

import android.text.TextUtils;

/**
 * Digests for the request sign of the on-device API and for device ids sent to the servers.
 */
public class SecurityUtils {

    /**
     * MD5 hex of device id, url and the parameter string joined in that order (null parts count
     * as empty).
     */
    public static String computeSign(String deviceId, String url, String params) {
        StringBuilder sb = new StringBuilder();
        if (deviceId != null) {
            sb.append(deviceId);
        }
        if (url != null) {
            sb.append(url);
        }
        if (params != null) {
            sb.append(params);
        }
        return HashUtil.hash(sb.toString());
    }

    /**
     * MD5 hex of the value; an empty or null value stays as it is.
     */
    public static String encrypt(String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        return HashUtil.hash(value);
    }
}
