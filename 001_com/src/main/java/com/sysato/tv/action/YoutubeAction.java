/*
 * Holds the video id and host name; both are null unless exactly one path segment is present.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class YoutubeAction extends BaseAction {
    public String videoId;
    public String hostName;

    protected YoutubeAction(Uri uri, String largeHostName, String videoId) {
        super(uri);
        this.videoId = videoId;
        this.hostName = largeHostName;
    }
}
