/*
 * Holds the video id for a detail page, which is -1 when unparsable.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class VideoAction extends BaseAction {

    public final int videoId;

    protected VideoAction(Uri uri, int videoId) {
        super(uri);
        this.videoId = videoId;
    }
}
