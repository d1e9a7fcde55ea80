/*
 * Measures the filesystem that holds the download root and keeps total, available and used bytes
 * in static fields. refreshStorage queries StatFs on that root when external storage reports
 * "mounted", falls back to the external storage root, and zeroes all three on a second failure or
 * when storage is not mounted. getAvailableBytes refreshes before every read, and the Context
 * argument is unused.
 */
package com.sysato.download.task;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.sysato.tv.settings.Preferences;

public class StorageInfo {
    private static long totalBytes = 0L;
    private static long availableBytes = 0L;
    private static long usedBytes = 0L;

    public StorageInfo() {
    }

    public static void refreshStorage(Context context) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            StatFs statFs = null;

            try {
                statFs = new StatFs(Preferences.getDeviceInfo());
                // Both factors are cast to long before multiplying: 4096-byte blocks times
                // 1,000,000 blocks is 4,096,000,000, beyond int's maximum.
                availableBytes = (long)statFs.getBlockSize() * (long)statFs.getAvailableBlocks();
                totalBytes = (long)statFs.getBlockSize() * (long)statFs.getBlockCount();
                usedBytes = totalBytes - availableBytes;
            } catch (Exception e) {
                // Fall back to the external storage root
                try {
                    statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                    availableBytes = (long)statFs.getBlockSize() * (long)statFs.getAvailableBlocks();
                    totalBytes = (long)statFs.getBlockSize() * (long)statFs.getBlockCount();
                    usedBytes = totalBytes - availableBytes;
                } catch (Exception e1) {
                    usedBytes = 0L;
                    totalBytes = 0L;
                    availableBytes = 0L;
                }
            }
        } else {
            usedBytes = 0L;
            totalBytes = 0L;
            availableBytes = 0L;
        }

    }

    public static long getAvailableBytes(Context context) {
        refreshStorage(context);
        return availableBytes;
    }
}
