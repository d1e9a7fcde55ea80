/*
 * Live-TV request. liveType, channel and extra are filled from path segments, and extra receives
 * the value the parser calls url.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class TvLiveAction extends BaseAction {
    public String liveType;
    public String channel;
    public String extra;

    protected TvLiveAction(Uri uri, String liveType, String channel,
                           String extra) {
        super(uri);
        this.liveType = liveType;
        this.channel = channel;
        this.extra = extra;
    }

}
