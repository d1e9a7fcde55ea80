/*
 * Runs as a started Android service that takes download commands as intents and routes them to two
 * back ends: a video download engine for DownloadInfo items and an APK task manager for
 * ApkDownloadInfo items. Both are created lazily on the first start command and kept for the
 * service's life. Each command is filtered by action, then dispatched on the "type" extra and, for
 * per-item commands, on "download_type", with the item read from the "url" parcelable extra. Every
 * path returns START_STICKY.
 */
package com.sysato.download.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sysato.db.ApkDb.ApkDownloadInfo;
import com.sysato.db.VideoDb.DownloadInfo;
import com.sysato.download.services.engine.DownloadManager;
import com.sysato.download.task.ApkDownloadManager;
import com.sysato.tv.util.LogUtil;

public class DownloadService extends Service {
    /**
     * Video download engine; receives DownloadInfo items and the bulk cancel and resume commands.
     */
    private DownloadManager engine;
    /**
     * APK download scheduler from the manager package; handles every ApkDownloadInfo command.
     */
    private com.sysato.download.services.manager.DownloadManager taskManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Created here rather than in onCreate, so both back ends exist before any command is
        // handled, including a restart with a null intent.
        if (engine == null) {
            engine = new DownloadManager(this);
        }

        if (taskManager == null) {
            taskManager = new com.sysato.download.services.manager.DownloadManager(this);
        }

        // The system restarts a sticky service with a null intent; such starts, and intents with
        // another action, only make sure the back ends exist.
        if (intent == null || intent.getAction() == null
                || !intent.getAction().equals("com.sysato.tvbox.download.services.IDownloadService")) {
            return START_STICKY;
        }

        // The type extra picks the operation by the calls each branch makes; a missing extra
        // yields -1 and falls to default, which does nothing.
        switch(intent.getIntExtra("type", -1)) {
            case 7:
                // download_type 0 goes to the video engine and 2 to the APK manager; any other
                // value is ignored.
                switch(intent.getIntExtra("download_type", -1)) {
                    case 0:
                        DownloadInfo downloadInfo = intent.getParcelableExtra("url");
                        if (downloadInfo != null) {
                            engine.startTask(downloadInfo);
                        }
                        break;

                    case 2:
                        ApkDownloadInfo downloadInfoApk = intent.getParcelableExtra("url");
                        if (downloadInfoApk != null) {
                            // An APK already active or queued is not added twice; updateDownload
                            // instead stops or re-queues it, with deleteFile true so its
                            // ApkDownloadManager entry is kept rather than removed.
                            if (!taskManager.isDownloading(downloadInfoApk)) {
                                taskManager.addDownload(downloadInfoApk, false);
                            } else {
                                taskManager.updateDownload(ApkDownloadManager.findDownload(downloadInfoApk.id), false, true);
                            }
                        }
                    default:
                        break;
                }
                break;

            case 2:
                engine.cancelAll();
                break;

            case 6:
                int tpe = intent.getIntExtra("download_type", -1);

                switch(tpe) {
                    case 0:
                        DownloadInfo downloadInfo = intent.getParcelableExtra("url");
                        // The item is looked up again by videoId and episode, so the engine acts
                        // on the record findDownload returns rather than on the unparcelled
                        // object.
                        if (downloadInfo != null) {
                            engine.resumeTask(com.sysato.download.task.DownloadManager.findDownload(downloadInfo.videoId, downloadInfo.episode));
                        }
                        break;

                    case 2:
                        ApkDownloadInfo downloadInfoApk = intent.getParcelableExtra("url");
                        if (downloadInfoApk != null) {
                            taskManager.resumeDownload(ApkDownloadManager.findDownload(downloadInfoApk.id));
                        }
                    default:
                        break;
                }
                break;
            case 8:
                switch(intent.getIntExtra("download_type", -1)) {
                    case 2:
                        ApkDownloadInfo downloadInfoApk = intent.getParcelableExtra("url");
                        if (downloadInfoApk != null) {
                            // Any running or queued instance is first stopped or re-queued, then
                            // addDownload runs with reset true so the new task calls restart
                            // before it is queued.
                            if (taskManager.isDownloading(downloadInfoApk)) {
                                taskManager.updateDownload(downloadInfoApk, false, true);
                            }
                            taskManager.addDownload(downloadInfoApk, true);
                        }
                    default:
                        break;
                }
                break;

            // Cancels every video download and stops the service.
            case 9:
                if (engine != null) {
                    LogUtil.logMessage("down_tag", "onStartCommand: stopSelf");
                    engine.cancelAll();
                    stopSelf();
                }
                break;

            case 5:
                engine.resumeAll();
                break;

            case 4:
                int downloadType = intent.getIntExtra("download_type", -1);
                switch(downloadType) {
                    case 0:
                        DownloadInfo downloadInfo = intent.getParcelableExtra("url");
                        if (downloadInfo != null) {
                            engine.deleteTask(com.sysato.download.task.DownloadManager.findDownload(downloadInfo.videoId, downloadInfo.episode));
                        }
                        break;

                    case 2:
                        ApkDownloadInfo downloadInfoApk = intent.getParcelableExtra("url");
                        if (downloadInfoApk != null) {
                            // For an APK that is not running, deleteFile false makes the manager
                            // drop its ApkDownloadManager entry and broadcast the clean-up action
                            // instead of re-adding it.
                            taskManager.updateDownload(downloadInfoApk, false, false);
                        }
                    default:
                        break;
                }
                break;

            case 3:
                downloadType = intent.getIntExtra("download_type", -1);
                switch(downloadType) {
                    case 0:
                        DownloadInfo downloadInfo = intent.getParcelableExtra("url");
                        if (downloadInfo != null) {
                            engine.pauseTask(com.sysato.download.task.DownloadManager.findDownload(downloadInfo.videoId, downloadInfo.episode));
                        }
                        break;

                    case 2:
                        ApkDownloadInfo downloadInfoApk = intent.getParcelableExtra("url");
                        if (downloadInfoApk != null) {
                            taskManager.pauseDownload(ApkDownloadManager.findDownload(downloadInfoApk.id));
                        }
                    default:
                        break;
                }
                break;

            default:
                break;
        }

        return START_STICKY;
    }
}
