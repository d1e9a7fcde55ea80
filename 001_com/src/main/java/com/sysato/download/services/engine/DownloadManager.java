/*
 * Keeps one DownloadTask per DownloadInfo in a concurrent map and runs the tasks on a fixed pool
 * of five threads; tasks beyond five wait in an unbounded queue. Every public method except
 * cancelAll is synchronized on the manager, so map updates and pool submissions from different
 * callers do not interleave. Deleting first tries to pull a still-waiting task out of the queue,
 * and only a task that has already left the queue is cancelled before its files are removed.
 * Deletions end with a broadcast.
 */
package com.sysato.download.services.engine;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.sysato.db.VideoDb.DownloadInfo;
import com.sysato.db.VideoDb.VideoDao;
import com.sysato.tv.util.DownloadPathManager;
import com.sysato.tvbox.R;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs download tasks on a thread pool.
 */
public class DownloadManager {
    /**
     * Kept as a field so deleteTask and cleanCompleted can pull out a task that has not started
     * yet.
     */
    private LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
    private Context context;
    /**
     * startTask and resumeTask reuse the entry for a record instead of creating a second task for
     * it.
     */
    private ConcurrentHashMap<DownloadInfo, DownloadTask> tasks;
    private ThreadPoolExecutor executor;

    public DownloadManager(Context ctx) {
        context = ctx;
        tasks = new ConcurrentHashMap<DownloadInfo, DownloadTask>();
        executor = new ThreadPoolExecutor(5, 5, 0L, TimeUnit.MILLISECONDS, taskQueue);
    }

    private synchronized void cancelTasks(List<DownloadInfo> list) {
        if (list == null || list.size() == 0) {
            return;
        }

        // Removes entries from the front of the list it is given, so the caller's list ends up
        // empty; the size check above is needed because a do-while runs its body once before
        // testing.
        do {
            DownloadInfo d = list.remove(0);
            cancelTask(d);
        } while (list.size() > 0);
    }

    private synchronized void cancelTask(DownloadInfo info) {
        DownloadTask task = tasks.remove(info);
        if (task != null && !task.isFinished()) {
            // Passing false pauses the task's downloader and ends its url loop, but leaves written
            // files in place.
            task.cancel(false);
        } else {
            tasks.remove(info);
        }
    }

    public synchronized void cleanCompleted() {
        // Acts on every non-null entry the list returns, not only finished ones: its task leaves
        // the map, and its files and database row are deleted. The list is cleared afterwards, and
        // nothing is broadcast when it was null or empty.
        List<DownloadInfo> list = com.sysato.download.task.DownloadManager.getDownloadList();
        if (list != null && list.size() > 0) {
            for (int i = 0, size = list.size(); i < size; i++) {
                DownloadInfo each = list.get(i);
                if (each == null) {
                    continue;
                }
                DownloadTask task = tasks.remove(each);
                // remove returns true only while the task still waits in the queue, so it never
                // runs and needs no cancel.
                if (taskQueue != null && task != null && taskQueue.remove(task)) {
                    com.sysato.download.task.DownloadManager.deletePath(each.savePath);
                } else {
                    if (task != null && !task.isFinished()) {
                        task.cancel(true);
                    }
                    com.sysato.download.task.DownloadManager.deletePath(each.savePath);
                }
                VideoDao.deleteDownload(each);
            }
            list.clear();
        } else {
            return;
        }
        context.sendBroadcast(new Intent("com.sysato.tv.intent.action.finish_clean_download_video"));
    }

    public synchronized void startTask(DownloadInfo info) {
        if (info == null) {
            return;
        }

        if (!DownloadPathManager.checkDownloadPath()) {
            Toast.makeText(context, R.string.no_sdcard_found, Toast.LENGTH_SHORT).show();
            return;
        }

        // The stored record is looked up by video id and episode, and the task is keyed by and
        // runs on that record, not on the argument.
        DownloadInfo download = com.sysato.download.task.DownloadManager.findDownload(info.videoId, info.episode);
        if (download == null) {
            return;
        }

        DownloadTask task = tasks.get(download);
        // A finished task is replaced; an unfinished one is submitted again as it is.
        if (task == null) {
            task = new DownloadTask(context, download);
            tasks.put(download, task);
        } else if (task.isFinished()) {
            tasks.remove(download);
            task = new DownloadTask(context, download);
            tasks.put(download, task);
        }

        executor.execute(task);
    }

    public synchronized void resumeAll() {
        List<DownloadInfo> list = com.sysato.download.task.DownloadManager.getDownloadList();
        if (list != null && list.size() > 0) {
            for (DownloadInfo each : list) {
                // pauseTask writes status 0 and DownloadTask writes 3 on failure; entries with
                // other values are skipped.
                if (each.status == 0 || each.status == 3) {
                    startTask(each);
                }
            }
        }
    }

    public synchronized void resumeTask(DownloadInfo info) {
        if (info == null) {
            return;
        }

        DownloadTask task = tasks.get(info);
        if (task != null) {
            // Clears the cancel and pause flags; without this, the resubmitted task's url loop
            // would not run because its cancelled field is still set.
            task.resumeDownload();
            executor.execute(task);
            info.status = 1;
            VideoDao.updateDownload(info);
        } else {
            // The DownloadTask constructor writes status 5 before the task is submitted.
            task = new DownloadTask(context, info);
            tasks.put(info, task);
            executor.execute(task);
        }
    }

    /**
     * Not synchronized itself; the per-entry work runs inside the synchronized cancelTasks.
     */
    public void cancelAll() {
        List<DownloadInfo> list = com.sysato.download.task.DownloadManager.getDownloadList();
        if (list != null && list.size() != 0) {
            cancelTasks(list);
        }
    }

    public synchronized void deleteTask(DownloadInfo info) {
        if (info == null) {
            return;
        }

        DownloadTask task = tasks.remove(info);
        // Same queue-or-cancel order as cleanCompleted, but the record is removed through
        // removeDownload, and the broadcast is sent even when no task existed.
        if (taskQueue != null && task != null && taskQueue.remove(task)) {
            com.sysato.download.task.DownloadManager.deletePath(info.savePath);
        } else {
            if (task != null && !task.isFinished()) {
                task.cancel(true);
            }
            com.sysato.download.task.DownloadManager.deletePath(info.savePath);
        }
        com.sysato.download.task.DownloadManager.removeDownload(info);
        context.sendBroadcast(new Intent("com.sysato.tv.intent.action.finish_clean_download_video"));
    }

    public synchronized void pauseTask(DownloadInfo info) {
        if (info == null) {
            return;
        }

        DownloadTask task = tasks.get(info);
        if (task != null) {
            // Sets the stop flag's pause without its cancelled state, so resumeTask can run the
            // same task object again.
            task.cancel(false);
            info.status = 0;
            VideoDao.updateDownload(info);
        }
    }

}
