package com.bravovio.ad;

/**
 * The older listener of the ad views: the events of AdListener2, each doing nothing unless
 * overridden, and onFinish once the ad is closed, skipped or played to its end.
 */
public abstract class AdListener implements AdListener2 {

    @Override
    public void onReceiveAd(int vendor) {
    }

    @Override
    public void onReceiveAdFailed(int vendor, int error) {
    }

    @Override
    public void onAdShow(int vendor) {
    }

    @Override
    public void onAdClicked(int vendor) {
    }

    @Override
    public void onAdClosed(int vendor) {
        onFinish();
    }

    @Override
    public void onAdMessage(String uri) {
    }

    public void onFinish() {
    }
}
