/*
 * Carries the video id and site plus either an index (0 by default) or a "#x/y" anchor read from a
 * detail link path.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class ApkDetailAction extends BaseAction {
    public int videoId;
    public String site;
    public int index;
    public String anchor;

    protected ApkDetailAction(Uri uri, int videoId, String site, int index, String anchor) {
        super(uri);
        this.videoId = videoId;
        this.site = site;
        this.index = index;
        this.anchor = anchor;
    }
}
