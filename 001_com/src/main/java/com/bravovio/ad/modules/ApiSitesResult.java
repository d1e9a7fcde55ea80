/*
 * Holds per-site ad settings: one int per ad format under intervals, and per-format vendor lists
 * of keyed, weighted entries under vendors. The fastjson annotations give the JSON key of each
 * field, while the string constructor and toJson convert the same shape by hand through org.json
 * with the same key names. The constructor reads intervals and then vendors, sending each vendor
 * array through parseItems. toJson does the reverse through the put helpers and putItems.
 * Malformed input is caught instead of thrown and leaves the matching fields null.
 */
package com.bravovio.ad.modules;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sites information
 */
@JSONType
public class ApiSitesResult {
    /**
     * When built from a string, stays null unless the source had an "intervals" object, and
     * vendors likewise needs a "vendors" object.
     */
    @JSONField(name = "intervals")
    public TCApiSitesResultIntervalConfig intervals;
    @JSONField(name = "vendors")
    public TCApiSitesResultVendorConfig vendors;

    @JSONType
    public static class TCApiSitesResultIntervalConfig {
        /**
         * The string constructor reads each value with optInt, so a missing or non-numeric key
         * becomes 0.
         */
        @JSONField(name = "banner")
        public int banner;
        @JSONField(name = "interstitial")
        public int interstitial;
        @JSONField(name = "splash")
        public int splash;
        @JSONField(name = "mini_interstitial")
        public int miniInterstitial;
        @JSONField(name = "transition")
        public int transition;
    }

    /**
     * Vendor Config
     */
    @JSONType
    public static class TCApiSitesResultVendorConfig {
        /**
         * Each array keeps the length and order of its JSON array; a null array means the key was
         * absent or not an array, and a null slot means that entry was not a JSON object.
         */
        @JSONField(name = "banner")
        public TCApiSitesResultVendorConfigItem[] banner;
        @JSONField(name = "interstitial")
        public TCApiSitesResultVendorConfigItem[] interstitial;
        @JSONField(name = "splash")
        public TCApiSitesResultVendorConfigItem[] splash;
        @JSONField(name = "mini_interstitial")
        public TCApiSitesResultVendorConfigItem[] miniInterstitial;
        /**
         * The JSON key "native" is a Java keyword, so the field has another name and both the
         * annotation and the hand-written code map it back to "native".
         */
        @JSONField(name = "native")
        public TCApiSitesResultVendorConfigItem[] nativeItems;
        @JSONField(name = "transition")
        public TCApiSitesResultVendorConfigItem[] transitionItems;
    }

    /**
     * Vendor Config item
     */
    @JSONType
    public static class TCApiSitesResultVendorConfigItem {
        /**
         * The opt getters turn a missing key into an empty string, 0 or false, so a parsed item
         * never holds null strings.
         */
        @JSONField(name = "key")
        public String key;
        @JSONField(name = "vendor")
        public String vendor;
        @JSONField(name = "weight")
        public int weight;
        @JSONField(name = "is_landscape_support")
        public boolean isLandscapeSupport;
        @JSONField(name = "is_portrait_support")
        public boolean isPortraitSupport;
        @JSONField(name = "timeout")
        public int timeout;
    }

    /**
     * Constructor
     */
    public ApiSitesResult() {
    }

    /**
     * Constructor
     */
    public ApiSitesResult(String sitesResultStr) {
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(sitesResultStr);
        } catch (JSONException e) {
            // ignore
        }
        // A string that is not a JSON object leaves jsonObject null, and this early return leaves
        // both intervals and vendors null.
        if (jsonObject == null) {
            return;
        }

        // optJSONObject returns null for a missing key and for a value that is not an object, so
        // either case skips the section.
        JSONObject intervalsJson = jsonObject.optJSONObject("intervals");
        if (intervalsJson != null) {
            intervals = new TCApiSitesResultIntervalConfig();
            intervals.banner = intervalsJson.optInt("banner");
            intervals.interstitial = intervalsJson.optInt("interstitial");
            intervals.splash = intervalsJson.optInt("splash");
            intervals.miniInterstitial = intervalsJson.optInt("mini_interstitial");
            intervals.transition = intervalsJson.optInt("transition");
        }

        JSONObject vendorsJson = jsonObject.optJSONObject("vendors");
        if (vendorsJson != null) {
            vendors = new TCApiSitesResultVendorConfig();
            vendors.banner = parseItems(vendorsJson, "banner");
            vendors.interstitial = parseItems(vendorsJson, "interstitial");
            vendors.splash = parseItems(vendorsJson, "splash");
            vendors.miniInterstitial = parseItems(vendorsJson, "mini_interstitial");
            vendors.nativeItems = parseItems(vendorsJson, "native");
            vendors.transitionItems = parseItems(vendorsJson, "transition");
        }
    }

    /**
     * Swallows the checked JSONException so toJson can stay a flat list of calls; the other put
     * helpers below do the same for their value types.
     */
    private static void putInt(JSONObject jsonObject, String key, int value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            // ignore
        }
    }

    private static void putString(JSONObject jsonObject, String key, String value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            // ignore
        }
    }

    private static void putObject(JSONObject jsonObject, String key, JSONObject value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            // ignore
        }
    }

    private static void putBoolean(JSONObject jsonObject, String key, boolean value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            // ignore
        }
    }

    private static void putItems(JSONObject jsonObject, String key, TCApiSitesResultVendorConfigItem[] items) {
        JSONArray jsonArray = new JSONArray();

        // items must not be null; toJson checks each array before calling.
        for (TCApiSitesResultVendorConfigItem item : items) {
            // A null slot is written as JSON null, so a round trip through parseItems keeps
            // positions: optJSONObject returns null for that entry and the slot stays null.
            if (item == null) {
                jsonArray.put(JSONObject.NULL);
                continue;
            }
            JSONObject itemJson = new JSONObject();
            putString(itemJson, "key", item.key);
            putString(itemJson, "vendor", item.vendor);
            putInt(itemJson, "weight", item.weight);
            putBoolean(itemJson, "is_landscape_support", item.isLandscapeSupport);
            putBoolean(itemJson, "is_portrait_support", item.isPortraitSupport);
            putInt(itemJson, "timeout", item.timeout);
            jsonArray.put(itemJson);
        }

        try {
            jsonObject.put(key, jsonArray);
        } catch (JSONException e) {
            // ignore
        }
    }

    /**
     * Returns null for an absent or non-array key, otherwise an array of the same length; e.g.
     * [{"vendor":"a","weight":3}, 5] gives two slots, the first with vendor "a", weight 3 and key
     * "", the second null.
     */
    private static TCApiSitesResultVendorConfigItem[] parseItems(JSONObject vendorsJson, String key) {
        JSONArray jsonArray = vendorsJson.optJSONArray(key);
        if (jsonArray == null) {
            return null;
        }

        int len = jsonArray.length();
        TCApiSitesResultVendorConfigItem[] items = new TCApiSitesResultVendorConfigItem[len];

        for (int i = 0; i < len; ++i) {
            JSONObject itemJson = jsonArray.optJSONObject(i);
            if (itemJson != null) {
                items[i] = new TCApiSitesResultVendorConfigItem();
                items[i].key = itemJson.optString("key");
                items[i].vendor = itemJson.optString("vendor");
                items[i].weight = itemJson.optInt("weight");
                items[i].isLandscapeSupport = itemJson.optBoolean("is_landscape_support");
                items[i].isPortraitSupport = itemJson.optBoolean("is_portrait_support");
                items[i].timeout = itemJson.optInt("timeout");
            }
        }

        return items;
    }

    /**
     * Builds the same shape the string constructor reads: null sections and null vendor arrays are
     * left out, not written as null, and a non-null vendors whose arrays are all null still
     * becomes an empty object.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();

        if (intervals != null) {
            JSONObject intervalsJson = new JSONObject();
            putInt(intervalsJson, "banner", intervals.banner);
            putInt(intervalsJson, "interstitial", intervals.interstitial);
            putInt(intervalsJson, "splash", intervals.splash);
            putInt(intervalsJson, "mini_interstitial", intervals.miniInterstitial);
            putInt(intervalsJson, "transition", intervals.transition);
            putObject(jsonObject, "intervals", intervalsJson);
        }

        if (vendors != null) {
            JSONObject vendorsJson = new JSONObject();
            if (vendors.banner != null) {
                putItems(vendorsJson, "banner", vendors.banner);
            }
            if (vendors.interstitial != null) {
                putItems(vendorsJson, "interstitial", vendors.interstitial);
            }
            if (vendors.splash != null) {
                putItems(vendorsJson, "splash", vendors.splash);
            }
            if (vendors.miniInterstitial != null) {
                putItems(vendorsJson, "mini_interstitial", vendors.miniInterstitial);
            }
            if (vendors.nativeItems != null) {
                putItems(vendorsJson, "native", vendors.nativeItems);
            }
            if (vendors.transitionItems != null) {
                putItems(vendorsJson, "transition", vendors.transitionItems);
            }
            putObject(jsonObject, "vendors", vendorsJson);
        }

        return jsonObject.toString();
    }

}
