/*
 * Collects device, app, network and storage details once into static fields and registers most of
 * them with HttpConnectUtils as default headers and query parameters. init must run before the
 * fields are read, and a second call returns at once. The advertising id is fetched on a
 * background thread, so adId and adTrackingLimited can still be unset after init returns, and
 * "_aid" is registered only when that thread gets a non-empty id. setAccessToken and setUdid can
 * be called at any time to add, replace or (for the token) remove their own defaults.
 */
package com.bravovio;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.bravovio.util.AdIdProvider;
import com.bravovio.util.AppTagHolder;
import com.bravovio.util.DeviceInfo;
import com.bravovio.util.PrefsUtil;
import com.bravovio.web.HttpConnectUtils;

import java.io.File;

public class ClientInfo {
	public static String udid;
	/** device channel */
	public static String channel;
	public static String adId;
	public static boolean adTrackingLimited;
	public static String androidId;
	/** CPU ARCHITECTURE */
	public static String cpuArch;
	public static String osVersion;
	public static String resolution;
	public static String simCarrier;
	public static String packageName;
	public static String appVersion;
	public static String accessToken;
	
	public static boolean wifiConnected;
	public static boolean mobileConnected;
	public static String networkType;
	
	public static boolean sdCardMounted;
	public static String externalDir;
	public static String cacheDir;
	public static String externalCacheDir;
	
	/** install referrer */
	public static String referrer;
	
	/**
	 * Makes init run once per loaded class; nothing here ever resets it.
	 */
	private static boolean initialized;
	
	private static String readReferrer(Context context) {
		return PrefsUtil.getString(context, "pref_referrer", null);
	}
	
	/**
	 * verPrefix is prepended to the app version for "Client-Version" and "_v"; tagStr names the
	 * folder under external storage.
	 */
	public static void init(final Context context, String verPrefix, String tagStr) {
		if(initialized) {
			return;
		}
		// Set before any work, so if a later step throws, another call still returns at once
		// instead of retrying.
		initialized = true;
		// A null or empty tag falls back to "sysato", which also names the external directory
		// built below.
		if (TextUtils.isEmpty(tagStr)) {
			tagStr = "sysato";
		}
		AppTagHolder.setAppTag(tagStr);
		//~ Identifies the channal name of this package
		channel = DeviceInfo.getSiteName(context);

		// Runs concurrently with the rest of init, so the defaults registered below can be added
		// before adId is known.
		new Thread(new Runnable() {
			@Override
			public void run() {
				AdIdProvider.AdIdInfo info = DeviceInfo.getNetworkDetails(context);
				if (info != null) {
					adId = info.getId();
					if(!TextUtils.isEmpty(adId)) {
						HttpConnectUtils.addDefaultQuery("_aid", adId);
					}
					adTrackingLimited = info.isLimitAdTrackingEnabled();
				}
			}
		}).start();
		
		androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		cpuArch = System.getProperty("os.arch");
		osVersion = DeviceInfo.getOsVersion();
		resolution = DeviceInfo.getScreenSize(context);
		simCarrier = DeviceInfo.getSimOperator(context);
		packageName = DeviceInfo.getPackageName(context);
		appVersion = DeviceInfo.getVersionName(context);
		// For example, verPrefix "beta-" and appVersion "1.2" give "beta-1.2"; a null or empty
		// prefix gives "1.2" alone.
		String ver;//version
		if (TextUtils.isEmpty(verPrefix)) {
			ver = appVersion;
		} else {
			ver = verPrefix +appVersion;
		}
		wifiConnected = DeviceInfo.isNetworkAvailable(context);
		mobileConnected = DeviceInfo.isWifiConnected(context);
		networkType = DeviceInfo.getNetworkType2(context);
		
		referrer = readReferrer(context);
		
		//~ externalDir + tagStr
		externalDir = Environment.getExternalStorageDirectory().getPath() + "/"+tagStr+"/";
		cacheDir = context.getCacheDir().getAbsolutePath()+"/";
		// From API 19 the second entry of getExternalCacheDirs, a secondary volume, is used; with
		// one entry or a null second entry, externalCacheDir stays null.
		if (Build.VERSION.SDK_INT >= 19) {  // Build.VERSION_CODES.KITKAT
			File[] paths = context.getExternalCacheDirs();
			if(paths.length > 1 && paths[1] != null) {
				externalCacheDir = paths[1].getAbsolutePath();
				// Cuts the path right after the package name and adds a slash, so
				// ".../Android/data/com.x.app/cache" becomes ".../Android/data/com.x.app/";
				// otherwise "sysato/" is added with exactly one separating slash.
				if(externalCacheDir.contains(packageName)) {
					externalCacheDir = externalCacheDir.substring(0, externalCacheDir.lastIndexOf(packageName)+packageName.length())+"/";
				} else if(externalCacheDir.endsWith("/")) {
					externalCacheDir = externalCacheDir + "sysato/";
				} else {
					externalCacheDir = externalCacheDir + "/sysato/";
				}
				DeviceInfo.isWritablePath(externalCacheDir);
			}
		} else {
			// get writable external storage path
			String path = DeviceInfo.findWritableStoragePath(packageName);
			// A null result leaves externalCacheDir null.
			if (path != null) {
				if (DeviceInfo.isWritablePath(path)) {// /mnt/sdcard/
					// A writable path that lacks the package name gets a "/sysato/" subfolder; one
					// that has it is used as it is.
					if(!path.contains(packageName)) {
						path = path+"/sysato/";
					}
					externalCacheDir = path;
				} else {// /mnt/sdcard/Android/data/
					// If the found path cannot be written, the app's folder under Android/data on
					// it is tried, and it is used only if that is writable.
					path += "/Android/data/" + packageName + "/";// judge "Android/data/packagename" is able to write
					if (DeviceInfo.isWritablePath(path)) {
						externalCacheDir = path;
					}
				}
			}
		}
		
		// After init, sdCardMounted is kept current by the media receiver in SdkApplication.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			sdCardMounted = true;
			File path = new File(externalDir);
			if(!path.exists()) {
				path.mkdirs();
			}
		} else {
			sdCardMounted = false;
		}
		
		// Each value is registered both as a header and as a query parameter; the SIM carrier and
		// referrer are skipped when empty, while the others are added whatever their value.
		HttpConnectUtils.addDefaultHeader("Client-Brand", Build.MANUFACTURER);
		HttpConnectUtils.addDefaultQuery("_brand", Build.MANUFACTURER);
		HttpConnectUtils.addDefaultHeader("Client-Device", Build.MODEL);
		HttpConnectUtils.addDefaultQuery("_model", Build.MODEL);
		HttpConnectUtils.addDefaultHeader("Client-Os", osVersion);
		HttpConnectUtils.addDefaultQuery("_ov", osVersion);
		HttpConnectUtils.addDefaultHeader("Client-Cpu", cpuArch);
		HttpConnectUtils.addDefaultQuery("_cpu", cpuArch);
		HttpConnectUtils.addDefaultHeader("Client-Resolution", resolution);
		HttpConnectUtils.addDefaultQuery("_resolution", resolution);
		HttpConnectUtils.addDefaultHeader("Client-Package", packageName);
		HttpConnectUtils.addDefaultQuery("_package", packageName);
		HttpConnectUtils.addDefaultHeader("Client-Version", ver);
		HttpConnectUtils.addDefaultQuery("_v", ver);
		//~ Add channal name of this package
		HttpConnectUtils.addDefaultHeader("Client-Source", channel);
		HttpConnectUtils.addDefaultQuery("_channel", channel);
		if (!TextUtils.isEmpty(simCarrier)) {
			HttpConnectUtils.addDefaultHeader("Client-Sim", simCarrier);
			HttpConnectUtils.addDefaultQuery("_carrier", simCarrier);
		}
		HttpConnectUtils.addDefaultHeader("Client-AndroidId", androidId);
		HttpConnectUtils.addDefaultQuery("_android_id", androidId);
		// "_network" has no header counterpart; SdkApplication replaces it on each connectivity
		// change.
		HttpConnectUtils.addDefaultQuery("_network", networkType);
		if (!TextUtils.isEmpty(referrer)) {
			HttpConnectUtils.addDefaultQuery("_referrer", referrer);
		}
	}
	
	/**
	 * A null or empty token removes both defaults instead of registering empty values.
	 */
	public static void setAccessToken(String accessToken) {
		ClientInfo.accessToken = accessToken;
		if (!TextUtils.isEmpty(accessToken)) {
			HttpConnectUtils.addDefaultHeader("Access-Token", accessToken);
			HttpConnectUtils.addDefaultQuery("access_token", accessToken);
		} else {
			HttpConnectUtils.removeDefaultHeader("Access-Token");
			HttpConnectUtils.removeDefaultQuery("access_token");
		}
	}
	/**
	 * Unlike setAccessToken there is no empty check, so a null or empty udid is passed on as
	 * given.
	 */
	public static void setUdid(String udid) {
		ClientInfo.udid = udid;
		HttpConnectUtils.addDefaultHeader("Client-Uid", udid);
		HttpConnectUtils.addDefaultQuery("_udid", udid);
	}
}
