/*
 * Stand-in for the DangBei ad SDK (not served by any registry): only the members the app calls.
 * No ad ever loads; opening a splash reports onAdOpened(false) on the main thread.
 */
package com.db.android.api.type;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.db.android.api.listener.AdListener;

public class SplashAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;

    public SplashAd(Activity activity, ViewGroup container) {
    }

    public void setmListener(AdListener listener) {
        this.listener = listener;
    }

    public void open() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdOpened(false);
                }
            }
        });
    }

    public void onClear() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
