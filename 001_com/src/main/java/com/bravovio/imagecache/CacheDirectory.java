package com.bravovio.imagecache;

import com.bravovio.ClientInfo;

import java.io.File;

/**
 * Where downloaded images are kept: the "images" folder of the app's cache directory.
 */
public class CacheDirectory {

    /**
     * Ends with "/"; the folder is made when missing.
     */
    public static String getDirectory() {
        String dir = ClientInfo.cacheDir + "images/";
        File file = new File(dir);
        if (!file.isDirectory()) {
            file.mkdirs();
        }
        return dir;
    }
}
