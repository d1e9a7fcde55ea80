/*
 * Parameterless action for the list-all host; it holds only the Uri.
 */
package com.sysato.tv.action;

import android.net.Uri;

/**
 * 战旗所有直播
 */
public class ZhanqiAllAction extends BaseAction {
    protected ZhanqiAllAction(Uri uri) {
        super(uri);
    }
}
