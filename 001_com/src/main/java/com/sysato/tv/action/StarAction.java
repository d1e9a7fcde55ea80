/*
 * Holds the star id, which is -1 when the segment is missing or not a number.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class StarAction extends BaseAction {

    public final int starId;

    protected StarAction(Uri uri, int starId) {
        super(uri);
        this.starId = starId;
    }
}
