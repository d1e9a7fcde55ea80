/*
 * Holds up to two path segments, each an empty string rather than null when the link omits it.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class ShortVideoAction extends BaseAction {
    public String firstSegment;
    public String secondSegment;

    protected ShortVideoAction(Uri uri,String first,String second) {
        super(uri);
        this.firstSegment = first;
        this.secondSegment = second;

    }

}
