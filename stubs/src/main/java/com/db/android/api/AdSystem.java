/*
 * Stand-in for the DangBei ad SDK (not served by any registry): only the members the app calls.
 * No ad ever loads; opening a splash reports onAdOpened(false) on the main thread.
 */
package com.db.android.api;

import android.app.Application;

public class AdSystem {
    private static AdSystem instance;

    public static synchronized AdSystem getInstance(Application application) {
        if (instance == null) {
            instance = new AdSystem();
        }
        return instance;
    }

    public void init(String appId, String appKey, String channel) {
    }

    public static void setLogState(boolean enabled) {
    }
}
