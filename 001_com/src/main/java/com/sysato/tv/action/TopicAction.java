/*
 * Holds the topic id, which is -1 when the segment is missing or not a number.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class TopicAction extends BaseAction {

    public final int topicId;

    protected TopicAction(Uri uri, int topicId) {
        super(uri);
        this.topicId = topicId;
    }
}
