/*
 * Parameterless action for its host; it holds only the Uri.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class TvCibnLiveAction extends BaseAction {
    protected TvCibnLiveAction(Uri uri) {
        super(uri);
    }
}
