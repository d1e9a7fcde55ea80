/*
 * Calls a listener once five minutes after the last restart, unless cancel or another restart
 * comes first. The delayed task posts message 1 to the same handler, which then invokes onTimeout.
 */
package com.sysato.tv.util;

import android.os.Handler;
import android.os.Message;

public class IdleTimer {

    private TimeoutListener listener;
    private TimeoutHandler handler;

    public IdleTimer( TimeoutListener listener) {
        this.listener = listener;
        // The handler binds to the Looper of the constructing thread, so the timer must be built
        // on a thread that has one, and onTimeout runs on that thread.
        handler = new TimeoutHandler();
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }

    public void restart() {
        handler.removeCallbacksAndMessages(null);
        // 5*60*1000 = 300,000 ms; clearing the queue first keeps only one pending timeout.
        handler.postDelayed(timeoutTask, 5*60*1000);
    }

    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            handler.obtainMessage(1).sendToTarget();
        }
    };

    private class TimeoutHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                listener.onTimeout();
            }
        }
    }

    public interface TimeoutListener {
        void onTimeout();
    }

}
