/*
 * Parameterless action for its host; it holds only the Uri.
 */
package com.sysato.tv.action;

import android.net.Uri;

/**
 * 少儿全部数据页面跳转
 */
public class ChildrenAllAction extends BaseAction {

    protected ChildrenAllAction(Uri uri) {
        super(uri);
    }

}
