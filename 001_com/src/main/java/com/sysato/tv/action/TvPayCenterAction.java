/*
 * Pay-center request. Plan and product may be null, and vipFlag is true only when a third segment
 * reads "true" in any letter case.
 */
package com.sysato.tv.action;

import android.net.Uri;

/**
 * TV版APP支付中心
 */
public class TvPayCenterAction extends BaseAction {
    public String plan;
    public String product;
    public boolean vipFlag;

    protected TvPayCenterAction(Uri uri, String plan, String product,
                                boolean flag) {
        super(uri);
        this.plan = plan;
        this.product = product;
        this.vipFlag = flag;
    }

}
