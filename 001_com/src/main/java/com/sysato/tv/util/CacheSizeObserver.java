/*
 * Receives package size statistics from the platform stats callback. When it is built with an
 * AppLaunchInfo, it stores the sum of the cache, code and data sizes in that object's timestamp
 * field.
 */
package com.sysato.tv.util;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;

import com.sysato.tv.models.api.AppLaunchInfo;

public class CacheSizeObserver extends IPackageStatsObserver.Stub {
    private AppLaunchInfo info;

    public CacheSizeObserver(AppLaunchInfo info) {
        super();
        this.info = info;
    }


    @Override
    public void onGetStatsCompleted(PackageStats packageStats, boolean succeeded) {
        if (info == null) {
            long cacheSize = packageStats.cacheSize;
            long codeSize = packageStats.codeSize;
            long dataSize = packageStats.dataSize;
        } else {
            // Stores the plain sum in bytes, e.g. 1,000 + 20,000 + 5,000 gives 26,000.
            info.timestamp = packageStats.cacheSize + packageStats.codeSize + packageStats.dataSize;
        }
    }

}
