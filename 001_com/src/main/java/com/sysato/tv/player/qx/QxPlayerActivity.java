/*
 * Player screen whose createController returns a new QxPlayerPresenter via toggleControls, which
 * subclasses can override to supply another presenter.
 */
package com.sysato.tv.player.qx;

import com.sysato.tv.player.control.BasePlayerActivity;
import com.sysato.tv.player.control.PlaybackController;

public class QxPlayerActivity extends BasePlayerActivity {

    @Override
    protected PlaybackController createController() {
        return toggleControls();
    }

    protected QxPlayerPresenter toggleControls(){
        return new QxPlayerPresenter(this);
    }
}
