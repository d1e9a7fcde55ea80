/*
 * Schedules APK downloads on its own thread, moving each DownloadTask among three collections: a
 * FIFO queue of tasks waiting to run, the active list of tasks handed to AsyncExecutor, and the
 * pending list of paused tasks. The run loop takes a queued task whenever fewer than five are
 * active. Commands from the service add, pause, resume or remove tasks, while each task's listener
 * callbacks write a status value to its item, persist it through ApkDownloadDao and drop the task
 * from the active list where needed. Items are matched by id in some methods and by object
 * identity in others.
 */
package com.sysato.download.services.manager;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.sysato.db.ApkDb.ApkDownloadDao;
import com.sysato.db.ApkDb.ApkDownloadInfo;
import com.sysato.download.services.DownloadListener;
import com.sysato.download.task.ApkDownloadManager;
import com.sysato.tv.util.DownloadPathManager;
import com.sysato.tv.util.LogUtil;
import com.sysato.tvbox.R;
import com.bravovio.task.AsyncExecutor;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class DownloadManager extends Thread {
    public static final String TAG = DownloadManager.class.getCanonicalName();

    private Context context;
    /**
     * Tasks waiting to run; run drains it, and removeTask refills it from pendingTasks.
     */
    private TaskQueue taskQueue;
    /**
     * activeTasks holds started tasks and counts toward the limit of five; pendingTasks holds
     * paused tasks, each a fresh DownloadTask built by pauseTask.
     */
    private List<DownloadTask> activeTasks, pendingTasks;
    /**
     * Set true by startProcessing; the run loop continues while it is true.
     */
    private Boolean running = false;

    public DownloadManager(Context context) {
        this.context = context;

        this.taskQueue = new TaskQueue();
        this.activeTasks = new ArrayList();
        this.pendingTasks = new ArrayList();
    }

    /**
     * Sends the update_channel broadcast so receivers refresh; startTask reaches it through
     * notifyChannelUpdate before queueing each task.
     */
    private void broadcastUpdate(final ApkDownloadInfo info, boolean showToast) {
        Intent intentUpdate = new Intent("com.sysato.tv.intent.action.update_channel");
        context.sendBroadcast(intentUpdate);
    }

    /**
     * statusOnly true zeroes the sizes and re-adds the item, so the download starts again from
     * nothing; false instead broadcasts finish_clean_download_video.
     */
    private synchronized void resetDownload(final ApkDownloadInfo info, boolean statusOnly) {
        if (statusOnly) {
            info.downloadedSize = 0;
            info.totalSize = 0;
            addDownload(info, false);
        } else {
            Intent intent = new Intent("com.sysato.tv.intent.action.finish_clean_download_video");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Maps task callbacks onto this manager: cancel calls markPaused, complete calls markWaiting,
     * pause calls markFinished, error calls markError plus a broadcast, and stop calls finishTask.
     */
    private DownloadListener downloadListener(final ApkDownloadInfo downloadInfo) {
        return new DownloadListener() {
            @Override
            public void onCancel(AsyncTask task) {
                markPaused((DownloadTask) task);
            }

            @Override
            public void onComplete(AsyncTask task) {
                markWaiting((DownloadTask) task);
            }

            @Override
            public void onError(AsyncTask task, Throwable throwable, boolean statusOnly) {
                markError((DownloadTask) task);

                Intent intent = new Intent("com.sysato.tv.intent.action.download_error");

                // The download_error broadcast is sent in every case; the message and item name
                // are attached only when a throwable is given.
                if (throwable != null) {
                    String errMsg = throwable.getMessage();
                    LogUtil.logMessage(TAG, "Download Error: " + errMsg);
                    intent.putExtra("download_error_msg", errMsg);
                    intent.putExtra("download_name", downloadInfo.name);
                }

                context.sendBroadcast(intent);
            }

            @Override
            public void onPause(AsyncTask task) {
                markFinished((DownloadTask) task);
            }

            @Override
            public void onPrepare(AsyncTask task) {
            }

            @Override
            public void onStop(AsyncTask task, boolean showAlert, boolean statusOnly) {
                finishTask((DownloadTask) task, showAlert, statusOnly);
            }
        };
    }

    private void notifyChannelUpdate(final ApkDownloadInfo entity) {
        broadcastUpdate(entity, false);
    }

    private DownloadTask createTask(ApkDownloadInfo item) throws MalformedURLException {
        DownloadTask task = new DownloadTask(this.context, item, downloadListener(item));
        return task;
    }

    /**
     * Starts the manager thread when the first task is queued; the isAlive check matters because a
     * Thread can be started only once.
     */
    private void startTask(DownloadTask task) {
        notifyChannelUpdate(task.getInfo());
        this.taskQueue.add(task);
        if (!super.isAlive()) {
            this.startProcessing();
        }
    }

    public void startProcessing() {
        this.running = true;
        start();
    }

    /**
     * Rejects the request with a toast when the path check fails or when queued, active and paused
     * tasks already total 100, for example 90 queued, 5 active and 5 paused. The item is then
     * replaced by the instance ApkDownloadManager holds for its id, which is what isDownloading
     * compares task items against. A MalformedURLException from task creation is printed and
     * nothing is queued.
     */
    public void addDownload(ApkDownloadInfo item, boolean reset) {
        if (!DownloadPathManager.checkDownloadPath()) {
            Toast.makeText(context, R.string.no_sdcard_found, Toast.LENGTH_SHORT).show();
            return;
        }

        if (getTotalCount() >= 100) {
            Toast.makeText(context, R.string.max_download_list, Toast.LENGTH_SHORT).show();
            return;
        }

        item = ApkDownloadManager.findDownload(item.id);
        try {
            DownloadTask task = createTask(item);
            if (reset) {
                task.restart();
            }
            startTask(task);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches the active list first: a match there is told to stop with the same flags and the
     * method returns at once. Otherwise each match in the queue and in the paused list is removed
     * and passed to deleteDownload; if nothing matched, deleteDownload runs on the given item so a
     * record without a task is still handled. Matching here is by id.
     */
    public synchronized void updateDownload(ApkDownloadInfo item, boolean updateChannel, boolean deleteFile) {
        if (item == null) {
            return;
        }

        DownloadTask task;
        boolean isExecuting = false;
        int index = 0;

        // check active task
        while (index < activeTasks.size()) {
            task = activeTasks.get(index);
            if (task != null) {
                ApkDownloadInfo taskItem = task.getInfo();
                if (taskItem != null && taskItem.id.equals(item.id)) {
                    task.stop(updateChannel, deleteFile);
                    return;
                }
            }
            ++index;
        }

        index = 0;
        while (index < taskQueue.size()) {
            task = taskQueue.get(index);
            if (task != null) {
                ApkDownloadInfo taskItem = task.getInfo();
                if (taskItem != null && taskItem.id.equals(item.id)) {
                    taskQueue.remove(task);
                    deleteDownload(task.getInfo(), updateChannel, deleteFile);
                    isExecuting = true;
                }
            }
            ++index;
        }

        index = 0;
        while (index < pendingTasks.size()) {
            task = pendingTasks.get(index);
            if (task != null) {
                ApkDownloadInfo taskItem = task.getInfo();
                if (taskItem != null && taskItem.id.equals(item.id)) {
                    pendingTasks.remove(task);
                    deleteDownload(task.getInfo(), updateChannel, deleteFile);
                    isExecuting = true;
                }
            }
            ++index;
        }

        if (!isExecuting) {
            deleteDownload(item, updateChannel, deleteFile);
        }
    }

    /**
     * Cancels the task, takes it off the active list and persists its item, then stores a new task
     * for the same item in pendingTasks, since an AsyncTask instance cannot be executed twice;
     * resuming later queues that new task.
     */
    public synchronized void pauseTask(DownloadTask task) {
        if (task != null) {
            task.onCancelled();
            ApkDownloadInfo item = task.getInfo();

            if (item != null) {
                try {
                    activeTasks.remove(task);
                    ApkDownloadDao.update(item);
                    DownloadTask newTask = createTask(item);
                    pendingTasks.add(newTask);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reached through the listener's onStop; drops the task from the active list, then
     * deleteDownload keeps or removes the item's entry according to deleteFile.
     */
    public synchronized void finishTask(DownloadTask task, boolean updateChannel, boolean deleteFile) {
        if (this.activeTasks.contains(task)) {
            this.activeTasks.remove(task);
        }

        deleteDownload(task.getInfo(), updateChannel, deleteFile);
    }

    /**
     * Checks active and queued tasks only, so a paused task in pendingTasks counts as not
     * downloading. Matches by identity with findDownload(info.id).
     */
    public boolean isDownloading(ApkDownloadInfo info) {
        DownloadTask downloadTask = null;
        int index = 0;

        while (index < this.activeTasks.size()) {
            downloadTask = this.activeTasks.get(index);
            if (downloadTask.getInfo() == ApkDownloadManager.findDownload(info.id)) {
                return true;
            }
            ++index;
        }

        index = 0;
        while (index < this.taskQueue.size()) {
            downloadTask = this.taskQueue.get(index);
            if (downloadTask != null && downloadTask.getInfo() == ApkDownloadManager.findDownload(info.id)) {
                return true;
            }
            ++index;
        }
        return false;
    }

    public int getQueuedCount() {
        return this.taskQueue.size();
    }

    /**
     * Matches by identity, so info must be the instance ApkDownloadManager holds, which is what
     * the service passes from findDownload.
     */
    public synchronized void pauseDownload(ApkDownloadInfo info) {
        for (int i = 0; i < activeTasks.size(); ++i) {
            DownloadTask task = activeTasks.get(i);
            if (task != null && task.getInfo() == info)
            {
                pauseTask(task);
            }
        }
    }

    /**
     * Example: updateDownload(item, false, true) arrives here with statusOnly true, so the entry
     * stays and resetDownload re-adds the item from zero; with statusOnly false the entry is
     * removed and the clean-up broadcast is sent. When updateChannel is true, the reset step runs
     * only if the task package's DownloadManager reports no downloads.
     */
    public synchronized void deleteDownload(final ApkDownloadInfo info, boolean updateChannel, boolean statusOnly) {
        // The ApkDownloadManager entry is removed only when statusOnly is false.

        if (!statusOnly) {
            ApkDownloadManager.remove(info);
        }

        if (!updateChannel || !com.sysato.download.task.DownloadManager.hasDownloads()) {
            resetDownload(info, statusOnly);
        }
    }

    /**
     * Moves a paused task back into the queue and writes status 1, the same value markPaused
     * writes.
     */
    public synchronized void removeTask(DownloadTask task) {
        ApkDownloadInfo item = task.getInfo();
        if (item != null) {
            item.status = 1;
            ApkDownloadDao.update(item);
        }

        this.pendingTasks.remove(task);
        this.taskQueue.add(task);
    }

    public int getTotalCount() {
        return (this.getQueuedCount() + this.getActiveCount() + this.getPendingCount());
    }

    /**
     * Looks for the item by identity among paused tasks and re-queues each match; with no match it
     * falls back to addDownload, which builds a new task.
     */
    public synchronized void resumeDownload(ApkDownloadInfo item) {
        DownloadTask task;
        int i = 0;
        int index = 0;
        while (index < this.pendingTasks.size()) {
            task = this.pendingTasks.get(index);
            if (task != null && task.getInfo() == item) {
                removeTask(task);
                i = 1;
            }
            ++index;
        }
        if (i == 0) {
            addDownload(item, false);
        }
    }

    public synchronized void markPaused(DownloadTask task) {
        ApkDownloadInfo item = task.getInfo();
        if (item != null) {
            item.status = 1;
            ApkDownloadDao.update(item);
        }
    }

    public int getActiveCount() {
        return this.activeTasks.size();
    }

    /**
     * Called from the listener's onPause: leaves the active list, writes status 2 and broadcasts
     * download_finish.
     */
    public synchronized void markFinished(DownloadTask task) {
        if (this.activeTasks.contains(task)) {
            this.activeTasks.remove(task);
        }

        ApkDownloadInfo item = task.getInfo();
        if (item == null) {
            return;
        }

        item.status = 2;
        ApkDownloadDao.update(item);
        context.sendBroadcast(new Intent("com.sysato.tv.intent.action.download_finish"));
    }

    public int getPendingCount() {
        return this.pendingTasks.size();
    }

    public synchronized void markWaiting(DownloadTask task) {
        ApkDownloadInfo item = task.getInfo();
        if (item == null) {
            return;
        }
        item.status = 0;
        ApkDownloadDao.update(item);
    }

    /**
     * Removes the failed task from the active list so the run loop can start another, and writes
     * status 3.
     */
    public synchronized void markError(DownloadTask task) {
        if (this.activeTasks.contains(task)) {
            this.activeTasks.remove(task);
        }

        ApkDownloadInfo item = task.getInfo();
        if (item == null) {
            return;
        }
        item.status = 3;
        ApkDownloadDao.update(item);
    }

    /**
     * Thread.run without a Runnable does nothing, so super.run() returns at once. Each task enters
     * activeTasks before it is executed, so it counts toward the limit of five in takeNext
     * straight away.
     */
    public void run() {
        super.run();
        while (running) {
            DownloadTask task = this.taskQueue.takeNext();
            this.activeTasks.add(task);
            AsyncExecutor.execute(task, new Void[0]);
        }
    }

    private class TaskQueue {
        private Queue<DownloadTask> queue;

        public TaskQueue() {
            this.queue = new LinkedList();
        }

        // Blocks until fewer than 5 tasks are active and a queued task is available
        public DownloadTask takeNext() {
            DownloadTask task;
            while (true) {
                if (activeTasks.size() < 5) {
                    task = queue.poll();
                    if (task != null) {
                        break;
                    }
                }
                // Checks about once a second; an interruption is printed and the wait goes on, so
                // interrupting the thread does not end it.
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return task;
        }

        /**
         * Indexes the LinkedList behind the queue for the scans in updateDownload and
         * isDownloading; an out-of-range index returns null instead of throwing.
         */
        public DownloadTask get(int index) {
            if (index >= this.size()) {
                return null;
            }
            LinkedList linkedList = (LinkedList) this.queue;
            return (DownloadTask) linkedList.get(index);
        }

        public void add(DownloadTask task) {
            this.queue.offer(task);
        }

        public int size() {
            return this.queue.size();
        }

        public boolean remove(DownloadTask task) {
            return this.queue.remove(task);
        }
    }
}
