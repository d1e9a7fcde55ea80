/*
 * Stand-in for the Google Mobile Ads SDK (not served by any registry): only the members the app
 * calls. No ad ever loads; every load reports its failure callback on the main thread.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
