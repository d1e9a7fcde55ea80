/*
 * Holds the video id from a one-segment children-play link, or -1 when that segment is unparsable.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class ChildrenPlayAction extends BaseAction {
    public final int videoId;

    protected ChildrenPlayAction(final Uri uri, final int videoId) {
        super(uri);
        this.videoId = videoId;
    }
}
