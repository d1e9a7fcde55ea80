/*
 * Keeps the chosen download folder in preferences under download_path, defaulting to the app's
 * external Downloads files directory. listDownloadDirs merges the storage roots from DeviceInfo
 * with the non-emulated external cache dirs and labels each candidate. It marks the candidate
 * matching the saved path and appends the default folder last. setDownloadPath stores a choice,
 * and checkDownloadPath makes sure the stored folder exists before use.
 */
package com.sysato.tv.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.sysato.tvbox.R;
import com.bravovio.SdkApplication;
import com.bravovio.util.DeviceInfo;
import com.bravovio.util.PrefsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadPathManager {

    private static final File defaultDir;

    static {
        // Resolved once when the class loads, so SdkApplication must already be available by then;
        // every fallback path comes from this value.
        defaultDir = SdkApplication.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    public DownloadPathManager() {

    }

    public static String getDownloadPath() {
        return PrefsUtil.getString("download_path", defaultDir.getAbsolutePath());
    }

    public static void setDownloadPath(DownloadDir dir) {
        PrefsUtil.putString("download_path", dir.path);
    }

    public static boolean ensureDirectory(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File dir = new File(path);
        // mkdirs returns false when the folder already exists, so exists() is checked afterwards
        // to still report success.
        return dir.mkdirs() || dir.exists();
    }

    public static DownloadDir[] listDownloadDirs(Context context) {
        String lastUseDir = getDownloadPath();
        String[] storagePaths = DeviceInfo.listStoragePaths();
        int count0 = storagePaths.length;
        // Holds the last path segments seen so far, each wrapped in slashes (e.g. "/usb1/"), so
        // contains() tests a whole segment and not a substring.
        String names = "/";
        ArrayList strDownload0 = new ArrayList();
        for (int i = 0; i < count0; i++) {
            String[] strArr = storagePaths[i].split("/");
            String name = strArr[strArr.length - 1];
            if (!names.contains("/" + name + "/")) {
                names = names + name + "/";
                strDownload0.add(storagePaths[i]);
            } else {
                // 同名目录优先使用 /storage 下的路径
                if (storagePaths[i].contains("/storage")) {
                    // When a segment repeats and the new path contains /storage, the new path
                    // replaces the earlier entry with that segment, e.g. /mnt/usb1 followed by
                    // /storage/usb1 keeps only /storage/usb1; in the reverse order the later /mnt
                    // path is dropped.
                    for (String strItra : ((List<String>) strDownload0)) {
                        String[] itraArr = strItra.split("/");
                        if (itraArr.length > 0 && name.equals(itraArr[itraArr.length - 1])) {
                            strDownload0.remove(strItra);
                            strDownload0.add(storagePaths[i]);
                            break;
                        }
                    }
                }
            }
        }
        // getExternalCacheDirs exists from API 19, and its entries can be null for unavailable
        // volumes, hence the null check.
        if (Build.VERSION.SDK_INT >= 19) {
            File[] cacheArr = context.getApplicationContext().getExternalCacheDirs();
            for (File file : cacheArr) {
                if (file != null) {
                    String strPath = file.getAbsolutePath();
                    // For each non-emulated cache dir, the first listed root contained in its path
                    // is dropped and the cache dir is added in its place, so a removable root is
                    // swapped for its app-specific Android/data folder.
                    if (!strPath.contains("/emulated")) {
                        for (String strItra : ((List<String>) strDownload0)) {
                            if (strPath.contains(strItra)) {
                                strDownload0.remove(strItra);
                                break;
                            }

                        }
                        strDownload0.add(strPath);
                    }
                }
            }
        }

        String[] strDownload = new String[strDownload0.size()];
        strDownload = (String[]) strDownload0.toArray(strDownload);
        int count = strDownload.length;
        // One extra slot is reserved at index count for the default folder.
        DownloadDir[] dirs = new DownloadDir[count + 1];
        boolean selected = false;
        int usbCount = 1;
        for (int i = 0; i < count; i++) {
            String item = strDownload[i].toLowerCase();
            // Each candidate gets sysato/download appended, and this full path is what is compared
            // with, and stored as, the saved choice.
            String dirPath = strDownload[i] + "/sysato/download";
            if (item.contains("sdcard") || item.contains("extsd")) {
                // Paths containing sdcard or extsd that also contain Android/data, such as the
                // cache dirs added above, get the TF label; every other path gets a USB label
                // numbered in order from 1.
                if (dirPath.contains("Android/data")) {
                    dirs[i] = new DownloadDir(dirPath, context.getString(R.string.download_tf));
                } else {
                    dirs[i] = new DownloadDir(dirPath, context.getString(R.string.download_usb, usbCount));
                    usbCount++;
                }
            } else {
                dirs[i] = new DownloadDir(dirPath, context.getString(R.string.download_usb, usbCount));
                usbCount++;
            }
            dirs[i].selected = dirPath.equals(lastUseDir);
            if (!selected) {
                selected = dirs[i].selected;
            }
        }
        dirs[count] = new DownloadDir(defaultDir.getAbsolutePath(), context.getString(R.string.download_sd));
        // If no listed folder matches the saved path, the default folder is saved as the choice,
        // so a path on storage that is no longer present falls back to it.
        if (!selected) {
            setDownloadPath(dirs[count]);
        }
        // Read back after the possible save, so the default folder is marked whenever it is the
        // stored choice, including after the fallback above.
        dirs[count].selected = dirs[count].path.equals(getDownloadPath());
        return dirs;
    }

    public static boolean checkDownloadPath() {
        String dir = getDownloadPath();
        return ensureDirectory(dir);
    }

    public static class DownloadDir {

        public String label;
        public String path;
        public boolean selected;

        public DownloadDir(String path, String label) {
            this.path = path;
            this.label = label;
        }
    }
}
