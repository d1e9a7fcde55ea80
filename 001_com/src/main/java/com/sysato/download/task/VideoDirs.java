package com.sysato.download.task;

import com.sysato.db.VideoDb.DownloadInfo;

import java.io.File;

/**
 * File names under a video download's savePath (which ends with "/"): file i is "i.ext" while
 * done and "i.tmp" while downloading.
 */
public class VideoDirs {

    public static boolean makeVideoDir(DownloadInfo info) {
        File dir = new File(info.savePath);
        return dir.mkdirs() || dir.exists();
    }

    public static boolean ensureVideoDir(DownloadInfo info) {
        return makeVideoDir(info);
    }

    public static String getTempFilePath(DownloadInfo info, int index) {
        return info.savePath + index + ".tmp";
    }

    public static String getFilePath(DownloadInfo info, int index, String ext) {
        return info.savePath + index + "." + ext;
    }
}
