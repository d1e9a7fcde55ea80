/*
 * Lifecycle callbacks a download AsyncTask reports to its owner: prepare, pause, cancel, stop,
 * completion and error, with restart flags.
 */
package com.sysato.download.services;

import android.os.AsyncTask;

public interface DownloadListener {
    void onCancel(AsyncTask task);

    void onComplete(AsyncTask task);

    void onError(AsyncTask task, Throwable error, boolean restart);

    void onPause(AsyncTask task);

    void onPrepare(AsyncTask task);

    void onStop(AsyncTask task, boolean restart, boolean keepRecord);
}
