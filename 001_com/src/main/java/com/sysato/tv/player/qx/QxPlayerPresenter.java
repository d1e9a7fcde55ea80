/*
 * Playback controller that sends VIP titles to startPayCheck unless needsPayment is already set or
 * playback is local; every other case uses PlaybackController's updateVideoSite.
 */
package com.sysato.tv.player.qx;

import com.sysato.tv.player.control.PlaybackController;

public class QxPlayerPresenter extends PlaybackController<QxPlayerActivity> {

    public QxPlayerPresenter(QxPlayerActivity view) {
        super(view);
    }

    @Override
    protected void updateVideoSite() {

        if (!needsPayment && videoInfo != null
                && videoInfo.vipMovie && !localPlayback) {
            startPayCheck();

        } else {
            super.updateVideoSite();
        }
    }
}
