/*
 * Keeps VAST media on disk for later plays. The caller picks a file with selectMediaFile, asks
 * getCachedPath for a finished local copy, and otherwise streams the url that download returns
 * while a background thread saves it. The shared downloading set, read and written only under its
 * own lock, stops two threads from fetching the same url and makes getCachedPath wait until a save
 * is over.
 */
package com.bravovio.ad.watching;

import android.content.Context;

import com.bravovio.ad.AdRegistry;
import com.bravovio.ad.modules.ApiVastAdResult.Creative;
import com.bravovio.ad.modules.ApiVastAdResult.MediaFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;

/**
 * Local copies of VAST media files, in the "admedia" folder of the app cache. A file is saved
 * under a temporary name and renamed when complete, so a cached path always names a whole file.
 */
class MediaCache {
    /**
     * Trimmed urls being saved right now; every access holds the set's own lock because the save
     * threads remove entries.
     */
    private static final HashSet<String> downloading = new HashSet<>();

    /**
     * The mp4 file whose bitrate is closest to AdRegistry.getCinemaPriorBitrate(), or null.
     */
    static MediaFile selectMediaFile(Creative creative) {
        if (creative == null || creative.mediaFiles == null) {
            return null;
        }
        int prior = AdRegistry.getCinemaPriorBitrate();
        MediaFile selected = null;
        for (MediaFile file : creative.mediaFiles) {
            if (file == null || file.url == null || !"video/mp4".equalsIgnoreCase(file.type)) {
                continue;
            }
            // Strict less-than keeps the earlier file on a tie: with a prior of 1500, bitrates
            // 1000 and 2000 both differ by 500 and 1000 wins.
            if (selected == null
                    || Math.abs(file.bitrate - prior) < Math.abs(selected.bitrate - prior)) {
                selected = file;
            }
        }
        return selected;
    }

    /**
     * The local copy of the file when it is complete, else null.
     */
    static String getCachedPath(MediaFile file) {
        File cached = getCacheFile(file);
        // isDownloaded is true while a save runs, so no path is given out before the save thread
        // has finished.
        if (cached == null || isDownloaded(file) || !cached.isFile()) {
            return null;
        }
        return cached.getAbsolutePath();
    }

    /**
     * Starts saving the file in the background and returns its remote url, to be streamed now.
     */
    static String download(MediaFile file) {
        if (file == null || file.url == null) {
            return null;
        }
        final String url = file.url.trim();
        final File target = getCacheFile(file);
        if (target != null) {
            synchronized (downloading) {
                // A url already being saved starts no second thread; the caller still gets the url
                // to stream.
                if (!downloading.add(url)) {
                    return url;
                }
            }
            // The thread is started only when a cache file can be named; without an app context or
            // a cache folder the url is only streamed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    save(url, target);
                    synchronized (downloading) {
                        downloading.remove(url);
                    }
                }
            }).start();
        }
        return url;
    }

    /**
     * True while the file is being saved.
     */
    static boolean isDownloaded(MediaFile file) {
        if (file == null || file.url == null) {
            return false;
        }
        synchronized (downloading) {
            return downloading.contains(file.url.trim());
        }
    }

    static void delete(MediaFile file) {
        File cached = getCacheFile(file);
        if (cached != null && cached.exists()) {
            cached.delete();
        }
    }

    private static void save(String url, File target) {
        // Bytes go to a ".tmp" sibling so a partly written file never has the name getCachedPath
        // checks.
        File temp = new File(target.getPath() + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status but 200 leaves nothing on disk.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            // The rename publishes the finished file under its cache name; deleting temp
            // afterwards only matters when the copy stopped or the rename failed, and then removes
            // the partial file.
            temp.renameTo(target);
        } catch (Exception e) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            temp.delete();
        }
    }

    private static File getCacheFile(MediaFile file) {
        Context context = AdRegistry.getAppContext();
        if (file == null || file.url == null || context == null) {
            return null;
        }
        File dir = new File(context.getCacheDir(), "admedia");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        // The name is the 32-character hex MD5 of the trimmed url, so the same url always maps to
        // the same file.
        return new File(dir, md5(file.url.trim()));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            // Without MD5 the url's hashCode serves as the name.
            return String.valueOf(text.hashCode());
        }
    }
}
