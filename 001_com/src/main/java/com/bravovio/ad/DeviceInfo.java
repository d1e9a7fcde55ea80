/*
 * Builds the JSON device description sent in ad event bodies and caches it both as an object and
 * as a string. toJsonString returns the cached string once one exists. buildDeviceJson compares
 * the ad id, access token, referrer and tracking-limit flag with ClientInfo, clears both caches
 * when any of them differs, and otherwise reuses the cached object. All state is held in static
 * fields shared by every caller.
 */
package com.bravovio.ad;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.bravovio.ClientInfo;

public class DeviceInfo {

    private static String cachedAid;
    private static String accessToken;
    private static String referrer;
    private static boolean limitAdTracking;
    private static JSONObject cachedObject;
    private static String cachedJson;

    public static String toJsonString(Context context) {
        // Once cachedJson is set, later calls return it without checking ClientInfo again. Only a
        // direct buildDeviceJson call that sees a change clears it.
        if(cachedJson != null) {
            return cachedJson;
        }

        if(cachedObject == null) {
            cachedObject = buildDeviceJson(context);
        }
        cachedJson = cachedObject.toString();
        return cachedJson;
    }

    private static void putIfNotEmpty(JSONObject jsonObject, String key, String value) {
        // Null and empty values leave the key out, so the key is absent rather than holding an
        // empty string.
        if(TextUtils.isEmpty(value)) {
            return;
        }
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
        }
    }

    private static void putBoolean(JSONObject jsonObject, String key, boolean value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
        }
    }

    private static boolean equalsNullable(String l, String r) {
        // True when both are null or both are equal; a null left side with a non-null right side
        // gives false.
        return (l == null && r == null) || (l != null && l.equals(r));
    }

    public static JSONObject buildDeviceJson(Context context) {
        // check each parameters for update
        if(!equalsNullable(cachedAid, ClientInfo.adId)) {
            cachedAid = ClientInfo.adId;
            cachedJson = null;
            cachedObject = null;
        }

        if(!equalsNullable(accessToken, ClientInfo.accessToken)) {
            accessToken = ClientInfo.accessToken;
            cachedJson = null;
            cachedObject = null;
        }

        if(!equalsNullable(referrer, ClientInfo.referrer)) {
            referrer = ClientInfo.referrer;
            cachedJson = null;
            cachedObject = null;
        }

        if(limitAdTracking != ClientInfo.adTrackingLimited) {
            limitAdTracking = ClientInfo.adTrackingLimited;
            cachedJson = null;
            cachedObject = null;
        }

        // Reached with an object only when none of the four tracked values changed since the last
        // build.
        if(cachedObject != null) {
            return cachedObject;
        }

        JSONObject device = new JSONObject();

        putIfNotEmpty(device, "udid", ClientInfo.udid);
        putIfNotEmpty(device, "aid", cachedAid);
        // Reads ClientInfo directly; after the check above, this equals limitAdTracking.
        putBoolean(device, "is_limit_ad_tracking", ClientInfo.adTrackingLimited);
        putIfNotEmpty(device, "android_id", ClientInfo.androidId);
        putIfNotEmpty(device, "channel", ClientInfo.channel);
        putIfNotEmpty(device, "model", Build.MODEL);
        putIfNotEmpty(device, "brand", Build.BRAND);
        putIfNotEmpty(device, "cpu", Build.CPU_ABI);
        putIfNotEmpty(device, "os_version", Build.VERSION.RELEASE);
        putIfNotEmpty(device, "package_name", ClientInfo.packageName);
        putIfNotEmpty(device, "app_version", ClientInfo.appVersion);
        putIfNotEmpty(device, "carrier", ClientInfo.simCarrier);
        putIfNotEmpty(device, "resolution", ClientInfo.resolution);
        // This value is never empty because the separator is always present, so locale is always
        // written; country "US" with language "en" gives "US_en".
        putIfNotEmpty(device, "locale", Locale.getDefault().getCountry() + "_" + Locale.getDefault().getLanguage());

        putIfNotEmpty(device, "network", com.bravovio.util.DeviceInfo.getNetworkType2(context));
        putIfNotEmpty(device, "access_token", accessToken);

        putIfNotEmpty(device, "mac", com.bravovio.util.DeviceInfo.getMacAddress2(context));
        putIfNotEmpty(device, "imei", com.bravovio.util.DeviceInfo.getDeviceId(context));

        putIfNotEmpty(device, "referrer", referrer);

        // Cached before returning, so the next toJsonString call turns this same object into the
        // string.
        cachedObject = device;

        return cachedObject;
    }

}
