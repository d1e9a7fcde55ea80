/*
 * Builds the device part of a tracker upload as JSON text, creating and storing the udid on first
 * use and taking the other values from the build constants and the util DeviceInfo helpers.
 */
package com.bravovio.tcclick;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The "device" object of an upload.
 */
class DeviceInfo {

    /**
     * Written as an empty string until setDeviceId is called; once set, every later upload uses
     * the same value.
     */
    private static String deviceId;

    static void setDeviceId(String id) {
        deviceId = id;
    }

    static String toJson(Context context) {
        String udid = TCClickPrefs.getUdid(context);
        // An absent or empty stored udid gets a new random UUID, which is saved so that later
        // uploads send the same one.
        if (TextUtils.isEmpty(udid)) {
            udid = UUID.randomUUID().toString();
            TCClickPrefs.setUdid(context, udid);
        }
        JSONObject json = new JSONObject();
        try {
            json.put("udid", udid);
            json.put("device_id", deviceId == null ? "" : deviceId);
            json.put("channel", TCClickPrefs.getReferrer(context));
            json.put("brand", Build.BRAND);
            json.put("model", Build.MODEL);
            json.put("os_version", com.bravovio.util.DeviceInfo.getOsVersion());
            json.put("resolution", com.bravovio.util.DeviceInfo.getScreenSize(context));
            json.put("app_version", com.bravovio.util.DeviceInfo.getVersionName(context));
            json.put("network", com.bravovio.util.DeviceInfo.getNetworkType2(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
