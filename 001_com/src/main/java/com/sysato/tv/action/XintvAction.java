/*
 * Holds the channel segment, which is an empty string when the link has no segment.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class XintvAction extends BaseAction {
    public String channel;

    protected XintvAction(Uri uri, String channel) {
        super(uri);
        this.channel = channel;
    }
}
