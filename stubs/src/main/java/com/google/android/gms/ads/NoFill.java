/*
 * Stand-in for the Google Mobile Ads SDK (not served by any registry): only the members the app
 * calls. No ad ever loads; every load reports its failure callback on the main thread.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/** Posts the stand-in's "no fill" answer to the main thread. */
final class NoFill {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private NoFill() {
    }

    public static void post(final AdListener listener) {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public static void post(Runnable runnable) {
        handler.post(runnable);
    }
}
