/*
 * Application entry point that prepares process-wide services before any screen runs.
 * attachBaseContext installs MultiDex, and onCreate then starts the SDK, crash reporting, an
 * exit-action receiver, databases, preferences, ad, probe and download managers, script options
 * and domain settings. onCreate also resolves a MAC address through three fallbacks and attaches
 * it, along with the ROM build and a launcher flag, to every HTTP request through HttpConnectUtils
 * defaults. Finally it rewrites a marker file in the app's source directory and relocks the
 * children lock on each start. The static fields appContext, deviceHelper and macAddress are
 * filled in onCreate and read elsewhere as shared state.
 */
package com.sysato.tv;

import io.fabric.sdk.android.Fabric;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.sysato.db.RecentUseAppDb.RecentAppDao;
import com.sysato.db.VideoDb.VideoRecordDb;
import com.sysato.db.announcement.AnnouncementDb;
import com.sysato.download.task.ApkDownloadManager;
import com.sysato.tv.helper.ChildrenLock;
import com.sysato.tv.helper.FirstRunSetup;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.tvsdk.truecolor.TrueColorSdk;
import com.sysato.tv.tvsdk.truecolor.appinfo.AppInfo;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.util.DomainConfig;
import com.sysato.tv.util.WebLinesConfLoader;
import com.sysato.tv.util.WifiHelper;
import com.bravovio.SdkApplication;
import com.bravovio.ad.AdManager;
import com.bravovio.probe.logic.ProbeLogic;
import com.bravovio.script.ScriptUtils;
import com.bravovio.util.DeviceInfo;
import com.bravovio.web.HttpConnectUtils;

import java.io.File;
import java.io.RandomAccessFile;

public class OsApplication extends SdkApplication {
    /**
     * Application context set in onCreate. It is null until onCreate has run.
     */
    public static Context appContext;
    /**
     * Created once per process. The null check keeps an existing instance if onCreate runs again
     * while the static field survives.
     */
    public static WifiHelper deviceHelper;

    private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared, but nothing else is done with the result.
            "com.sysato.tv.intent.action.exit_app".equals(intent.getAction());
        }
    };

    /**
     * First non-empty result of the three lookups in onCreate. It can still be empty if every
     * lookup fails.
     */
    public static String macAddress;
    private static String referrerFileName;
    public static boolean exitFlag;


    static {
        // This name is appended to AppInfo.getSourceDir() without adding a separator, so the final
        // path depends on how that directory string ends.
        referrerFileName = "referrer.txt";
    }

    private boolean deleteFile(File file) {
        return file.delete();
    }

    /**
     * Opens the marker file read-write, creating it if absent, seeks to its end and appends the
     * marker text in the default charset. Any error is printed and ignored, so startup continues
     * without the marker.
     */
    private void writeLauncherMarker() {
        try {
            File file = new File(AppInfo.getSourceDir() + referrerFileName);
            RandomAccessFile ranFile = new RandomAccessFile(file, "rw");
            ranFile.seek(file.length());
            ranFile.write(new String("stationLauncher").getBytes());
            ranFile.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install runs right after the base context is attached, so that classes in
        // secondary dex files load before onCreate uses them.
        super.attachBaseContext(base);
        android.support.multidex.MultiDex.install(this);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate() {
        super.initSdk("t", null);
        Fabric.with(this, new com.crashlytics.android.Crashlytics());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sysato.tv.intent.action.exit_app");
        // The receiver is registered dynamically, which is why onTerminate must unregister it.
        this.registerReceiver(this.exitReceiver, intentFilter);

        // appContext must be set before the WifiHelper below is built from it.
        appContext = this.getApplicationContext();
        if (deviceHelper == null)
            deviceHelper = new WifiHelper(appContext);

        VideoRecordDb.init(this);
        AnnouncementDb.init(this);
        Preferences.init(this);
        AdManager.init(this);
        ProbeLogic.init(this);
        ApkDownloadManager.load(this);

        RecentAppDao.init(this);
        ScriptUtils.setOptions(true, true);
        FirstRunSetup.initFirstRun();
        DomainConfig.init();
        WebLinesConfLoader.loadWebLines(this);
        TrueColorSdk.initCache(this);
        TrueColorSdk.warmUp(this);

        macAddress = DeviceAppUtils.getMacAddress();
        // Falls back to the network-interface lookup, then to DeviceInfo, only while the previous
        // result is null or empty.
        if (TextUtils.isEmpty(macAddress)) {
            macAddress = DeviceAppUtils.getNetworkMacAddress();
            if (TextUtils.isEmpty(macAddress)) {
                macAddress = DeviceInfo.getMacAddress2(this);
            }
        }

        // These defaults are added after macAddress is resolved, so requests carry the final value
        // from the fallback chain.
        HttpConnectUtils.addDefaultHeader("Client-Mac-Address", macAddress);
        HttpConnectUtils.addDefaultQuery("_rom", Build.DISPLAY);
        HttpConnectUtils.addDefaultQuery("_is_station_launcher", String.valueOf(true));

        // Deleting before writing leaves the file holding exactly one marker, instead of one more
        // appended on every launch.
        File file = new File(AppInfo.getSourceDir() + referrerFileName);
        if (file.exists()) {
            deleteFile(file);
        }
        writeLauncherMarker();

        // Each process start returns an unlocked children lock to the locked state.
        if (ChildrenLock.isUnlocked(appContext)) {
            ChildrenLock.setChildrenLockUnlocked(appContext, false);
        }

        initPlaceholder();
    }

    @Override
    public void onTerminate() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so that case is ignored and super.onTerminate still runs.
        try {
            this.unregisterReceiver(this.exitReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        super.onTerminate();
    }

    private void initPlaceholder() {

    }

}
