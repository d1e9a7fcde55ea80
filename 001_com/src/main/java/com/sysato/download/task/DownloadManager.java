/*
 * Keeps one static in-memory list of DownloadInfo records, mirrored to the database through
 * VideoDao, and drives DownloadService with intents whose integer "type" extra selects the request
 * (7 from addDownload, 6 resumeDownload, 3 pauseDownload, 4 cancelDownload, 9 pauseAll, 5
 * resumeAll, 2 loadDownloads). loadDownloads rebuilds the list from the database and should run
 * first, since the lookups otherwise see only records added by addDownload in this process. The
 * status field is shared by all these methods: getStatusLabel maps 0 to 5 onto the pause, start,
 * finished, failed, invalid and waiting strings. getProgressText and hasProgress count progress in
 * hundredths of a percent, 0 to 10000. Helpers delete save directories and detect HLS playlists by
 * their first four characters.
 */
package com.sysato.download.task;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.sysato.db.VideoDb.DownloadInfo;
import com.sysato.db.VideoDb.VideoDao;
import com.sysato.download.services.DownloadService;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.models.api.video.VideoSite;
import com.sysato.tv.util.ToastUtil;
import com.sysato.tvbox.R;
import com.bravovio.web.HttpConnectUtils;
import com.bravovio.web.HttpRequest;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DownloadManager {
    private static final String TAG = "com.sysato.download.b.c";
    private static ArrayList<DownloadInfo> downloadList = new ArrayList();
    private static final String[] UNITS = new String[]{"B", "K", "M", "G"};
    // First characters of an m3u8 playlist
    private static char[] HLS_HEADER = new char[]{'#', 'E', 'X', 'T'};

    public DownloadManager() {
    }

    /**
     * A new video/episode pair gets a fresh record that is added and saved. An existing one whose
     * site type or HD flag differs has its files deleted and its counters reset. Then, unless the
     * record already has status 1, it is set to 1, sent to the service with type 7 and saved
     * again. An existing record with the same site and quality gets no toast, and if it is already
     * at status 1 it is returned untouched.
     */
    public static DownloadInfo addDownload(Context context, VideoInfo info, int episodeNo, VideoSite.Site site, boolean isHD) {
        DownloadInfo downloadInfo = findInList(downloadList, info.id, episodeNo);
        int msg;
        if (downloadInfo == null) {
            downloadInfo = new DownloadInfo();
            downloadInfo.videoType = info.type;
            downloadInfo.videoId = info.id;
            downloadInfo.episode = episodeNo;
            downloadInfo.title = buildTitle(context, info, episodeNo);
            downloadInfo.imageUrl = info.image;
            downloadInfo.siteType = site.type;
            downloadInfo.siteLogo = site.logo;
            downloadInfo.definition = isHD;
            downloadInfo.savePath = getSavePath(info.id, episodeNo);
            downloadInfo.addTime = System.currentTimeMillis();
            downloadList.add(downloadInfo);
            VideoDao.saveDownload(downloadInfo);

            msg = R.string.download_add;
            Object[] args = new Object[]{downloadInfo.title};
            ToastUtil.showText(context, context.getString(msg, args), 1);
        } else if (!TextUtils.equals(site.type, downloadInfo.siteType) || isHD != downloadInfo.definition) {
            // Source or quality changed: drop the old files and start over
            deleteFile(downloadInfo.savePath);
            // The -1 counts keep the segment branch of getProgressText off and make progress 0
            // until the service fills in real sizes.
            downloadInfo.segmentCount = -1;
            downloadInfo.finishedIndex = -1;
            downloadInfo.speed = 0;
            downloadInfo.currentSize = 0;
            downloadInfo.totalSize = -1;
            downloadInfo.siteType = site.type;
            downloadInfo.siteLogo = site.logo;
            downloadInfo.definition = isHD;
            // Recomputed so the path follows the storage root that Preferences.getDeviceInfo()
            // returns now.
            downloadInfo.savePath = getSavePath(info.id, episodeNo);
            downloadInfo.status = 0;
            downloadInfo.addTime = System.currentTimeMillis();
            VideoDao.updateDownload(downloadInfo);
            msg = R.string.download_replace;
            Object[] args = new Object[]{downloadInfo.title};
            ToastUtil.showText(context, context.getString(msg, args), 1);
        }

        if (downloadInfo.status != 1) {
            downloadInfo.status = 1;
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction("com.sysato.tvbox.download.services.IDownloadService");
            intent.putExtra("type", 7);
            // The whole record travels in the "url" extra, so DownloadInfo has to be a type that
            // Intent.putExtra accepts.
            intent.putExtra("url", downloadInfo);
            intent.putExtra("download_type", 0);
            context.startService(intent);
            // Saved after the status change so the stored row also reads 1.
            VideoDao.updateDownload(downloadInfo);
        }

        return downloadInfo;
    }

    /**
     * Scans from the end, so if two records share a video and episode, the later one is returned.
     * A null list or no match gives null.
     */
    private static DownloadInfo findInList(ArrayList<DownloadInfo> downloadList, int id, int episodeNo) {
        if (downloadList != null) {
            for (int pos = downloadList.size() - 1; pos >= 0; --pos) {
                DownloadInfo info = downloadList.get(pos);
                if (info.videoId == id && info.episode == episodeNo) {
                    return info;
                }
            }
        }

        return null;
    }

    /**
     * Picks the display title. A null info gives null, and a video without episodes keeps its own
     * title. With a count but no episode list, the number is formatted one-based. Otherwise the
     * title of the episode whose id equals episodeNo is appended.
     */
    private static String buildTitle(Context context, VideoInfo info, int episodeNo) {
        if (info == null) {
            return null;
        } else if (info.episodesCount <= 0) {
            return info.title;
        } else if (info.episodes == null) {
            // An out-of-range number is clamped to the first episode: episodeNo 9 with
            // episodesCount 5 formats as episode 1.
            if (episodeNo < 0 || episodeNo >= info.episodesCount) {
                episodeNo = 0;
            }

            int ep = episodeNo;
            // Zero-based in, one-based out: episodeNo 2 is shown as "3".
            Object[] args = new Object[]{info.title, Integer.valueOf(ep + 1)};
            return context.getString(R.string.video_title_episode, args);
        } else {
            // Matched by the episode's id, not its position; if no id matches, the bare video
            // title is used.
            for (VideoInfo.Episode episode : info.episodes) {
                if (episode != null && episode.id == episodeNo) {
                    return String.format("%s %s", new Object[]{info.title, episode.title});
                }
            }

            return info.title;
        }
    }

    public static List<DownloadInfo> getDownloads(int limit) {
        // A longer list is cut with subList, a view backed by downloadList. Adding to or removing
        // from downloadList afterwards makes the view throw ConcurrentModificationException when
        // used.
        return downloadList.size() > limit?downloadList.subList(0, limit):downloadList;
    }

    /**
     * Replaces the list reference, so lists returned earlier by getDownloadList or getDownloads no
     * longer reflect the manager.
     */
    public static void loadDownloads(Context context) {
        downloadList = new ArrayList();
        Cursor cursor = VideoDao.getDownloadCursor();
        if (cursor != null) {
            // Walking from the last row back to the first stores records in reverse cursor order.
            cursor.moveToLast();

            int i;
            for (i = 0; i < cursor.getCount(); ++i) {
                DownloadInfo info = VideoDao.fromCursor(cursor);
                // A record that claims progress but whose save directory is missing, empty or, for
                // a finished record, still holds .tmp files becomes status 4.
                if (hasProgress(info) && !hasValidFiles(info)) {
                    info.status = 4;
                }

                // Nothing is running right after a reload, so any record left at 1 is shown as
                // paused.
                if (info.status == 1) {
                    info.status = 0;
                }

                downloadList.add(info);
                cursor.moveToPrevious();
            }

            cursor.close();
        }

        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("com.sysato.tvbox.download.services.IDownloadService");
        intent.putExtra("type", 2);
        context.startService(intent);
    }

    /**
     * Does nothing for an unknown pair or one already at status 1. Otherwise it sets the in-memory
     * status and sends type 6 with the record.
     */
    public static void resumeDownload(Context context, int videoId, int episodeNo) {
        DownloadInfo info = findInList(downloadList, videoId, episodeNo);
        if (info != null && info.status != 1) {
            info.status = 1;
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction("com.sysato.tvbox.download.services.IDownloadService");
            intent.putExtra("type", 6);
            intent.putExtra("download_type", 0);
            intent.putExtra("url", info);
            context.startService(intent);
        }
    }

    /**
     * Only sends type 4 to the service; the list, the status and the database row are left as they
     * are.
     */
    public static void cancelDownload(Context context, DownloadInfo info) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("com.sysato.tvbox.download.services.IDownloadService");
        intent.putExtra("type", 4);
        intent.putExtra("url", info);
        intent.putExtra("download_type", 0);
        context.startService(intent);
    }

    /**
     * Drops the record from memory and the database but leaves its files; deletePath handles
     * those.
     */
    public static void removeDownload(DownloadInfo info) {
        downloadList.remove(info);
        VideoDao.deleteDownload(info);
    }

    /**
     * Close failures are swallowed so one stream's close can't stop the next from closing.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException ignored) {
        }

    }

    public static void deletePath(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        deleteTree(file);
    }

    /**
     * Reads the database, not the in-memory list, and closes the cursor in finally even if
     * getCount throws.
     */
    public static boolean hasDownloads() {
        Cursor cursor = VideoDao.getDownloadCursor();
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Same search as findDownload, reduced to a yes/no answer.
     */
    public static boolean containsEpisode(int id, int episodeNo) {
        if (downloadList == null) {
            return false;
        } else {
            for (int pos = downloadList.size() - 1; pos >= 0; --pos) {
                DownloadInfo info = downloadList.get(pos);
                if (info.videoId == id && info.episode == episodeNo) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Deletes depth-first and returns true only if the path existed and every single delete
     * succeeded, since each result is and-ed into success. A missing path returns false.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        boolean success = true;
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory()) {
                File[] files;
                int length = (files = fileOrDirectory.listFiles()).length;

                for (int i = 0; i < length; ++i) {
                    File child = files[i];
                    success &= deleteRecursive(child);
                }

                // The directory is deleted after its children because File.delete removes only
                // empty directories.
                success &= fileOrDirectory.delete();
            }

            // Once a directory is gone, isFile is false, so this branch only runs for plain files.
            if (fileOrDirectory.isFile()) {
                success &= fileOrDirectory.delete();
            }

            return success;
        } else {
            return false;
        }
    }

    /**
     * Opens the URL with the given headers and compares the first four characters with HLS_HEADER.
     * A null stream, a mismatch, an IOException or end of stream (read returns -1, which never
     * matches) all give false.
     */
    public static boolean isHlsStream(String url, Map<String, String> header) {
        if (url == null) {
            return false;
        } else {
            InputStreamReader ir = null;
            InputStream is = null;
            boolean isHls = true;

            try {
                HttpRequest request = new HttpRequest(url);
                if (header != null) {
                    for (Map.Entry<String, String> entry : header.entrySet()) {
                        request.addHeader(entry.getKey(), entry.getValue());
                    }
                }

                is = HttpConnectUtils.getConnectStream(request);
                if (is != null) {
                    ir = new InputStreamReader(is);
                    int i = 0;

                    while (i < HLS_HEADER.length) {
                        int ch = ir.read();
                        if (ch != HLS_HEADER[i]) {
                            isHls = false;
                            break;
                        }

                        ++i;
                    }

                    // Returning from inside try still runs finally, so both streams are closed on
                    // the success path too.
                    return i == HLS_HEADER.length;
                }

                isHls = false;
            } catch (IOException ignored) {
                isHls = false;
            } finally {
                closeQuietly(ir);
                closeQuietly(is);
            }

            return isHls;
        }
    }

    public static DownloadInfo findDownload(int id, int episodeNo) {
        if (downloadList != null) {
            for (int i = downloadList.size() - 1; i >= 0; --i) {
                DownloadInfo info = downloadList.get(i);
                if (info.videoId == id && info.episode == episodeNo) {
                    return info;
                }
            }
        }

        return null;
    }

    /**
     * Statuses 3 and 4 show only their label. Status 2 counts as 10000. Otherwise bytes done over
     * total gives the share of the current segment; with several segments, finished segments are
     * added and the sum is divided by the segment count.
     */
    public static String getProgressText(Context context, DownloadInfo downloadInfo) {
        // Progress in hundredths of a percent (0..10000)
        int progress;
        if (downloadInfo.status != 4 && downloadInfo.status != 3) {
            if (downloadInfo.status == 2) {
                progress = 10000;
            } else {
                if (downloadInfo.totalSize > 0) {
                    progress = (int) ((float) downloadInfo.currentSize / (float) downloadInfo.totalSize * 10000.0F);
                } else {
                    progress = 0;
                }

                if (downloadInfo.segmentCount > 1) {
                    // Example: segmentCount 4, finishedIndex 1 and 250 of 1000 bytes gives
                    // (2*10000+2500)/4 = 5625, shown as "56%".
                    progress = (downloadInfo.finishedIndex + 1) * 10000 + progress;
                    progress /= downloadInfo.segmentCount;
                }
            }

            if (progress < 0) {
                progress = 0;
            }

            if (progress > 10000) {
                progress = 10000;
            }

            // A full download shows the finished string alone, without a percentage.
            if (progress == 10000) {
                return context.getResources().getString(R.string.download_finished);
            }

            // Integer division drops the fraction: 5625 becomes 56, appended directly after the
            // status label.
            return getStatusLabel(context, downloadInfo) + progress / 100 + "%";
        }
        return getStatusLabel(context, downloadInfo);

    }

    /**
     * Returns the extension of the first plain file in the save directory, in listFiles order,
     * skipping names that end in torrent, tmp or key. A null record, a missing path or no such
     * file gives null.
     */
    public static String getFileExtension(DownloadInfo downloadInfo) {
        if (downloadInfo == null) {
            return null;
        }
        File file = new File(downloadInfo.savePath);
        if (file.exists() && file.isDirectory()) {
            File[] files;
            int length = (files = file.listFiles()).length;

            for (int i = 0; i < length; ++i) {
                File child = files[i];
                if (child != null && !child.isDirectory()) {
                    String name = child.getName();
                    if (!TextUtils.isEmpty(name) && !name.endsWith("torrent") && !name.endsWith("tmp") && !name.endsWith("key")) {
                        // A name with no dot is returned whole, because lastIndexOf gives -1 and
                        // the substring starts at 0.
                        return name.substring(name.lastIndexOf(".") + 1);
                    }
                }
            }
        }

        return null;

    }

    public static ArrayList<DownloadInfo> getDownloadList() {
        return downloadList;
    }

    /**
     * Every record that is not finished, including failed or invalid ones, is set to 0 and saved
     * before the service gets type 9.
     */
    public static void pauseAll(Context context) {
        if (downloadList == null) {
            return;
        }

        for (int i = downloadList.size() - 1; i >= 0; --i) {
            DownloadInfo info = downloadList.get(i);
            if (info.status != 2) {
                info.status = 0;
                VideoDao.updateDownload(info);
            }
        }

        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("com.sysato.tvbox.download.services.IDownloadService");
        intent.putExtra("type", 9);
        context.startService(intent);
    }

    /**
     * Sets status 0 on any matching record, even a finished one, and sends type 3. The database is
     * not updated here.
     */
    public static void pauseDownload(Context context, int videoId, int episodeNo) {
        DownloadInfo info = findInList(downloadList, videoId, episodeNo);
        if (info != null) {
            info.status = 0;
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction("com.sysato.tvbox.download.services.IDownloadService");
            intent.putExtra("type", 3);
            intent.putExtra("url", info);
            intent.putExtra("download_type", 0);
            context.startService(intent);
        }
    }

    /**
     * Children go first so the directory is empty when it is deleted; individual delete results
     * are ignored.
     */
    private static void deleteTree(File file) {
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] list = file.listFiles();
            if (list != null && list.length > 0) {
                for (File item : list) {
                    deleteTree(item);
                }
            }
        }
        file.delete();
    }

    /**
     * Same four-character check as isHlsStream, on a local file; an unreadable or short file gives
     * false.
     */
    public static boolean isHlsFile(String path) {
        FileInputStream is = null;
        InputStreamReader ir = null;
        boolean isHls = true;

        try {
            File file = new File(path);
            is = new FileInputStream(file);
            ir = new InputStreamReader(is);
            int pos = 0;

            while (pos < HLS_HEADER.length) {
                int ch = ir.read();
                if (ch != HLS_HEADER[pos]) {
                    isHls = false;
                    break;
                }

                ++pos;
            }

            return pos == HLS_HEADER.length;
        } catch (IOException ignored) {
            isHls = false;
        } finally {
            closeQuietly(ir);
            closeQuietly(is);
        }

        return isHls;
    }

    /**
     * Builds the directory under the Preferences.getDeviceInfo() root with a trailing slash: id 42
     * with episode 3 gives "<root>/42-3/", and a negative episode gives "<root>/42/".
     */
    private static String getSavePath(int id, int episodeNo) {
        if (episodeNo < 0) {
            return String.format("%s/%d/", new Object[]{Preferences.getDeviceInfo(), Integer.valueOf(id)});
        } else {
            return String.format("%s/%d-%d/", new Object[]{Preferences.getDeviceInfo(), Integer.valueOf(id), Integer.valueOf(episodeNo)});
        }
    }

    /**
     * Any status outside 0 to 5 gives an empty label.
     */
    private static String getStatusLabel(Context context, DownloadInfo downloadInfo) {
        String label = "";
        int id;
        switch (downloadInfo.status) {
            case 0:
                id = R.string.download_pause;
                label = context.getString(id);
                break;
            case 1:
                id = R.string.download_start;
                label = context.getString(id);
                break;
            case 2:
                id = R.string.download_finished;
                label = context.getString(id);
                break;
            case 3:
                id = R.string.download_failed;
                label = context.getString(id);
                break;
            case 4:
                id = R.string.download_invalid;
                label = context.getString(id);
                break;
            case 5:
                id = R.string.download_waiting;
                label = context.getString(id);
        }

        return label;
    }

    /**
     * Sends type 5 only; statuses in the list are not changed here.
     */
    public static void resumeAll(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("com.sysato.tvbox.download.services.IDownloadService");
        intent.putExtra("type", 5);
        context.startService(intent);
    }


    private static void deleteFile(String path) {
        if (path == null) {
            return;
        }

        File f = new File(path);
        deleteRecursive(f);
    }


    /**
     * Looks only at in-memory statuses, so it reflects the last state these methods or the service
     * set on the records.
     */
    public static boolean hasActiveDownload() {
        for (int pos = downloadList.size() - 1; pos >= 0; --pos) {
            DownloadInfo item = downloadList.get(pos);
            if (item.status == 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Valid means savePath is an existing, non-empty directory. A finished record also fails if
     * any file there still ends in ".tmp".
     */
    private static boolean hasValidFiles(DownloadInfo downloadInfo) {
        File file = new File(downloadInfo.savePath);
        if (!file.exists()) {
            return false;
        }
        if (file.isFile()) {
            return false;
        }
        File[] files = file.listFiles();
        if (files == null || files.length == 0) {
            return false;
        }

        for (File child : files) {
            String name = child.getName();
            if (!TextUtils.isEmpty(name) && name.endsWith(".tmp") && downloadInfo.status == 2) {
                return false;
            }
        }

        return true;
    }

    /**
     * Uses the same arithmetic as getProgressText without clamping, so any finished record, and
     * any record with bytes or finished segments counted, reports true.
     */
    private static boolean hasProgress(DownloadInfo downloadInfo) {
        int progress;
        if (downloadInfo.status == 2) {
            progress = 10000;
        } else {
            if (downloadInfo.totalSize > 0) {
                progress = (int) ((float) downloadInfo.currentSize / (float) downloadInfo.totalSize * 10000.0F);
            } else {
                progress = 0;
            }

            if (downloadInfo.segmentCount > 1) {
                progress = (downloadInfo.finishedIndex + 1) * 10000 + progress;
                progress /= downloadInfo.segmentCount;
            }
        }

        return progress != 0;

    }

}
