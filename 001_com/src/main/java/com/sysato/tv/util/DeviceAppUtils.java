/*
 * Helpers for a TV client: number, duration, date and rating formatting, membership-expiry checks,
 * click throttling, MAC and IPv4 lookup, and app install, uninstall and lookup through the package
 * manager. The recent-app and launcher-app lists are built on a "tvbox" TaskExecutor thread by two
 * private BackgroundTask loaders, which deliver their results through a ListCallback or an
 * AppListCallback once the whole list is built. Expiry checks read the stored user profile from
 * Preferences. The only shared mutable state is lastClickTime, which is guarded by the class lock
 * in isRapidClick.
 */
package com.sysato.tv.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.sysato.db.RecentUseAppDb.RecentAppDao;
import com.sysato.db.RecentUseAppDb.RecentUseAppInfo;
import com.sysato.tv.helper.PackageInstalledChecker;
import com.sysato.tv.models.api.AppLaunchInfo;
import com.sysato.tv.models.api.user.ApiUserProfile;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.settings.Preferences;
import com.bravovio.task.BackgroundTask;
import com.bravovio.task.TaskExecutor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

public class DeviceAppUtils {
    private static String TAG = DeviceAppUtils.class.getCanonicalName();
    /**
     * Package names left out of the installed-app list by InstalledAppsLoader, whatever the
     * skipBlocked setting.
     */
    private static final String[] SYSTEM_PACKAGES = {
            "com.rockchip.settings", "com.android.settings",
            "com.sysato.tvbox_launcher", "com.sysato.installapk",
            "com.sysato.tvbox"
    };
    /**
     * Keeps one digit after the point and at least one before it, so 8 gives "8.0" and 7.46 gives
     * "7.5".
     */
    private static DecimalFormat ratingFormat = new DecimalFormat("#0.0");

    /**
     * Linear search by episode id; -1 means the video or its episode array is null, or no episode
     * has that id.
     */
    public static int findEpisodeIndex(VideoInfo info, int episodeId) {
        if (info == null || info.episodes == null) {
            return -1;
        }
        VideoInfo.Episode[] episodes = info.episodes;
        for (int i = 0; i < episodes.length; i++) {
            if (episodes[i].id == episodeId) {
                return i;
            }
        }
        return -1;
    }

    public static int parseInt(String value) {
        return parseIntOrDefault(value, 0);
    }

    /**
     * Falls back to defaultValue for null, empty or non-numeric text, since Integer.parseInt
     * throws NumberFormatException for all three.
     */
    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static Drawable loadAppIcon(PackageManager packageManager,
                                       String packageName) {
        try {
            return packageManager.getApplicationInfo(packageName, 0)
                    .loadIcon(packageManager);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

	
    /**
     * The resource string is formatted with an empty argument, and the actor names, each followed
     * by a space, are appended after it.
     */
    public static Spanned buildActorText(Activity activity, int resId,
            VideoInfo.Person[] actors) {
        String text = activity.getString(resId, new Object[] { "" });
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        if (actors != null && actors.length > 0) {
            for (VideoInfo.Person actor : actors) {
                builder.append(actor.name).append(' ');
            }
            // Removes the last trailing space; this only runs when at least one name was appended,
            // so the builder is never shortened below the prefix.
            builder.delete(builder.length() - 1, builder.length());
        }
        return builder;
    }

	
	/**
	 * Prefers the HWaddr line of "busybox ifconfig" and returns the address as bare hex digits
	 * with no separators.
	 */
	public static String getMacAddress(){

		String str="";

		str = runCommandFindLine("busybox ifconfig","HWaddr");

		// A null result (no matching line), an empty result (the command failed), an all-zero
		// address or any dash falls back to the eth0 sysfs file.
		if(TextUtils.isEmpty(str)||str.startsWith("00-00-00-00-00")||str.contains("-")){

			try {
				// The address file holds colon-separated hex, such as "aa:bb:cc:dd:ee:ff" plus a
				// newline; uppercasing it, keeping 17 characters and removing the colons gives
				// "AABBCCDDEEFF".
				str = readFileToString("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);

				str=str.replace(":","");

			} catch (IOException e) {

				str="";

			}

			return str;

		}

		if(str.length()>0 && str.contains("HWaddr")){

			// Takes the text after "HWaddr" up to, but not including, the line's last character.
			// For "...HWaddr AA:BB:CC:DD:EE:FF " this leaves " AA:BB:CC:DD:EE:FF".
			str =str.substring(str.indexOf("HWaddr")+6, str.length()-1);

			if(str.length()>1){

				str=str.replaceAll(" ","");

				String mac = "";

				String macTmp[] ;

				// Splitting on colons and joining the pieces again removes the separators, giving
				// "AABBCCDDEEFF".
				macTmp= str.split(":");

				for (int i = 0; i < macTmp.length; i++){

					mac +=macTmp[i];

				}

				str=mac;

			}

		}

		return str;

	}
	/**
	 * Reads the whole file in 1024-character chunks and returns its text unchanged, including any
	 * trailing newline.
	 */
	private static  String readFileToString(String fileName) throws IOException {
		StringBuffer mapPathStr = new StringBuffer(1000);
		BufferedReader readVersion = new BufferedReader(
				new FileReader(fileName));
		char[] buf = new char[1024];
		int numRead = 0;
		while ((numRead = readVersion.read(buf)) != -1) {
			mapPathStr.append(String.valueOf(buf, 0, numRead));
		}
		readVersion.close();
		return mapPathStr.toString();
	}

	/**
	 * Returns the first output line that contains pick, null if no line does, or "" if starting or
	 * reading the process throws.
	 */
	private static String runCommandFindLine(String command, String pick) {

		String line=null;
		Process proc = null;
		BufferedReader buff = null;

		try {

			Runtime runtime = Runtime.getRuntime();

			proc = runtime.exec(command); // 这句话就是shell与高级语言间的调用
			InputStreamReader liss = new InputStreamReader(proc.getInputStream());// 这个东西就是你在shell窗口中看到的内容，可以从liss中取得
			buff = new  BufferedReader(liss);
			while ( (line = buff.readLine()) != null){//readLine()方法每次读取一行

				if (line.contains(pick)) {

					break;

				}

			}

		} catch (Exception e) {

			e.printStackTrace();

			line="";

		} finally {
			if (buff != null) {
				try {
					buff.close();
				} catch (IOException e) {
				}
			}
			if (proc != null) {
				proc.destroy();
			}
		}
		return line;

	}
    /**
     * Turns milliseconds into "mm:ss", or into "hh:mm:ss" from one hour up. For example, 65000
     * gives "01:05" and 3725000 gives 3725 s, which is "01:02:05".
     */
    public static String formatDuration(long duration) {
        if (duration == 0) {
            return "00:00";
        }

        int seconds = (int) (duration / 1000);
        int hours = seconds / 3600;
        int minitues = (seconds % 3600) / 60;
        seconds = seconds % 60;

        return hours == 0 ? String.format("%02d:%02d", minitues, seconds)
                : String.format("%02d:%02d:%02d", hours, minitues, seconds);
    }

    /**
     * Builds launcher entries from the recent-use database rows, in the order the cursor returns
     * them.
     */
    private static class RecentAppsLoader extends BackgroundTask {
        private PackageManager packageManager;
        private Context context;
        private ListCallback callback;
        private int flag;

        private RecentAppsLoader(Context context, PackageManager packageManager,int flag,
                                 ListCallback callback) {
            this.context = context;
            this.packageManager = packageManager;
            this.flag = flag;
            this.callback = callback;
        }

        @Override
        protected void runTask() {
        	// Uses the context's PackageManager to load icons.
        	PackageManager packageManager = context.getPackageManager();
            ArrayList<RecentUseAppInfo> recentUseApps = new ArrayList<RecentUseAppInfo>();
            ArrayList<AppLaunchInfo> recentApps = new ArrayList<AppLaunchInfo>();

            Cursor cursor = RecentAppDao.getRecentCursor();

            if (cursor != null) {
                // Walks exactly getCount() rows, converting each with RecentAppDao.toInfo before
                // advancing; the cursor is closed once all rows are read.
                cursor.moveToFirst();

                for (int i = 0; i < cursor.getCount(); i++) {//表中的行数
                	recentUseApps.add(RecentAppDao.toInfo(cursor));
                    cursor.moveToNext();
                }
                cursor.close();

            }

            
            for (int i = 0; i < recentUseApps.size(); i++) {
                RecentUseAppInfo item = recentUseApps.get(i);

                // title carries the stored label and subtitle the package name; the icon stays
                // null if the package is no longer installed.
                AppLaunchInfo model = new AppLaunchInfo();
                model.title = item.label;
                model.subtitle = item.packageName;
                model.icon = loadAppIcon(packageManager, item.packageName);
                recentApps.add(model);

            }

            callback.onListLoaded(recentApps);
        }
    }

    /**
     * Lists every activity that appears in the launcher and turns each one into an AppLaunchInfo
     * with an explicit component intent.
     */
    private static class InstalledAppsLoader extends BackgroundTask {
        private PackageManager packageManager;
        private AppListCallback callback;
        private boolean skipBlocked;
        private int mode;

        private InstalledAppsLoader(PackageManager packageManager,
                                    boolean skipBlocked, int mode, AppListCallback callback) {
            this.packageManager = packageManager;
            this.skipBlocked = skipBlocked;
            this.mode = mode;
            this.callback = callback;
        }



        private boolean isSystemApp(PackageInfo pInfo) {
            return ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
        }

        private static boolean containsPackage(String target, String[] packages) {
            for (String pkg : packages) {
                if (pkg.equals(target)) {
                    return true;
                }
            }
            return false;
        }

        private boolean isUpdatedSystemApp(PackageInfo pInfo) {
            return ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
        }

        /**
         * An app counts as third party only when it has neither the system flag nor the
         * updated-system flag.
         */
        private boolean isThirdParty(PackageInfo info) {
            return !isSystemApp(info) && !isUpdatedSystemApp(info);
        }

        @Override
        protected void runTask() {
            PackageManager manager = packageManager;
            String[] excludes = SYSTEM_PACKAGES;
            ArrayList<AppLaunchInfo> apps = new ArrayList<AppLaunchInfo>();
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Each launcher activity is a separate entry, so a package with two launcher
            // activities appears twice.
            List<ResolveInfo> mAllApps = manager.queryIntentActivities(intent,
                    0);
            for (ResolveInfo resolveInfo : mAllApps) {
                String packageName = resolveInfo.activityInfo.packageName;

                // With skipBlocked set, a package is also skipped when PackageInstalledChecker
                // reports it as installed.
                if (containsPackage(packageName, excludes) ||
                        skipBlocked && PackageInstalledChecker.isPackageInstalled(packageName)) {
                    continue;
                }


                AppLaunchInfo app = new AppLaunchInfo();
                app.subtitle = packageName;
                app.icon = resolveInfo.activityInfo.loadIcon(manager);
                app.title = resolveInfo.activityInfo.loadLabel(manager)
                        .toString();
                // count carries the caller's mode value unchanged.
                app.count = mode;
                String className = resolveInfo.activityInfo.name;
                app.intent = new Intent().setComponent(new ComponentName(
                        packageName, className));

                // selected marks system and updated-system apps; a lookup failure is only logged
                // and leaves the flag unset.
                try {
                    if (!isThirdParty(
                            manager.getPackageInfo(app.subtitle, 0))) {
                        app.selected = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

				// type holds versionCode and packageName holds versionName; if the package cannot
				// be found they become -1 and "1.0.0".
				try {
					app.type= manager.getPackageInfo(packageName, 0).versionCode;
					app.packageName=manager.getPackageInfo(packageName, 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					app.type=-1;
					app.packageName="1.0.0";
				}


                apps.add(app);
            }


            // The callback runs once, on the executor thread, with the full list.
            callback.onAppsLoaded(apps);
        }
    }

	/**
	 * Opens the system uninstall screen for the package; confirming the uninstall is left to that
	 * screen.
	 */
	public static void uninstallApp(Context context,String packageName) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_DELETE);
		intent.setData(Uri.parse("package:" + packageName));
		context.startActivity(intent);
	}

    public static void loadRecentApps(Context context, PackageManager packageManager,int flag,
                                      ListCallback listener) {
        TaskExecutor.execute("tvbox", new RecentAppsLoader(context,
                packageManager, flag,listener));
    }


	public static void installApk(Context context,String file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + file), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

    /**
     * Same as the four-argument form, with no extra skipping and mode 0.
     */
    public static void loadInstalledApps(PackageManager packageManager,
                                         AppListCallback listener) {
        loadInstalledApps(packageManager, false, 0, listener);
    }

    public static void loadInstalledApps(PackageManager packageManager,
                                         boolean excludeInstalled, int mode, AppListCallback listener) {
        TaskExecutor.execute("tvbox", new InstalledAppsLoader(
                packageManager, excludeInstalled, mode, listener));
    }

    /**
     * Does nothing when view is null.
     */
    public static void setFormattedText(TextView view, float value) {
        if (view != null) {
            view.setText(ratingFormat.format(value));
        }
    }

    /**
     * VIP status needs a stored profile whose vipExpireTime is still in the future.
     */
    public static boolean isVipUser(Context context) {
        ApiUserProfile.UserInfo info = Preferences.getUserInfo(context);
        if (info != null) {
            return isNotExpired(info.vipExpireTime);
        }
       return false;
    }

    /**
     * Reads bangtvExpireTime instead of vipExpireTime, with the same rules.
     */
    public static boolean isSvipUser(Context context) {
        ApiUserProfile.UserInfo info = Preferences.getUserInfo(context);
        if (info != null) {
            return isNotExpired(info.bangtvExpireTime);
        }

        return false;
    }

    /**
     * expiredTime is in epoch seconds and is compared with the current time in seconds; zero or a
     * negative value always counts as expired.
     */
    public static boolean isNotExpired(long expiredTime) {
        if (expiredTime > 0) {
            try {
                long currentTime = new Date().getTime() / 1000;
                if (expiredTime > currentTime) {
                    return true;
                }
            } catch (Exception e) {

            }
        }
        return false;
    }

    public static boolean isFeatureEnabled() {
        return false;
    }
    
    
	/**
	 * Format timestamp to date to yyyy-MM-dd
	 */
	public static String formatDate(long stamp) {
		// The stamp is in seconds and is multiplied by 1000 for Date. The date is formatted in the
		// device's default time zone, and the method returns null if formatting fails.
		String date = null;
		try {
			date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(stamp * 1000L));
		} catch (Exception e) {
			Log.e(TAG, "isVip: e=" + e);
		}
		return date;
	}

    public static void reportEvent(String name, String video) {
    }

    public interface AppListCallback {
        public void onAppsLoaded(ArrayList<AppLaunchInfo> apps);
    }

    private static long lastClickTime;   
    /**
     * Returns true when called less than 500 ms after the last accepted click. A rejected click
     * does not move lastClickTime: after an accepted click at t=1000, a call at t=1300 returns
     * true and a call at t=1600 returns false and records 1600.
     */
    public synchronized static boolean isRapidClick() {
    	long time = System.currentTimeMillis();   
    	if ( time - lastClickTime < 500) {   
    		return true;   
    	}   
    	lastClickTime = time;   
    	return false;   
    }


    
    /**
     * Returns null when the package is not installed, has no launcher activity, or any step before
     * the return throws.
     */
    public static AppLaunchInfo getLauncherAppInfo(Context context,String pkgName){
        try
        {
            PackageManager manager = context.getPackageManager();
            PackageInfo pkgInfo = manager.getPackageInfo(pkgName, 0);

            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            // Retrieve all activities that can match the given intent
            mainIntent.setPackage(pkgInfo.packageName);
            List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(mainIntent, 0);

            // Make sure the package is found
            if (resInfo.iterator().hasNext())
            {
                // Get first match found
                ResolveInfo ri = resInfo.iterator().next();
                // Filled the same way as InstalledAppsLoader entries: the first launcher activity,
                // count 0, and versionCode/versionName in type/packageName.
                AppLaunchInfo app = new AppLaunchInfo();
                app.subtitle = pkgName;
                app.icon = ri.activityInfo.loadIcon(manager);
                app.title = ri.activityInfo.loadLabel(manager)
                        .toString();
                app.count = 0;
                String className = ri.activityInfo.name;
                
                app.intent = new Intent().setComponent(new ComponentName(
                		pkgName, className));

    			try {
    				app.type= manager.getPackageInfo(pkgName, 0).versionCode;
    				app.packageName=manager.getPackageInfo(pkgName, 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					app.type=-1;
					app.packageName="1.0.0";
				}
    			
                if (pkgName != null) {
                    try {
                        // 使用反射机制得到缓存的大小
                        Method method = manager.getClass()
                                .getMethod("getPackageSizeInfo", String.class,
                                        IPackageStatsObserver.class);
                        // getPackageSizeInfo is looked up and called through reflection with a
                        // CacheSizeObserver that is given app; if that fails, the error is logged
                        // and app is still returned.
                        method.invoke(manager, pkgName, new CacheSizeObserver(app));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return app;
            }
        } catch (Exception e) { }

        return null;

    }
    /**
     * Formats the hardware address of the interface that owns the first IPv4 address as
     * colon-separated uppercase hex, or returns "" if any step throws.
     */
    public static String getNetworkMacAddress(){
		String macStr = "";
		try {
			InetAddress inetaddr = getLocalInetAddress();
			byte[] buffer = NetworkInterface.getByInetAddress(inetaddr).getHardwareAddress();
			StringBuffer Mac = new StringBuffer();
			String stmp = "";
			int i = 0;
			for (; i < buffer.length; i++) {
				if (i != 0) {
					Mac.append(':');
				}
				stmp = Integer.toHexString(buffer[i] & 0xFF);
				// Pads single hex digits with a leading zero, so byte 0x0A gives "0a", which later
				// becomes "0A".
				Mac.append(stmp.length() == 1 ? 0 + stmp : stmp);
			}
			macStr = Mac.toString().toUpperCase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return macStr;
	}
	
	/**
	 * 获取本机的IP(如果获取得到的话)
	 */
	protected static InetAddress getLocalInetAddress(){
		InetAddress ip = null;
		try {
			Enumeration<NetworkInterface> en_netInterface = NetworkInterface.getNetworkInterfaces();
			NetworkInterface ni;
			Enumeration<InetAddress> en_ip;
			while (en_netInterface.hasMoreElements() ) {
				ni = en_netInterface.nextElement();
				en_ip = ni.getInetAddresses();
				while (en_ip.hasMoreElements()) {
					ip = en_ip.nextElement();
					if (!ip.isLoopbackAddress() && ip.getHostAddress().indexOf(":") == -1) {
						break;
					} else {
						// Clearing ip after each rejected address makes the outer check stop only
						// on an accepted address.
						ip = null;
					}
				}

				if (ip != null) {
					break;
				}

			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return ip;
	}
	
}
