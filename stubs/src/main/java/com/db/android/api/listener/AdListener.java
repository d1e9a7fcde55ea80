/*
 * Stand-in for the DangBei ad SDK (not served by any registry): only the members the app calls.
 * No ad ever loads; opening a splash reports onAdOpened(false) on the main thread.
 */
package com.db.android.api.listener;

public abstract class AdListener {
    public void onAdClick() {
    }

    public void onAdCloseed() {
    }

    public void onAdOpened(boolean success) {
    }
}
