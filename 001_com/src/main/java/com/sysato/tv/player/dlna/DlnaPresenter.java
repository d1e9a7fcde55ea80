package com.sysato.tv.player.dlna;

import android.os.Bundle;
import android.text.TextUtils;

import com.bravovio.dlna.DlnaEventListener;
import com.sysato.tv.player.control.PlaybackController;

/**
 * Plays the URL a DLNA controller pushed to the renderer (extras "uri"), and follows the
 * controller's play, pause, seek and stop.
 */
public class DlnaPresenter extends PlaybackController<DlnaPlayerActivity> {

    private String uri;

    public DlnaPresenter(DlnaPlayerActivity view) {
        super(view);
    }

    @Override
    protected void restoreState(Bundle extras) {
        super.restoreState(extras);
        if (extras != null) {
            uri = extras.getString("uri");
        }
    }

    /**
     * The pushed URL is played as it is: there is no video, site or script behind it.
     */
    @Override
    protected void doInit() {
        if (TextUtils.isEmpty(uri)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    view.showDialog(114);
                }
            });
            return;
        }
        state2 = 1;
        playUrls = new String[] { uri };
        segmentDurations = new int[] { 0 };
        urlIndex = 0;
        mainHandler.post(progressRunnable);
        videoPlayer.setDataSource(0, playUrls, segmentDurations, 0, null, null, position);
    }

    public String getUri() {
        return uri;
    }

    /**
     * An event of the renderer while this player is open.
     */
    public void onDlnaEvent(Bundle extras) {
        switch (extras.getInt("EXTRA_MEDIA_ACTION", -1)) {
            case DlnaEventListener.EVENT_SET_URI:
                uri = extras.getString("uri");
                position = 0;
                doInit();
                break;
            case DlnaEventListener.EVENT_PLAY:
                if (state2 == 3) {
                    sendPauseMessage();
                }
                break;
            case DlnaEventListener.EVENT_PAUSE:
                if (state2 == 2) {
                    sendPauseMessage();
                }
                break;
            case DlnaEventListener.EVENT_STOP:
                finishPlayer();
                break;
            case DlnaEventListener.EVENT_SEEK:
                seekTo((int) extras.getLong("position"));
                break;
            default:
                break;
        }
    }
}
