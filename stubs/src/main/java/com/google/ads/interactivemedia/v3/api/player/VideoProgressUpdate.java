/*
 * Stand-in for the Google IMA SDK (not served by any registry): only the members the app calls.
 * No ad ever loads; every ad request reports an AdErrorEvent on the main thread.
 */
package com.google.ads.interactivemedia.v3.api.player;

public class VideoProgressUpdate {
    private final long currentTime;
    private final long duration;

    public VideoProgressUpdate(long currentTime, long duration) {
        this.currentTime = currentTime;
        this.duration = duration;
    }

    public float getCurrentTime() {
        return currentTime / 1000f;
    }

    public float getDuration() {
        return duration / 1000f;
    }
}
