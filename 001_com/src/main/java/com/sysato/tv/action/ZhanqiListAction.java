/*
 * Holds the category and sort order, taken in that order from the first two path segments.
 */
package com.sysato.tv.action;

import android.net.Uri;

/**
 * 战旗某分类全部直播
 */
public class ZhanqiListAction extends BaseAction {
    public final String category;  //类别
    public final String sortOrder; //排序方式

    protected ZhanqiListAction(Uri uri, String category, String sortOrder) {
        super(uri);
        this.category = category;
        this.sortOrder = sortOrder;
    }
}
