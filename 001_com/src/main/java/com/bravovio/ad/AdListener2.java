package com.bravovio.ad;

/**
 * Events of one ad slot. The int argument is the vendor index (AdRegistry.getVendorName) of the
 * adapter that reports the event.
 */
public interface AdListener2 {
    /** The ad is loaded or ready. */
    void onReceiveAd(int vendor);

    /** No ad, or the ad failed to load or play. */
    void onReceiveAdFailed(int vendor, int error);

    /** The ad is shown or has started. */
    void onAdShow(int vendor);

    void onAdClicked(int vendor);

    /** The ad is closed, skipped or played to its end. */
    void onAdClosed(int vendor);

    /** A click-through URI for the app itself to open. */
    void onAdMessage(String uri);
}
