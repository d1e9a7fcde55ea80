package com.sysato.tv.view;

import android.net.Uri;
import android.view.View;

import com.sysato.tv.LivePlayerActivity;
import com.sysato.tvbox.R;

/**
 * The control bar for a network stream: the stream is the address the screen's intent carries as
 * its data. It shows that address and a button that plays it again.
 */
public class NetPlayerControlView extends PlayerControlView {

    private final String url;

    public NetPlayerControlView(LivePlayerActivity activity) {
        super(activity);
        Uri data = activity.getIntent().getData();
        url = data != null ? data.toString() : null;
        titleView.setText(url);
        addButton(R.string.live_player_replay, new OnClickListener() {
            @Override
            public void onClick(View v) {
                replay();
            }
        });
        // Posted: the screen holds this view only once the constructor has returned.
        activity.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                replay();
            }
        });
    }

    @Override
    protected void replay() {
        if (url != null) {
            activity.playUrl(url);
        } else {
            activity.showError(activity.getString(R.string.url_unkown));
        }
    }
}
