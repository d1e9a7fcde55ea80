/*
 * Keeps the in-memory list of app downloads, mirrors it in ApkDownloadDao, and drives
 * DownloadService with intents that carry the entry and a command code. load rebuilds the list
 * from the database, and startDownload adds or reuses an entry and starts it. Resume, restart,
 * cancel and delete send their own commands for an entry. Status 1 marks an entry the service was
 * told to run: start, resume and restart set it and do nothing when it is already 1, cancel sets
 * it to 0, and load never keeps it. The list is one static ArrayList shared by every caller.
 */
package com.sysato.download.task;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.sysato.db.ApkDb.ApkDownloadDao;
import com.sysato.db.ApkDb.ApkDownloadInfo;
import com.sysato.download.services.DownloadService;
import com.sysato.download.services.manager.DownloadTask;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.ToastUtil;
import com.sysato.tvbox.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ApkDownloadManager {
    private static final String TAG = "com.sysato.download.b.b";
    /**
     * Public and replaced wholesale by load, so references taken before load keep pointing at the
     * old list.
     */
    public static ArrayList<ApkDownloadInfo> downloadList = new ArrayList<ApkDownloadInfo>();

    public static ApkDownloadInfo startDownload(Context context, ApkDownloadInfo request) {
        // An existing entry with the same id is reused, so repeated starts neither duplicate the
        // list nor insert a second database row.
        ApkDownloadInfo info = find(downloadList, request.id);
        if (info == null) {
            info = new ApkDownloadInfo();
            info.id = request.id;
            info.name = request.name;
            info.url = request.url;
            // Saved under Preferences.getDeviceInfo() followed by a slash and the id.
            info.path = buildSavePath(request.id);
            info.createTime = System.currentTimeMillis();
            info.iconUrl = request.iconUrl;
            info.packageName = request.packageName;
            info.extension = "tmp";
            downloadList.add(info);
            ApkDownloadDao.insert(info);
        }
        // An entry already at status 1 gets no new intent, no database update and no toast.
        if (info.status != 1) {
            info.status = 1;
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction("com.sysato.tvbox.download.services.IDownloadService");
            // "type" picks the service command. Start uses 7, resume 6, delete 4, cancel 3 and
            // restart 8. All of them send download_type 2 and pass the entry under "url".
            intent.putExtra("type", 7);
            intent.putExtra("download_type", 2);
            intent.putExtra("url", info);
            context.startService(intent);
            ApkDownloadDao.update(info);
            ToastUtil.showText(context, context.getString(R.string.download_apk_ing, new Object[] { info.name }), 1);
        }
        // Returns the caller's request object, not the list entry that was changed.
        return request;
    }

    /**
     * Same backward search as find, over downloadList, so the last entry added with a given id
     * wins.
     */
    public static ApkDownloadInfo findDownload(String id) {
        ApkDownloadInfo info = null;
        if (downloadList != null) {
            int i = downloadList.size() - 1;
            while (true) {
                if (i < 0)
                    return info;
                ApkDownloadInfo item = downloadList.get(i);
                if (item.id.equals(id)) {
                    info = item;
                    return info;
                }
                i -= 1;
            }
        }
        return info;
    }

    /**
     * Searches from the end and returns null for a null list or no match. The ArrayList and List
     * overloads behave the same.
     */
    public static ApkDownloadInfo find(ArrayList<ApkDownloadInfo> list, String id) {
        ApkDownloadInfo info = null;
        if (list != null) {
            int i = list.size() - 1;
            while (true) {
                if (i < 0)
                    return info;
                ApkDownloadInfo item = list.get(i);
                if (item.id.equals(id)) {
                    info = item;
                    return info;
                }
                i -= 1;
            }
        }
        return info;
    }

    public static ApkDownloadInfo find(List<ApkDownloadInfo> list, String id) {
        ApkDownloadInfo info = null;
        if (list != null) {
            int i = list.size() - 1;
            while (true) {
                if (i < 0)
                    return info;
                ApkDownloadInfo item = list.get(i);
                if (item.id.equals(id)) {
                    info = item;
                    return info;
                }
                i -= 1;
            }
        }
        return info;
    }

    public static ArrayList<ApkDownloadInfo> getDownloadList() {
        return downloadList;
    }

    public static void load(Context context) {
        downloadList = new ArrayList<ApkDownloadInfo>();
        ApkDownloadDao.init(context);
        final Cursor cursor = ApkDownloadDao.queryAll();
        if (cursor != null) {
            cursor.moveToFirst();
            int i = 0;
            while (i < cursor.getCount()) {
                ApkDownloadInfo item = ApkDownloadDao.fromCursor(cursor);
                // An entry that shows progress but has no file at DownloadTask's path is marked 4,
                // which restartDownload treats as needing its sizes reset.
                if (ApkDownloadManager.hasProgress(item) && !ApkDownloadManager.isFileDownloaded(item)) {
                    item.status = 4;
                }
                // A stored 1 becomes 0, so a reloaded entry can be started again by resume or
                // restart, which both refuse status 1.
                if (item.status == 1) {
                    item.status = 0;
                }
                downloadList.add(item);
                ++i;
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    /**
     * Continues a download that is not running.
     */
    public static void resumeDownload(Context context, String id) {
        ApkDownloadInfo item = find((List<ApkDownloadInfo>) downloadList, id);
        if (item == null) {
            return;
        }
        // Only the in-memory status changes here; the entry is not written back through
        // ApkDownloadDao.
        if (item.status == 1) {
            return;
        }
        item.status = 1;
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("com.sysato.tvbox.download.services.IDownloadService");
        intent.putExtra("type", 6);
        intent.putExtra("download_type", 2);
        intent.putExtra("url", item);
        context.startService(intent);
    }

    /**
     * Drops the entry from memory and the database without telling the service.
     */
    public static void remove(ApkDownloadInfo info) {
        downloadList.remove(info);
        ApkDownloadDao.delete(info);
    }

    private static String buildSavePath(String name) {
        return String.format("%s/%s", Preferences.getDeviceInfo(), name);
    }

    /**
     * Stops the download and drops its record. Leaves the local status unchanged; only the
     * service is told.
     */
    public static void deleteDownload(Context context, ApkDownloadInfo info) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("com.sysato.tvbox.download.services.IDownloadService");
        intent.putExtra("type", 4);
        intent.putExtra("download_type", 2);
        intent.putExtra("url", info);
        context.startService(intent);
    }

    public static void cancelDownload(Context context, String id) {
        ApkDownloadInfo item = find((List<ApkDownloadInfo>) downloadList, id);
        if (item == null)
            return;
        // Status is set before the intent, so hasActiveDownload stops counting this entry at once.
        item.status = 0;
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("com.sysato.tvbox.download.services.IDownloadService");
        intent.putExtra("type", 3);
        intent.putExtra("download_type", 2);
        intent.putExtra("url", item);
        context.startService(intent);
    }

    /**
     * True if any entry is at status 1.
     */
    public static boolean hasActiveDownload() {
        int i = downloadList.size() - 1;
        while (true) {
            if (i < 0) {
                return false;
            }
            if (downloadList.get(i).status == 1) {
                return true;
            }
            --i;
        }
    }

    /**
     * Status 2 counts as progress outright. Otherwise the ratio is scaled to ten-thousandths and
     * truncated: 500 of 1000 bytes gives 5000 and true, while 5 of 1,000,000 gives 0.05, truncated
     * to 0, and false. A positive size with totalSize 0 divides to infinity, which casts to
     * Integer.MAX_VALUE and counts as progress.
     */
    private static boolean hasProgress(ApkDownloadInfo info) {
        int progress = 0;
        int result = 0;

        if (info.status == 2) {
            result = 1;
        } else if (info.downloadedSize > 0) {
            progress = (int) ((float) info.downloadedSize / info.totalSize * 10000);
            if (progress != 0) {
                result = 1;
            }
        }
        return result != 0;
    }

    /**
     * Starts a download again; status 3 or 4 also resets its sizes.
     */
    public static void restartDownload(Context context, String id) {
        ApkDownloadInfo item = findDownload(id);
        if (item == null) {
            return;
        }
        if (item.status == 1) {
            return;
        }
        if ((item.status == 3) || (item.status == 4)) {
            item.totalSize = 0L;
            item.downloadedSize = 0L;
        }
        // Unlike startDownload, the new status is not saved through ApkDownloadDao.
        item.status = 1;
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("com.sysato.tvbox.download.services.IDownloadService");
        intent.putExtra("type", 8);
        intent.putExtra("url", item);
        intent.putExtra("download_type", 2);
        context.startService(intent);
    }

    /**
     * True only when a regular file exists at the name DownloadTask builds for the entry; a
     * directory at that path counts as not downloaded.
     */
    private static boolean isFileDownloaded(ApkDownloadInfo info) {
        String path = DownloadTask.buildFileName(info);
        File file = new File(path);
        if ((file.exists()) && (file.isFile()))
            return true;
        return false;
    }
}
