/*
 * Holds the star id for the describe page, which is -1 when the segment is unparsable.
 */
package com.sysato.tv.action;

import android.net.Uri;

/**
 * 明星详情页
 */
public class StarDescribeAction extends BaseAction {

    public final int starId;

    public StarDescribeAction(Uri uri, int starId) {
        super(uri);
        this.starId = starId;

    }
}
