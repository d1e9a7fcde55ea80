/*
 * Maps an ad media URL to a file in an admedia/ folder and returns that file's path only if the
 * file already exists, or null otherwise. The folder sits under the external directory when
 * ClientInfo reports an SD card mounted, and under the cache directory otherwise. The file name is
 * a hash of the URL's path, and each lookup also reports the chosen folder through
 * DeviceAppUtils.reportEvent.
 */
package com.sysato.tv.util;

import com.bravovio.ClientInfo;
import com.bravovio.util.HashUtil;

import java.io.File;

public class AdMediaCache {
    private static String TAG = "s";

    private static String getAdMediaDir() {
        if (ClientInfo.sdCardMounted) {
            DeviceAppUtils.reportEvent(TAG, ClientInfo.externalDir + "admedia/");
            return ClientInfo.externalDir + "admedia/";
        } else {
            DeviceAppUtils.reportEvent(TAG, ClientInfo.cacheDir + "admedia/");
            return ClientInfo.cacheDir + "admedia/";
        }
    }

    public static String getCachedAdFile(String url) {
        if (url == null) {
            return null;
        }
        String dir = getAdMediaDir();
        File dirFile = new File(dir);
        // Creates the folder if it is missing; if the folder can neither be found nor made, null
        // is returned without looking for the file.
        if (dirFile.exists() && dirFile.isDirectory() || dirFile.mkdirs()) {
            String cacheFile = buildCachePath(dir, url);
            File file = new File(cacheFile);
            if (file.exists() && file.isFile()) {
                return cacheFile;
            }
            return null;
        }
        return null;
    }

    private static String buildCachePath(String dir, String url) {
        StringBuilder sb = new StringBuilder(dir);
        // 去掉协议与主机部分，只对路径做哈希
        int start = url.indexOf('/', 8);
        if (start >= 0) {
            url = url.substring(start + 1);
        }
        sb.append(HashUtil.hash(url));
        return sb.toString();
    }
}
