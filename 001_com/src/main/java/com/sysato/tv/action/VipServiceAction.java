/*
 * Holds the service type, null without a segment, and the level, which is -1 unless a second
 * segment parses.
 */
package com.sysato.tv.action;

import android.net.Uri;

/**
 * VIP服务页面
 */
public class VipServiceAction extends BaseAction {
    public String serviceType;
    public int serviceLevel;

    protected VipServiceAction(Uri uri, String serviceType, int serviceLevel) {
        super(uri);
        this.serviceType = serviceType;
        this.serviceLevel = serviceLevel;
    }
}
