/*
 * Stand-in for the Google IMA SDK (not served by any registry): only the members the app calls.
 * No ad ever loads; every ad request reports an AdErrorEvent on the main thread.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdErrorEvent {
    private final AdError error;

    public AdErrorEvent(AdError error) {
        this.error = error;
    }

    public AdError getError() {
        return error;
    }

    public interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }
}
