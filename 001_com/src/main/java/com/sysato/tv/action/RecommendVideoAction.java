/*
 * Holds the recommended video id, which is -1 when missing or unparsable.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class RecommendVideoAction extends BaseAction {
    public final int videoId;

    protected RecommendVideoAction(final Uri uri, final int videoId) {
        super(uri);
        this.videoId = videoId;
    }
}
