/*
 * Parsed play action whose fields are all final: episode, segment index and offset, hdFirst flag,
 * volume and command are fixed when it is built.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class PlayLiveAction extends BaseAction {

    public final int episode;
    public final int segmentIndex;
    public final int segmentOffset;
    public final int hdFirst;
    /**
     * volume is the only float field; the other values are ints.
     */
    public final float volume;
    public final int command;

    protected PlayLiveAction(final Uri uri, final int episode, final int segmentIndex, final int segmentOffset,
                             final int hdFirst, final float volume, final int command) {
        super(uri);

        this.episode = episode;
        this.segmentIndex = segmentIndex;
        this.segmentOffset = segmentOffset;
        this.hdFirst = hdFirst;
        this.volume = volume;
        this.command = command;
    }
}
