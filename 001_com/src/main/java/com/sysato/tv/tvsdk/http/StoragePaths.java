/*
 * Holds process-wide storage paths in static fields. init fills them from external storage and
 * stored preferences, creating each directory it resolves. Until init runs with storage mounted,
 * every path field except cachePath stays unset. getCachePath and getDownloadPath fall back to
 * cacheRoot and downloadRoot when no preference is stored.
 */
package com.sysato.tv.tvsdk.http;

import android.content.Context;
import android.os.Environment;

import com.bravovio.util.PrefsUtil;

import java.io.File;

public class StoragePaths {

	public static String downloadRoot;
	public static String cacheRoot;
	public static String rootDir;
	public static String downloadDir;
	public static String cacheDir;

	public static String cachePath;
	/**
	 * Set by init; true only when getExternalStorageState equals MEDIA_MOUNTED.
	 */
	public static boolean externalMounted;

	public static String getRootDir() {
		String path = Environment.getExternalStorageDirectory().getPath() + "/sysato/remote_sdk";
		
		if (path != null) {
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		
		return path;
	}
	
    public static void init(Context context) {
    	// cacheRoot may not be assigned yet on the first call, so this lookup's default is its
    	// current value. The mounted branch recomputes cachePath after setting cacheRoot.
    	cachePath = getCachePath(context);
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            externalMounted = true;
            
            downloadRoot = Environment.getExternalStorageDirectory().getPath()
					+ "/sysato/remote_sdk/download/";
    		cacheRoot = Environment.getExternalStorageDirectory().getPath()
    				+ "/sysato/remote_sdk/cache/";
    		
            rootDir = getRootDir();
            
            cacheDir = getCachePath(context);
            cachePath = cacheDir;
            downloadDir = getDownloadPath(context);
        } else {
            externalMounted = false;
        }
    }

    public static String getCachePath(Context context) {
    	// Prefers the stored cache_path preference and creates the directory if missing; no
    	// directory is created when both the preference and cacheRoot are null.
    	String cachePath = PrefsUtil.getString(context, "cache_path", cacheRoot);
    	
    	if (cachePath != null) {
			File file = new File(cachePath);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
    	return cachePath;
    }
    
    public static String getDownloadPath(Context context) {
    	String downloadPath = PrefsUtil.getString(context, "download_path", downloadRoot);
    	
    	if (downloadPath != null) {
			File file = new File(downloadPath);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
    	return downloadPath;
    }
}
