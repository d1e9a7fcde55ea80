/*
 * Parsed action holding three string fields beside the Uri given to BaseAction; the protected
 * constructor limits creation to this package and subclasses.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class ChannelAction extends BaseAction {

    public final String type;
    public final String haveDetail;
    public final String innerType;

    protected ChannelAction(final Uri uri, final String type, final String haveDetail, final String innerType) {
        super(uri);

        this.type = type;
        this.haveDetail = haveDetail;
        this.innerType = innerType;
    }
}
