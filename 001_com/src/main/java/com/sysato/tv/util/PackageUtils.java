/*
 * Wraps PackageManager lookups for installed apps. Presence and version checks scan the full
 * installed list, while launching and AppLaunchInfo building resolve the package's launcher
 * activities and use the first one. A successful launch is recorded through RecentAppDao with
 * label, package and time, the same record AppLauncher.launchApp writes.
 */
package com.sysato.tv.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.sysato.db.RecentUseAppDb.RecentAppDao;
import com.sysato.db.RecentUseAppDb.RecentUseAppInfo;
import com.sysato.tv.models.api.AppLaunchInfo;

import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;

public class PackageUtils {
    /**
     * Linear scan over every installed package; a null pkgName yields false.
     */
    public static boolean isInstalled(Context context, String pkgName) {
        boolean isExist = false;
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pkgList = packageManager.getInstalledPackages(0);
        for (PackageInfo pi : pkgList) {
            if (pkgName != null && pkgName.equals(pi.packageName)) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    public static boolean isInstalledWithVersion(Context context, String pkgName, String version) {
        boolean isExist = false;
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pkgList = packageManager.getInstalledPackages(0);
        for (PackageInfo pi : pkgList) {
            if (pkgName != null && pkgName.equals(pi.packageName)) {
                // Compares versionName as a string, so 2.1 does not match 2.1.0; version must be
                // non-null once the package is found.
                if (version.equals(pi.versionName)) {
                    isExist = true;
                    break;
                }
            }
        }
        return isExist;
    }

    /**
     * Returns false when the package is unknown or has no launcher activity, true after the start
     * and the recent-app insert.
     */
    public static boolean launchPackage(Context context, String pkgName) {
        PackageManager pkgMag = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pkgMag.getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        if (pi == null) return false;

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(pi.packageName);

        PackageManager pManager = context.getPackageManager();
        List<ResolveInfo> apps = pManager.queryIntentActivities(intent, 0);

        if (apps != null && apps.size() != 0) {
            // When several launcher activities exist, the first resolved one is used.
            ResolveInfo ri = apps.iterator().next();
            if (ri != null) {
                String pn = ri.activityInfo.packageName;
                String className = ri.activityInfo.name;
                Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                // NEW_TASK lets a non-activity context start the app.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);

                ComponentName cn = new ComponentName(pn, className);

                launchIntent.setComponent(cn);
                context.startActivity(launchIntent);

                RecentUseAppInfo appInfo = new RecentUseAppInfo();
                appInfo.label = ri.activityInfo.loadLabel(context.getPackageManager()).toString();
                appInfo.packageName = pn;
                appInfo.lastUseTime = System.currentTimeMillis();

                RecentAppDao.insert(appInfo);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null when the package is missing, has no launcher activity, or any exception is
     * thrown; subtitle holds the package name.
     */
    public static AppLaunchInfo getAppInfo(Context context, String pkgName) {
        try {
            PackageManager pkgMag = context.getPackageManager();
            PackageInfo pi = pkgMag.getPackageInfo(pkgName, 0);

            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(pi.packageName);

            PackageManager pManager = context.getPackageManager();
            List<ResolveInfo> apps = pManager.queryIntentActivities(intent, 0);

            Iterator iIterator = apps.iterator();

            if (iIterator.hasNext()) {
                ResolveInfo ri = (ResolveInfo) iIterator.next();
                AppLaunchInfo appInfo = new AppLaunchInfo();
                appInfo.subtitle = pkgName;
                appInfo.icon = ri.activityInfo.loadIcon(pkgMag);
                appInfo.title = ri.activityInfo.loadLabel(pkgMag).toString();
                String cn = ri.activityInfo.name;
                // Explicit component of the first launcher activity, with no action or flags set.
                appInfo.intent = new Intent().setComponent(new ComponentName(pkgName, cn));
                // type receives the versionCode and packageName receives the versionName; if these
                // lookups throw, -1 and 1.0.0 are used instead.
                try {
                    appInfo.type = pkgMag.getPackageInfo(pkgName, 0).versionCode;
                    appInfo.packageName = pkgMag.getPackageInfo(pkgName, 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    appInfo.type = -1;
                    appInfo.packageName = "1.0.0";
                }
                return appInfo;
            }
        }catch (Exception e) {
            e.printStackTrace();

        }

        return null;
    }

    /**
     * intentUri must be non-null and an empty string does nothing; only URISyntaxException is
     * caught, so ActivityNotFoundException from startActivity reaches the caller.
     */
    public static void openUri(Context context, String intentUri){
        if(!intentUri.isEmpty()){
            try {
                Intent intent = Intent.parseUri(intentUri, 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }
}
