/*
 * Thread base class that runs onPreExecute then doInBackground on the new thread, then hands the
 * result or exception to subclass hooks.
 */
package com.sysato.download.services;

import android.content.Context;

public abstract class ThreadTask<R> extends Thread {
    private volatile boolean finished = false;
    protected Context context;

    public ThreadTask(Context context) {
        this.context = context;
    }

    public abstract R doInBackground(Context context);
    protected abstract void onSuccess(R result);
    protected abstract void onError(Exception exception);

    protected void onPreExecute() {
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * finished is set even after an exception and before onSuccess; a null result without an
     * exception calls neither onSuccess nor onError.
     */
    public final void run() {
        R r = null;

        try {
            onPreExecute();
            r = doInBackground(context);
        } catch (Exception ex) {
            onError(ex);
        }

        finished = true;
        if (r != null) {
            onSuccess(r);
        }

    }
}
