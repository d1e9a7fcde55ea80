package com.bravovio.ad;

/**
 * The older listener of the ad views: the events of AdListener2, each doing nothing unless
 * overridden, and onFinish the first time the ad is closed, skipped or played to its end (a
 * listener that stops its ad in onFinish hears that ad close again).
 */
public abstract class AdListener implements AdListener2 {

    private boolean finished;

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
        if (!finished) {
            finished = true;
            onFinish();
        }
    }

    @Override
    public void onAdMessage(String uri) {
    }

    public void onFinish() {
    }
}
