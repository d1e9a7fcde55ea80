/*
 * Stand-in for the Google IMA SDK (not served by any registry): only the members the app calls.
 * No ad ever loads; every ad request reports an AdErrorEvent on the main thread.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
