/*
 * Playback request. Video id and episode default to -1, site may be null, and startPos defaults to
 * 0 when the link omits it.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class PlayAction extends BaseAction {

    public final int videoId;
    public final int episode;
    public final String site;
    public final int startPos;

    protected PlayAction(final Uri uri, final int videoId, final int episode, final String site, final int startPos) {
        super(uri);

        this.videoId = videoId;
        this.episode = episode;
        this.site = site;
        this.startPos = startPos;
    }
}
