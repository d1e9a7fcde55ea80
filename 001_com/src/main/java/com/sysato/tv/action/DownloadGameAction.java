/*
 * Parameterless action for its host; it holds only the Uri.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class DownloadGameAction extends BaseAction {
    protected DownloadGameAction(Uri uri) {
        super(uri);
    }
}
