/*
 * Parsed action that only carries values: a target id and parameter, an episode, a site and a
 * start position, each fixed at construction beside the Uri passed to BaseAction.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class EmptyAction extends BaseAction {

    public final String targetId;
    public final int targetParam;
    public final int episode;
    public final String site;
    public final int startPos;

    protected EmptyAction(final Uri uri, final String targetId, final int targetParam, final int episode,
                          final String site, final int startPos) {
        super(uri);

        this.targetId = targetId;
        this.targetParam = targetParam;
        this.episode = episode;
        this.site = site;
        this.startPos = startPos;
    }
}
