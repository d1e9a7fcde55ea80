/*
 * Static helpers that read facts about the device and app: OS version, network state and type,
 * Wi-Fi IP and MAC, telephony identifiers, screen size, version name, a channel name and writable
 * storage locations. The methods are independent of each other. isWritablePath delegates to
 * isWritableDir. getSiteName checks a value cached through PrefsUtil before reading manifest
 * meta-data, and caches what it finds. findWritableStoragePath and listStoragePaths both run the
 * shell command "mount" and parse each output line by single spaces, taking column 0 as the device
 * and column 1 as the mount point. Most methods turn a null context, a missing permission or an
 * exception into "", false or null instead of throwing.
 */
package com.bravovio.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * 设备信息
 */
public class DeviceInfo {
	/**
	 * 获取系统版本号<br>
	 */
	public static String getOsVersion() {
		// No separator is inserted, so a release of "9" gives "Android9".
		return "Android" + Build.VERSION.RELEASE;
	}

	/**
	 * 是否有网络(wifi,2G,3G)<br>
	 */
	@SuppressLint("MissingPermission")
	public static boolean isNetworkAvailable(Context context) {
		if (context == null) {
			return false;
		}

		// Without ACCESS_NETWORK_STATE the connectivity query cannot be made, so the device is
		// reported as having no network.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}

		try {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Every network type is listed, and the first one in CONNECTED state makes the result
			// true.
			NetworkInfo[] infos = manager.getAllNetworkInfo();
			if (infos == null) {
				return false;
			}

			for (NetworkInfo networkInfo : infos) {
				if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		} catch (Exception e) {
			// Any failure, such as a null ConnectivityManager, counts as no network.
			return false;
		}

		return false;
	}

     /**
     * 判断目录是否可写<br> 
     */
    public static boolean isWritableDir(File dir) {
        if (dir == null) {
            return false;
        }

        boolean result = false;

        // A missing path, a non-directory or an unwritable directory gets one mkdirs attempt.
        // mkdirs returns false when the path already exists, so an existing read-only directory or
        // a plain file ends here with false.
        if (dir.exists() == false || dir.isDirectory() == false || dir.canWrite() == false) {
            if (dir.mkdirs() == false) {
                return false;
            }
        }

        // Writability is confirmed by really creating and deleting a probe subdirectory named
        // test_tmp, not by trusting canWrite alone.
        String testDirPath = dir.getAbsolutePath() + "/" + "test_tmp";
        File testDir = new File(testDirPath);
        // A leftover probe must be removed first. Otherwise mkdirs below would return false for
        // the existing directory and the dir would be reported unwritable.
        if (testDir.exists() == true && testDir.delete() == false) {
            return false;
        }

        // True only when the probe is both created and deleted.
        if (testDir.mkdirs() == true && testDir.delete() == true) {
            result = true;
        }

        return result;
    }

    /**
     * 判断目录是否可写<br> 
     */
    public static boolean isWritablePath(String path) {
        // Null or empty paths return false without touching the file system.
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        return isWritableDir(new File(path));
    }

	/**
	 * 寻找可写的存储路径<br> 
	 * @return 返回外部存储的可写路径;如果没有则返回null
	 */
    public static String findWritableStoragePath(String strCompanyName) {
        String strInternalStoragePath = null;
        String strExternalStoragePath = null;
        // Primary external storage with any trailing slash stripped. It is compared against mount
        // points so that the built-in storage is not reported again.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();

        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        strInternalStoragePath = path;

        try {
            Runtime runtime = Runtime.getRuntime();
            // Each output line is split on single spaces. For example, "/dev/block/x
            // /storage/sdcard1 vfat rw" yields device "/dev/block/x" and mount point
            // "/storage/sdcard1".
            Process proc = runtime.exec("mount");
            InputStream is = proc.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            String line;
            BufferedReader br = new BufferedReader(isr);
			// path1 holds the mount point of the last card found unwritable even in its app
			// subdirectory. A later line whose column 0 equals it is a re-mount of that directory,
			// and that line's mount point becomes the result.
			String path1 = null;
			String[] mountInfo1;
            try {
            while ((line = br.readLine()) != null) {
                // The "secure" and "asec" tests are substring matches anywhere in the line, not
                // only in the filesystem column.
                if (line.contains("secure")) {
                    continue;
                }

                if (line.contains("asec")) {
                    continue;
                }

				// 该行的设备名为之前记录的不可写目录时，取其挂载点
				if (path1 != null && line.contains(path1)) {
					mountInfo1 = line.split(" ");
					// contains alone could match a longer path, so the trimmed device column must
					// equal path1 exactly.
					if (mountInfo1.length > 1 && path1.equals(mountInfo1[0].trim())) {
						strExternalStoragePath = mountInfo1[1];
					}
				}

                // Only fat-type lines (the substring also matches "vfat") under /mnt/ or /storage/
                // are candidates, and emulated storage is skipped.
                if (line.contains("fat") && (line.contains("/mnt/") || line.contains("/storage/"))) {
                    if (line.contains("emulated")) {
                        continue;
                    }
                    String columns[] = line.split(" ");
                    if (columns != null && columns.length > 1) {

                        String path_external = columns[1];
                        //去除重复统计的内部设备存储路径
                        if (strInternalStoragePath.trim().equals(path_external.trim())) {
                            continue;
                        }
                        // A writable mount root is taken as is. Otherwise
                        // <mount>/Android/data/<strCompanyName>/ is tried, and only if that also
                        // fails is the root remembered in path1. Each qualifying line overwrites
                        // the result, so the last match in the mount output wins.
                        if (new File(path_external).canWrite()) {
                            strExternalStoragePath = columns[1];
                        } else {
                            path_external += "/Android/data/" + strCompanyName + "/";
                            if (new File(path_external).canWrite()) {
                                strExternalStoragePath = path_external;
                            }else {
                                path1 = columns[1];
                            }
                        }
                    }
                }
                else if (line.contains("fuse") && (line.contains("/mnt/") || line.contains("/storage/"))) {
                    if (line.contains("emulated")) {
                        continue;
                    }
                    String columns[] = line.split(" ");
                    if (columns != null && columns.length > 1) {

                        String path_external = columns[1];
                        //去除重复统计的内部设备存储路径
                        if (strInternalStoragePath.trim().equals(path_external.trim())) {
                            continue;
                        }
                        if (new File(path_external).canWrite()) {
                            strExternalStoragePath = columns[1];
                        } else {
                            path_external += "/Android/data/" + strCompanyName + "/";
                            if (new File(path_external).canWrite()) {
                                strExternalStoragePath = path_external;
                            }else {
                                path1 = columns[1];
                            }
                        }
                    }
                }
            }
            } finally {
                // The process is destroyed and the reader closed even when reading throws.
                proc.destroy();
                br.close();
            }
        }
		catch (Exception ex) {}

        // Null when no line qualified.
        return strExternalStoragePath;
    }

	/**
	 * 是否wifi可用<br> 
	 */
	@SuppressLint("MissingPermission")
	public static boolean isWifiConnected(Context context) {
		if (context == null) {
			return false;
		}

		if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}

		try {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Only the Wi-Fi network is checked; a connected mobile network still gives false.
			NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}
		catch (Exception e) {}

		return false;
	}

	/**
	 * IPv4 address of the Wi-Fi connection as a dotted string, or "" when there is none.
	 */
	@SuppressLint("MissingPermission")
	public static String getIpAddress(Context context) {
		// Any exception, including one from a null context, yields "".
		try {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			int ip = wifiManager.getConnectionInfo().getIpAddress();
			if (ip == 0) {
				return "";
			}
			// The int holds the address in little-endian byte order.
			return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 列出所有可能可写的存储路径名<br> 
	 * @return 返回存储路径名
	 */
	public static String[] listStoragePaths() {
		ArrayList<String> paths = new ArrayList<String>();
		// Unwritable mount points collect here, all of them rather than only the last one. A later
		// line whose device column equals one of them adds its own mount point to paths. Unlike
		// findWritableStoragePath, no app subdirectory is tried.
		ArrayList<String> problemDirectories = new ArrayList<String>();

		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}

		try {
			Runtime runtime = Runtime.getRuntime();
			Process proc = runtime.exec("mount");
			InputStream is = proc.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line;
			try {
			while ((line = br.readLine()) != null) {
				if (line.contains("secure")) {
					continue;
				}

				if (line.contains("asec")) {
					continue;
				}

                String columns[] = null;
				// 该行的设备名为之前记录的不可写目录时，取其挂载点
				for (String problemDirectory : problemDirectories) {
					if (problemDirectory != null && line.contains(problemDirectory)) {
						columns = line.split(" ");
						if (columns != null && columns.length > 1) {
							if (problemDirectory.equals(columns[0].trim())) {
								paths.add(columns[1]);
							}
						}

						break;
					}
				}

				if (line.contains("fat") && (line.contains("/mnt/") || line.contains("/storage/"))) {
					// Mount points containing "private" are skipped here as well as emulated ones.
					if (line.contains("emulated") || line.contains("private")) {
						continue;
					}
					columns = line.split(" ");
					if (columns != null && columns.length > 1) {

						String path_external = columns[1];
						//去除重复统计的内部设备存储路径
						if (path.trim().equals(path_external.trim())) {
							continue;
						}
						// Writable roots go straight into the result. Unwritable ones are
						// remembered so that a later re-mount of them can be added.
						if (new File(path_external).canWrite()) {
							paths.add(columns[1]);
						}
						else {
							problemDirectories.add(columns[1]);
						}
					}
				}
				else if (line.contains("fuse") && (line.contains("/mnt/") || line.contains("/storage/"))) {
					if (line.contains("emulated") || line.contains("private")) {
						continue;
					}
					columns = line.split(" ");
					if (columns != null && columns.length > 1) {

						String path_external = columns[1];
						//去除重复统计的内部设备存储路径
						if (path.trim().equals(path_external.trim())) {
							continue;
						}
						if (new File(path_external).canWrite()) {
							paths.add(columns[1]);
						}
						else {
							problemDirectories.add(columns[1]);
						}
					}
				}
			}
			} finally {
				proc.destroy();
				br.close();
			}
		}
		catch (Exception ex) {}

		// Duplicates are kept when a mount point appears twice. With no matches the result is an
		// empty array, not null.
		int nLen = paths.size();
        String[] result = new String[nLen];
        if (nLen > 0) {
            paths.toArray(result);
        }

        return result;
	}

	/**
	 * 渠道名称<br> 
	 */
	public static String getSiteName(Context context) {
		// A null context returns the fixed default name without reading the cache.
		if (context == null) {
			return "examplesite";
		}

		// 先读取已保存的值
		String strReturnVal = PrefsUtil.getString("qx_site_name", null);
		if (strReturnVal != null) {
			return strReturnVal;
		}

		try {
			PackageManager manager = context.getPackageManager();
			ApplicationInfo applicationInfo = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = applicationInfo.metaData;
			if (bundle != null) {
				// Only a non-null meta-data value is cached. The default is never stored, so later
				// calls keep rereading the manifest until a value exists.
				strReturnVal = bundle.getString("com.sysato.site"); 
				if (strReturnVal != null) {
					PrefsUtil.putString("qx_site_name", strReturnVal);
					return strReturnVal;
				}
			}
		}
		catch (PackageManager.NameNotFoundException e) {}

		return "examplesite";
	}

	/**
	 * 获取Mac地址
	 * 
	 * @return 获取Mac地址
	 */
	public static String getMacAddress2(Context context) {
		// On API 23 and above, the hardware address is read from the interface named wlan0
		// (matched ignoring case) instead of from WifiManager.
		if (Build.VERSION.SDK_INT >= 23) {
			try {
				List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
				for (NetworkInterface nif : all) {
					if (!nif.getName().equalsIgnoreCase("wlan0"))
						continue;
					byte[] macBytes = nif.getHardwareAddress();
					if (macBytes == null) {
						// If wlan0 exists but reports no hardware address, the result is "".
						return "";
					}

					StringBuilder res1 = new StringBuilder();
					for (byte b : macBytes) {
						// Each byte becomes two uppercase hex digits and a colon, with negative
						// bytes shown unsigned. For example, {0x02, 0xAB} gives "02:AB:" and then
						// "02:AB" once the trailing colon is removed.
						res1.append(String.format("%02X:", b));
					}

					if (res1.length() > 0) {
						res1.deleteCharAt(res1.length() - 1);
					}
					return res1.toString();
				}
			}
			catch (Exception ex) {}

			// The fixed all-zero-style address is returned when no wlan0 interface is found or
			// enumeration throws.
			return "02:00:00:00:00:00";
		}

		// Below API 23 the WifiManager address is returned when ACCESS_WIFI_STATE is granted, and
		// null otherwise.
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return wifiManager.getConnectionInfo().getMacAddress();
		}
		return null;
	}

	/**
	 * 获取设备id<br> 
	 *
	 * @return 获取设备id
	 */
	@SuppressLint({ "MissingPermission", "HardwareIds" })
	public static String getDeviceId(Context context) {
		if (context == null) {
			return "";
		}

		// Without READ_PHONE_STATE the result is "". A null telephony service or a null id also
		// gives "".
		if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return "";
		}
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			String id = manager.getDeviceId();
			if (id != null) {
				return id;
			}
		}
		return "";
	}

	/**
	 * SIM卡序号<br> 
	 *
	 * @return SIM卡序号
	 */
	@SuppressLint({ "MissingPermission", "HardwareIds" })
	public static String getSubscriberId(Context context) {
		if (context == null) {
			return "";
		}

		// Without READ_PHONE_STATE the result is "". A null telephony service or a null subscriber
		// id also gives "".
		if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return "";
		}
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			String id = manager.getSubscriberId();
			if (id != null) {
				return id;
			}
		}
		return "";
	}

	/**
	 * SIM卡的运营商代码<br> 
	 *
	 * @return 获取SimOperator
	 */
	public static String getSimOperator(Context context) {
		if (context == null) {
			return "";
		}

		// No permission check is made here. A null context gives "", but a null operator or a
		// missing telephony service gives null.
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			String id = manager.getSimOperator();
			if (id != null) {
				return id;
			}
		}
		return null;
	}

    /**
     * 获取屏幕尺寸<br> 
     *
     * @return 获取屏幕尺寸
     */
    public static String getScreenSize(Context context) {
        if (context == null) {
            return "";
        }

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // Width and height in pixels joined by a comma, for example "1080,1920".
        return displayMetrics.widthPixels + "," + displayMetrics.heightPixels;
    }

    /**
     * 获取包名<br> 
     *
     * @return 获取包名
     */
    public static String getPackageName(Context context) {
        // Unlike the other getters, a null context throws NullPointerException.
        return context.getPackageName();
    }

    /**
     * 获取版本名<br> 
     *
     * @return 获取版本名
     */
    public static String getVersionName(Context context) {
        if (context == null) {
            return "";
        }

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, the result is "".
            return "";
        }
    }

    /**
     * 获取网络类型<br> 
     *
     * @return 获取网络类型
     */
    @SuppressLint("MissingPermission")
    public static String getNetworkType2(Context context) {
        if (context == null) {
            return "";
        }

        if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }

        String strNetworkType = "";

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi takes priority. The mobile network is consulted only when Wi-Fi is not connected,
        // and "" is returned when neither is connected.
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && NetworkInfo.State.CONNECTED == networkInfo.getState()) {
            strNetworkType = "wifi";
        }
        else {
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null && NetworkInfo.State.CONNECTED == networkInfo.getState()) {
                // The mobile subtype is mapped to a lowercase label. Subtypes without a case give
                // "other".
                int networkType = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType();
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        strNetworkType = "gprs";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        strNetworkType = "edge";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        strNetworkType = "umts";
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        strNetworkType = "cdma";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        strNetworkType = "evdo_0";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        strNetworkType = "evdo_A";
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        strNetworkType = "1xrtt";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        strNetworkType = "hsdpa";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        strNetworkType = "hsupa";
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        strNetworkType = "iden";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        strNetworkType = "unknow";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        strNetworkType = "hspa";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        strNetworkType = "lte";
                        break;
                    default:
                        strNetworkType = "other";
                }
            }
        }

        return strNetworkType;
    }

	/**
	 * 获取AdIdProvider提供的信息<br> 
	 * 
	 * @return 出错时返回null
	 */
	public static AdIdProvider.AdIdInfo getNetworkDetails(Context context) {
		try {
			// Any exception thrown by AdIdProvider.getAdIdInfo is turned into a null result.
			return AdIdProvider.getAdIdInfo(context);
		} catch (Exception e) {
			return null;
		}
	}
}
