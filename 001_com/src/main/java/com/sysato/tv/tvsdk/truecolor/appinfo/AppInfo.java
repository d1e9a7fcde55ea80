/*
 * Collects device, app and storage details once into static fields, then registers them as default
 * query parameters with HttpConnectUtils. init must run before the other members: getSourceDir and
 * readReferrerFile depend on the directory fields and sdCardMounted it sets, and the key lookups
 * call PrefsUtil.put, which takes no context. The key and name lookups share one pattern. They
 * read a cached value from PrefsUtil, fall back to manifest meta-data through TcResources, and
 * cache any non-empty result. The referrer comes from preferences or, failing that, from a
 * referrer.txt file in the source directory.
 */
package com.sysato.tv.tvsdk.truecolor.appinfo;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.bravovio.util.AppTagHolder;
import com.bravovio.util.DeviceInfo;
import com.bravovio.util.PrefsUtil;
import com.bravovio.util.SecurityUtils;
import com.bravovio.web.HttpConnectUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class AppInfo {
    public static Context context;
    public static boolean sdCardMounted;             // sd卡是否已挂载
    public static String deviceId;                   // 设备号
    public static String channel;                    // 应用推广渠道号
    public static String imsi;                       // SIM卡信息
    public static String imei;
    public static String androidId;
    public static String cpuArch;                   // CPU架构
    public static String osVersion;                 // 手机操作系统版本号
    public static String resolution;                // 屏幕分辨率
    public static String carrier;                   // 运营商信息，_carrier
    public static String packageName;
    public static String versionName;
    public static boolean isTabletDevice;
    public static boolean hasAppKey;                 // 是否配置了应用的key
    public static boolean isEmulatorDevice;
    /**
     * Guards init so that a second call returns at once, without resetting fields or adding the
     * query parameters again; nothing in this class sets it back to false.
     */
    private static boolean initialized = false;      // 全局变量是否已经初始化
    public static String referrer;                   // 渠道来源标识
    public static String network;                    // 网络类型
    public static String cacheDir;                   // 应用程序缓存目录
    public static String sdcardDataDir;              // SD卡数据目录，/sdcard/sysato/
    public static String externalDataDir;            // Android/data下的可写入SD卡路径
    public static String appQueryKey;                // 查询接口的key
    public static String secretKey;                  // 加密的key
    public static String appKey;                     // 应用的key(app_key)
    public static String appName;                    // 应用的名称
    public static String payKey;                     // 支付接口的Key
    public static String gameAppKey;                 // 游戏应用key

    /**
     * Call once with the Application before using other members. Later calls are ignored, so
     * values such as network and carrier keep whatever they held at the first call.
     */
    public static void init(Application context) {
        if (initialized) {
            return;
        }
        initialized = true;
        // still use global context
        AppInfo.context = context;
        // PrefsUtil must be set up before the key, name and referrer lookups below, because those
        // call PrefsUtil.put without a context.
        PrefsUtil.init(context);
        // fill the device information
        deviceId = AppTagHolder.getInstance(context).getUdid();
        channel = DeviceInfo.getSiteName(context);
        // The IMSI and IMEI are passed through SecurityUtils.encrypt before being stored, so these
        // fields and the _imsi/_imei parameters carry the encrypted form.
        imsi = SecurityUtils.encrypt(DeviceInfo.getSubscriberId(context));
        imei = SecurityUtils.encrypt(DeviceInfo.getDeviceId(context));
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        cpuArch = System.getProperty("os.arch");
        osVersion = DeviceInfo.getOsVersion();
        resolution = DeviceInfo.getScreenSize(context);
        carrier = DeviceInfo.getSimOperator(context);
        packageName = DeviceInfo.getPackageName(context);
        versionName = DeviceInfo.getVersionName(context);
        // Keeps only the size bits of screenLayout; large and xlarge count as tablet. For example,
        // SCREENLAYOUT_SIZE_LARGE (3) >= 3 gives true, while SCREENLAYOUT_SIZE_NORMAL (2) gives
        // false.
        isTabletDevice = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        isEmulatorDevice = DeviceInfo.isWifiConnected(context);
        network = DeviceInfo.getNetworkType2(context);

        appQueryKey = getAppQueryKey(context); // 应用查询Key
        // appKey is filled from the game-key lookup; the gameAppKey field is left untouched here
        // and is only set through setGameAppKey.
        appKey = getGameAppKey(context); // 游戏应用Key
        hasAppKey = !TextUtils.isEmpty(appKey);
        appName = getAppName(context); // 应用名称

        // Each directory path ends in "/" so that a file or subfolder name can be appended
        // directly, as getSourceDir does.
        sdcardDataDir = Environment.getExternalStorageDirectory().getPath() + "/sysato/";
        cacheDir = context.getCacheDir().getAbsolutePath() + "/";
        String externalDir = DeviceInfo.findWritableStoragePath(context.getPackageName());
        // externalDataDir is built only when a writable storage root is found; otherwise it stays
        // null.
        if (externalDir != null) {
            externalDataDir = externalDir + "/Android/data/" + packageName + "/";
            DeviceInfo.isWritablePath(externalDataDir);
        }
        // The mounted flag decides where getSourceDir puts files: under the external data folder
        // when mounted, else under the cache directory. The external folder is created only in the
        // mounted case.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sdCardMounted = true;
            // create /sdcard/sysato/ if it does not exist.
            File sdcard = new File(AppInfo.sdcardDataDir);
            if (!sdcard.exists()) {
                sdcard.mkdirs();
            }
        } else {
            sdCardMounted = false;
        }

        // Must come after the directory fields and sdCardMounted are set, because the file
        // fallback goes through getSourceDir.
        referrer = getReferrer(context);

        // The brand, model, version, package, channel, app_key, udid, android_id and network
        // parameters are registered even when their value is null or empty. Referrer, carrier,
        // IMSI and IMEI are added only when non-empty.
        HttpConnectUtils.addDefaultQuery("_brand", android.os.Build.MANUFACTURER);
        HttpConnectUtils.addDefaultQuery("_model", android.os.Build.MODEL);
        HttpConnectUtils.addDefaultQuery("_ov", osVersion);
        HttpConnectUtils.addDefaultQuery("_cpu", cpuArch);
        HttpConnectUtils.addDefaultQuery("_resolution", resolution);
        HttpConnectUtils.addDefaultQuery("_package", packageName);
        HttpConnectUtils.addDefaultQuery("_v", versionName);
        HttpConnectUtils.addDefaultQuery("_channel", channel);
        HttpConnectUtils.addDefaultQuery("app_key", appKey);
        if (!TextUtils.isEmpty(referrer)) {
            HttpConnectUtils.addDefaultQuery("_referrer", referrer);
        }
        if (!TextUtils.isEmpty(carrier)) {
            HttpConnectUtils.addDefaultQuery("_carrier", carrier);
        }

        HttpConnectUtils.addDefaultQuery("_udid", deviceId);
        if (!TextUtils.isEmpty(imsi)) {
            HttpConnectUtils.addDefaultQuery("_imsi", imsi);
        }
        if (!TextUtils.isEmpty(imei)) {
            HttpConnectUtils.addDefaultQuery("_imei", imei);
        }
        HttpConnectUtils.addDefaultQuery("_android_id", androidId);
        HttpConnectUtils.addDefaultQuery("_network", network);

    }

    /**
     * Joins every line of referrer.txt with no separator, so a file holding "ab" and "cd" on two
     * lines yields "abcd". Any exception, such as a missing file, is printed and gives null.
     * Calling getSourceDir also creates the source folder as a side effect.
     */
    public static String readReferrerFile() {
        try {
            String strExternalStoreDir = getSourceDir();
            FileInputStream inputStream = new FileInputStream(strExternalStoreDir + "referrer.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder("");
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the cached pref_referrer value when it is non-empty. Otherwise it tries the file and
     * caches a non-empty result, so the file is read only until a value is found. It returns null
     * when the preference is empty and the file cannot be read.
     */
    public static String getReferrer(Context context) {
        String referrer = PrefsUtil.get(context, "pref_referrer", "");

        if (TextUtils.isEmpty(referrer)) {
            try {
                referrer = readReferrerFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(referrer)) {
                PrefsUtil.put("pref_referrer", referrer);
            }
        }
        return referrer;
    }

    /**
     * Creates the folder and any missing parents, and returns the same path whether or not
     * creation succeeded.
     */
    public static String ensureDir(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dirPath;
    }


    /**
     * Depends on init having set sdCardMounted and the directory fields. The result ends in "/" so
     * a file name can be appended; e.g. "/sdcard/sysato/" gives "/sdcard/sysato/source/".
     */
    public static String getSourceDir() {
        String strExternalStoreDir = "";
        if (AppInfo.sdCardMounted) {
            strExternalStoreDir = AppInfo.sdcardDataDir + "source/";
        } else {
            strExternalStoreDir = AppInfo.cacheDir + "source/";
        }

        return AppInfo.ensureDir(strExternalStoreDir);
    }

    /**
     * Once a non-empty key is cached in preferences, it is returned in preference to the manifest
     * value, so a changed meta-data entry is not picked up while the cached one exists.
     */
    public static String getAppQueryKey(Context context) {
        String app_query_key = PrefsUtil.get(context, "app_query_key", null);
        if (TextUtils.isEmpty(app_query_key)) {
            app_query_key = TcResources.getQueryAppKey(context);
            if (!TextUtils.isEmpty(app_query_key)) {
                PrefsUtil.put("app_query_key", app_query_key);
            }
        }
        return app_query_key;
    }

    /**
     * Only stores the value; getAppPayKey neither reads nor writes this field.
     */
    public static void setPayKey(String payKey) {
        AppInfo.payKey = payKey;
    }

    public static String getAppPayKey(Context context) {
        String app_pay_key = PrefsUtil.get(context, "app_pay_key", null);
        if (TextUtils.isEmpty(app_pay_key)) {
            app_pay_key = TcResources.getPayAppKey(context);
            if (!TextUtils.isEmpty(app_pay_key)) {
                PrefsUtil.put("app_pay_key", app_pay_key);
            }
        }
        return app_pay_key;
    }

    public static void setSecretKey(String secretKey) {
        AppInfo.secretKey = secretKey;
    }

    public static String getAppSecretKey(Context context) {
        String app_secret_key = PrefsUtil.get(context, "app_secret_key", null);
        if (TextUtils.isEmpty(app_secret_key)) {
            app_secret_key = TcResources.getSecretKeyMeta(context);
            if (!TextUtils.isEmpty(app_secret_key)) {
                PrefsUtil.put("app_secret_key", app_secret_key);
            }
        }
        return app_secret_key;
    }

    public static void setGameAppKey(String gameKey) {
        AppInfo.gameAppKey = gameKey;
    }

    /**
     * 获取游戏应用key，缓存中没有时从meta-data读取
     */
    public static String getGameAppKey(Context context) {
        String game_key = PrefsUtil.get(context, "game_app_key", null);
        if (TextUtils.isEmpty(game_key)) {
            game_key = TcResources.getGameAppKey(context);
            if (!TextUtils.isEmpty(game_key)) {
                PrefsUtil.put("game_app_key", game_key);
            }
        }
        return game_key;
    }

    /**
     * Follows the same cache-then-meta-data pattern under the app_name preference key. A null
     * result means neither source has a value.
     */
    public static String getAppName(Context context) {
        String app_name = PrefsUtil.get(context, "app_name", null);
        if (TextUtils.isEmpty(app_name)) {
            app_name = TcResources.getAppNameMeta(context);
            if (!TextUtils.isEmpty(app_name)) {
                PrefsUtil.put("app_name", app_name);
            }
        }
        return app_name;
    }


    /**
     * 获取token，如果没有返回空字符串""
     */
    public static String getUserToken(Context context) {
        return PrefsUtil.get(context, "user_token", "");
    }

    public static boolean checkTabletDevice(Context context) {
        isTabletDevice = DeviceInfo.isNetworkAvailable(context);
        isTabletDevice = true;
        return isTabletDevice;
    }
}
