/*
 * Holds all static state for choosing ad vendors. Two parallel arrays give each vendor an index,
 * and a map holds the AdVendor adapters registered by vendor name. It also stores a default config
 * plus configs per key. Views ask it for a config item of an ad type, either by vendor index or by
 * a weighted random draw filtered by eligibility flags. They also ask it for an adapter, which
 * falls back to AdQxun, and whether enough seconds have passed since the last showing, using
 * timestamps saved in prefs. Adapters must be registered before selection, because most vendors
 * are eligible only when an adapter exists. setConfig also starts a thread that preloads the
 * interstitial and mini-interstitial items.
 */
package com.bravovio.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.bravovio.ad.annotation.Marker;
import com.bravovio.ad.modules.ApiSitesResult;
import com.bravovio.ad.modules.ApiSitesResult.TCApiSitesResultVendorConfigItem;
import com.bravovio.ad.vendors.AdQxun;
import com.bravovio.util.PrefsUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class AdRegistry {
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    /**
     * The config used whenever the key is null. Configs for named keys live in configsByKey, which
     * is created on first use.
     */
    private static ApiSitesResult defaultConfig;
    private static HashMap<String, ApiSitesResult> configsByKey;

    private static boolean adsEnabled;

    /**
     * Created on the first weighted draw and reused after that.
     */
    private static Random random;
    /**
     * A vendor's position here is its vendor index everywhere in this class. Entry i of
     * vendorClassNames and of vendorAnnotated describes the same vendor, so the three must stay
     * aligned.
     */
    private static final String[] vendorNames;
    private static final String[] vendorClassNames;
    /**
     * Keyed by vendor name and filled only by registerAdapter. Lookups never use the class names.
     */
    private static HashMap<String, AdVendor> vendorAdapters = new HashMap<>();
    private static boolean[] vendorAnnotated;

    static {
        vendorNames = new String[]{
                "1kxun",
                "admob",
                "adinmobi",
                "mmedia",
                "duomeng",
                "baidu",
                "mobisage",
                "gdtmob",
                "vpon",
                "pixelmedia",
                "pixelmedia-pre",
                "vdopia",
                "ad2iction",
                "adnovo",
                "waystorm",
                "adwo",
                "smaato",
                "mobvista",
                "youmi",
                "yahoo-pre",
                "alimama",
                "provider",
                "yahoo",
                "vungle",
                "brightroll",
                "adsense-video",
                "adcolony",
                "adcolony-pre",
                "facebook",
                "appcoach",
                "appcoach-pre",
                "advast",
                "adview",
                "starapp",
                "admob-reward",
                "oneway",
                "unity-ads",
                "appnext",
                "ima-pre",
                "youappi",
                "dangbei",
                "facebook-reward",
                "batmobi",
                "mozoo",
                "mozoo-reward",
                "applovin",
                "applovin-reward",
                "batmobi-reward",
                "adtiming",
                "admob-native-banner",
                "mobpower",
                "mobpower-reward",
                "fyber",
                "snmi",
                "adtiming-reward",
                "yomob",
                "salesfrontier-doubleclick",
                "salesfrontier-doubleclick-reward",
                "adtrue-admob",
                "adtrue-admob-reward",
                "dap"
        };
        // Must keep the same order as vendorNames. For example, index 31 "advast" pairs with
        // AdVast, and index 38 "ima-pre" pairs with AdImaPre.
        vendorClassNames = new String[]{
                "com.bravovio.ad.vendors.AdQxun",
                "com.bravovio.ad.vendors.AdMob",
                "com.bravovio.ad.vendors.AdInMobi",
                "com.bravovio.ad.vendors.MMedia",
                "com.bravovio.ad.vendors.Domob",
                "com.bravovio.ad.vendors.AdBaidu",
                "com.bravovio.ad.vendors.AdMobiSage",
                "com.bravovio.ad.vendors.AdGdt",
                "com.bravovio.ad.vendors.Vpon",
                "com.bravovio.ad.vendors.AdPixel",
                "com.bravovio.ad.vendors.AdPixelPre",
                "com.bravovio.ad.vendors.Vdopia",
                "com.bravovio.ad.vendors.Ad2iction",
                "com.bravovio.ad.vendors.AdNovo",
                "com.bravovio.ad.vendors.AdWs",
                "com.bravovio.ad.vendors.AdWo",
                "com.bravovio.ad.vendors.Smaato",
                "com.bravovio.ad.vendors.AdMobVista",
                "com.bravovio.ad.vendors.AdYoumi",
                "com.bravovio.ad.vendors.AdYahooPre",
                "com.bravovio.ad.vendors.Alimama",
                "com.bravovio.ad.vendors.Provider",
                "com.bravovio.ad.vendors.Yahoo",
                "com.bravovio.ad.vendors.AdVungle",
                "com.bravovio.ad.vendors.AdBrightRoll",
                "com.bravovio.ad.vendors.AdSensePre",
                "com.bravovio.ad.vendors.AdColony",
                "com.bravovio.ad.vendors.AdColonyPre",
                "com.bravovio.ad.vendors.AdFacebook",
                "com.bravovio.ad.vendors.AdAppcoach",
                "com.bravovio.ad.vendors.AdAppcoachPre",
                "com.bravovio.ad.vendors.AdVast",
                "com.bravovio.ad.vendors.AdView",
                "com.bravovio.ad.vendors.AdStartApp",
                "com.bravovio.ad.vendors.AdMobReward",
                "com.bravovio.ad.vendors.OneWay",
                "com.bravovio.ad.vendors.UnityAd",
                "com.bravovio.ad.vendors.AdAppNext",
                "com.bravovio.ad.vendors.AdImaPre",
                "com.bravovio.ad.vendors.AdYouAppi",
                "com.bravovio.ad.vendors.AdDangBei",
                "com.bravovio.ad.vendors.AdFacebookReward",
                "com.bravovio.ad.vendors.Batmobi",
                "com.bravovio.ad.vendors.AdMozoo",
                "com.bravovio.ad.vendors.AdMozooReward",
                "com.bravovio.ad.vendors.AdAppLovin",
                "com.bravovio.ad.vendors.AdAppLovinReward",
                "com.bravovio.ad.vendors.BatmobiReward",
                "com.bravovio.ad.vendors.AdTiming",
                "com.bravovio.ad.vendors.AdMobNativeBanner",
                "com.bravovio.ad.vendors.AdMobPower",
                "com.bravovio.ad.vendors.AdMobPowerReward",
                "com.bravovio.ad.vendors.AdFyber",
                "com.bravovio.ad.vendors.AdSnmi",
                "com.bravovio.ad.vendors.AdTimingReward",
                "com.bravovio.ad.vendors.AdYomob",
                "com.bravovio.ad.vendors.AdMobDoubleClick",
                "com.bravovio.ad.vendors.AdMobRewardDoubleClick",
                "com.bravovio.ad.vendors.AdMobAdtrue",
                "com.bravovio.ad.vendors.AdMobRewardAdtrue",
                "com.bravovio.ad.vendors.AdDap",
        };

        // Runs once when the class loads. A class missing at runtime makes loadClass return null,
        // so that vendor counts as not annotated.
        int count = vendorClassNames.length;
        vendorAnnotated = new boolean[count];
        for (int i = 0; i < count; ++i) {
            Class<?> cls = loadClass(vendorClassNames[i]);
            vendorAnnotated[i] = cls != null && cls.isAnnotationPresent(Marker.class);
        }
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * A null name or adapter is ignored. Registering the same name again replaces the earlier
     * adapter.
     */
    public static void registerAdapter(String vendor, AdVendor adapter) {
        if (vendor == null || adapter == null) {
            return;
        }
        vendorAdapters.put(vendor, adapter);
    }

    /**
     * A null key replaces the default config, and any other key replaces that key's entry. Passing
     * a null config stores null and skips the preload.
     */
    public static void setConfig(String key, final ApiSitesResult config) {
        if (key == null) {
            defaultConfig = config;
        } else {
            if (configsByKey == null) {
                configsByKey = new HashMap<>();
            }
            configsByKey.put(key, config);
        }

        if (config == null || config.vendors == null) {
            return;
        }

        // Each call starts its own thread. Only interstitial items are preloaded (as type 3) and
        // mini-interstitial items (as type 7); the other lists are not.
        new Thread(new Runnable() {
            @Override
            public void run() {
                initItems(3, config.vendors.interstitial);
                initItems(7, config.vendors.miniInterstitial);
            }
        }).start();
    }

    public static void setAdsEnabled(boolean enabled) {
        adsEnabled = enabled;
    }

    /**
     * An item is eligible when it passes the adapter check, is not among the vendors already
     * tried, and matches the flags. A null item is never eligible.
     */
    private static boolean isItemEligible(
            int type, List<String> originVendors, int flags,
            TCApiSitesResultVendorConfigItem item
    ) {
        if (item == null) {
            return false;
        }
        // Vendor index 0 and the vast, ima, doubleclick and doubleclick-reward suffixes skip the
        // adapter lookup and canShow, so they stay eligible with no registered adapter.
        if (!getVendorName(0).equals(item.vendor) && !item.vendor.endsWith("-vast-pre")
                && !item.vendor.endsWith("-ima-pre")
                && !item.vendor.endsWith("-doubleclick")
                && !item.vendor.endsWith("-doubleclick-reward")) {
            AdVendor adapter = vendorAdapters.get(item.vendor);
            if (adapter == null) {
                return false;
            }
            if (!adapter.canShow(appContext, type, item.key)) {
                return false;
            }
        }

        // originVendors holds the names already tried, so a retry never picks the same vendor
        // twice.
        if (listContains(originVendors, item.vendor)) {
            return false;
        }

        // bits 0x30: 16 requires an annotated vendor, 32 excludes it
        int annotationMode = flags & 0x30;
        if (annotationMode == 16) {
            if (!isAnnotatedItem(item)) {
                return false;
            }
        } else if (annotationMode == 32) {
            if (isAnnotatedItem(item)) {
                return false;
            }
        }

        // bits 0x3: 1 requires item.isLandscapeSupport, 2 requires item.isPortraitSupport
        int portraitMode = flags & 3;
        if (portraitMode == 1) {
            if (!item.isLandscapeSupport) {
                return false;
            }
        } else if (portraitMode == 2) {
            if (!item.isPortraitSupport) {
                return false;
            }
        }

        return true;
    }

    /**
     * Matches by equals. Null entries are skipped, and a null list contains nothing.
     */
    private static boolean listContains(List<String> list, String str) {
        if (list == null) {
            return false;
        }
        for (String s : list) {
            if (s != null && s.equals(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the weights of the eligible items only. A null or empty array gives 0.
     */
    private static int sumWeights(
            int type, TCApiSitesResultVendorConfigItem[] items, List<String> originVendors,
            int flags
    ) {
        int sum = 0;
        if (items != null && items.length > 0) {
            for (TCApiSitesResultVendorConfigItem item : items) {
                if (isItemEligible(type, originVendors, flags, item)) {
                    sum += item.weight;
                }
            }
        }
        return sum;
    }

    public static boolean isAdsEnabled() {
        return adsEnabled;
    }

    /**
     * A null key returns the default config, and a key never set returns null.
     */
    public static ApiSitesResult getConfig(String key) {
        if (key == null) {
            return defaultConfig;
        }

        if (configsByKey == null) {
            return null;
        }

        return configsByKey.get(key);
    }

    static ApiSitesResult.TCApiSitesResultVendorConfigItem selectItem(int type, int index) {
        return getItemFromResult(defaultConfig, type, index);
    }

    /**
     * Flags 0 applies no annotation or orientation filter.
     */
    static ApiSitesResult.TCApiSitesResultVendorConfigItem selectItemExcluding(
            int type, List<String> originVendors
    ) {
        return selectFromResult(defaultConfig, type, originVendors, 0);
    }

    static ApiSitesResult.TCApiSitesResultVendorConfigItem selectItemForKey(
            String key, int type, int index
    ) {
        return getItemFromResult(getConfig(key), type, index);
    }

    static ApiSitesResult.TCApiSitesResultVendorConfigItem selectItemForKeyExcluding(
            String key, int type, List<String> originVendors, int flags
    ) {
        return selectFromResult(getConfig(key), type, originVendors, flags);
    }

    /**
     * The argument is a vendor index, not an ad type. For example, 31 looks up the adapter
     * registered under vendorNames[31]. An index out of range gives a null name, which finds no
     * adapter and falls back to AdQxun.getInstance().
     */
    static AdVendor getAdapter(int type) {
        AdVendor adapter = vendorAdapters.get(getVendorName(type));
        return adapter != null ? adapter : AdQxun.getInstance();
    }

    /**
     * A null item or a vendor with no registered adapter falls back to the same AdQxun instance
     * getter.
     */
    static AdVendor getAdapterForItem(TCApiSitesResultVendorConfigItem item) {
        AdVendor adapter = item != null ? vendorAdapters.get(item.vendor) : null;
        return adapter != null ? adapter : AdQxun.getInstance();
    }

    /**
     * Returns null for a negative index, a missing config or vendors block, or a type other than
     * 1, 3, 4, 5, 7 or 8.
     */
    private static ApiSitesResult.TCApiSitesResultVendorConfigItem getItemFromResult(
            ApiSitesResult result, int type, int index
    ) {
        if (index < 0 || result == null || result.vendors == null) {
            return null;
        }

        TCApiSitesResultVendorConfigItem[] items;
        switch (type) {
            case 1:
                items = result.vendors.banner;
                break;
            case 3:
                items = result.vendors.interstitial;
                break;
            case 4:
                items = result.vendors.splash;
                break;
            case 5:
                items = result.vendors.nativeItems;
                break;
            case 7:
                items = result.vendors.miniInterstitial;
                break;
            case 8:
                items = result.vendors.transitionItems;
                break;
            default:
                return null;
        }

        // Returns the first item whose vendor name resolves to the index. Items with unlisted
        // names resolve to -1, so they never match.
        return findItemByIndex(items, index);
    }

    /**
     * Uses the same type-to-list mapping as getItemFromResult, but draws by weight instead of by
     * index.
     */
    private static ApiSitesResult.TCApiSitesResultVendorConfigItem selectFromResult(
            ApiSitesResult result, int type, List<String> originVendors, int flags
    ) {
        if (result == null || result.vendors == null) {
            return null;
        }

        TCApiSitesResultVendorConfigItem[] items;
        switch (type) {
            case 1:
                items = result.vendors.banner;
                break;
            case 3:
                items = result.vendors.interstitial;
                break;
            case 4:
                items = result.vendors.splash;
                break;
            case 5:
                items = result.vendors.nativeItems;
                break;
            case 7:
                items = result.vendors.miniInterstitial;
                break;
            case 8:
                items = result.vendors.transitionItems;
                break;
            default:
                return null;
        }

        return pickWeightedItem(type, items, originVendors, flags);
    }

    /**
     * Vast and ima pre-roll items count as annotated whatever their vendor prefix. An unlisted
     * vendor name does not.
     */
    private static boolean isAnnotatedItem(TCApiSitesResultVendorConfigItem item) {
        String vendor = item.vendor;
        if (vendor.endsWith("-vast-pre") || vendor.endsWith("-ima-pre")) {
            return true;
        }

        int index = indexOfVendor(item.vendor);
        return index >= 0 && vendorAnnotated[index];
    }

    /**
     * A missing class yields null instead of an exception, so the static initializer keeps going.
     */
    private static Class<?> loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ignored) {
            return null;
        }
    }

    private static ApiSitesResult.TCApiSitesResultVendorConfigItem findItemByIndex(
            ApiSitesResult.TCApiSitesResultVendorConfigItem[] items, int index
    ) {
        if (items != null) {
            for (ApiSitesResult.TCApiSitesResultVendorConfigItem item : items) {
                if (indexOfItem(item) == index) {
                    return item;
                }
            }
        }

        return null;
    }

    static int indexOfItem(TCApiSitesResultVendorConfigItem item) {
        return item != null ? indexOfVendor(item.vendor) : -1;
    }

    /**
     * A linear, case-sensitive search. Null or empty input gives -1.
     */
    public static int indexOfVendor(String vendor) {
        if (!TextUtils.isEmpty(vendor)) {
            for (int i = 0, count = vendorNames.length; i < count; ++i) {
                if (vendorNames[i].equals(vendor)) {
                    return i;
                }
            }
        }

        return -1;
    }

    public static String getVendorName(int index) {
        if (index >= 0 && index < vendorNames.length) {
            return vendorNames[index];
        }
        return null;
    }

    /**
     * Each type has its own minimum interval, in seconds, and its own pref name. Native (5) and
     * unknown types, a missing config, or a negative interval all give false. For example, with
     * interval 60 and a saved time of 1000, now = 1061 gives 61 > 60, so true, while now = 1060
     * gives false. With no saved time the value is 0, so elapsed is the whole epoch in seconds.
     */
    public static boolean shouldShowAd(Context context, String key, int type) {
        ApiSitesResult result = getConfig(key);
        if (result == null || result.intervals == null) {
            return false;
        }

        int minInterval;
        String timestampKey;
        switch (type) {
            case 1:
                minInterval = result.intervals.banner;
                timestampKey = "last_banner_time";
                break;
            case 3:
                minInterval = result.intervals.interstitial;
                timestampKey = "last_interstitial_time";
                break;
            case 4:
                minInterval = result.intervals.splash;
                timestampKey = "last_splash_time";
                break;
            case 8:
                minInterval = result.intervals.transition;
                timestampKey = "last_transition_time";
                break;
            case 7:
                minInterval = result.intervals.miniInterstitial;
                timestampKey = "last_mini_interstitial_time";
                break;
            default:
                return false;
        }

        if (minInterval < 0) {
            return false;
        }

        // A named key is prefixed straight onto the pref name. For example, key "home" reads
        // "homelast_interstitial_time", so each key throttles separately from the default.
        int lastShownTime = PrefsUtil.getInt(context, key != null ? key + timestampKey : timestampKey,
                0);
        int elapsed = (int) (System.currentTimeMillis() / 1000) - lastShownTime;
        return elapsed > minInterval;
    }

    /**
     * Writes the same pref name that shouldShowAd reads, in epoch seconds. Types with no interval,
     * such as 5, record nothing.
     */
    public static void recordAdShown(Context context, String key, int type) {
        String timestampKey;
        switch (type) {
            case 1:
                timestampKey = "last_banner_time";
                break;
            case 3:
                timestampKey = "last_interstitial_time";
                break;
            case 4:
                timestampKey = "last_splash_time";
                break;
            case 8:
                timestampKey = "last_transition_time";
                break;
            case 7:
                timestampKey = "last_mini_interstitial_time";
                break;
            default:
                return;
        }

        int now = (int) (System.currentTimeMillis() / 1000);
        PrefsUtil.putInt(context, key != null ? key + timestampKey : timestampKey, now);
    }

    public static int getCinemaPriorBitrate() {
        // Returns 700 when the pref has never been written.
        return PrefsUtil.getInt("qx_cinema_prior_bitrate", 700);
    }

    /**
     * Draws an item with chance weight / total. For example, eligible weights 5, 3 and 2 give
     * bound 10. If nextInt returns 6, the first item fails (5 > 6 is false), leaving 1, and the
     * second is picked (3 > 1). The second pass repeats the same eligibility checks so that its
     * running subtraction matches the total.
     */
    private static ApiSitesResult.TCApiSitesResultVendorConfigItem pickWeightedItem(
            int type, ApiSitesResult.TCApiSitesResultVendorConfigItem[] items,
            List<String> originVendors, int flags
    ) {
        int bound = sumWeights(type, items, originVendors, flags);
        // A total of 0, because nothing is eligible or all weights are zero, returns null without
        // a draw, since nextInt needs a positive bound.
        if (bound > 0) {
            if (random == null) {
                random = new Random();
            }
            int remaining = random.nextInt(bound);
            for (ApiSitesResult.TCApiSitesResultVendorConfigItem item : items) {
                if (isItemEligible(type, originVendors, flags, item)) {
                    if (item.weight > remaining) {
                        return item;
                    }
                    remaining -= item.weight;
                }
            }
        }

        return null;
    }

    /**
     * Runs on the thread started by setConfig. Null entries are skipped, and items without a
     * registered adapter are preloaded through the AdQxun fallback.
     */
    private static void initItems(int type, TCApiSitesResultVendorConfigItem[] items) {
        if (items == null) {
            return;
        }

        for (TCApiSitesResultVendorConfigItem item : items) {
            AdVendor adapter = getAdapterForItem(item);
            if (adapter != null && item != null) {
                adapter.preload(appContext, type, item.key);
            }
        }
    }
}
