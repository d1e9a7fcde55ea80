/*
 * Parameterless action for the clear_history sub-command; it holds only the Uri.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class ClearHistoryAction extends BaseAction {

    protected ClearHistoryAction(Uri uri) {
        super(uri);
    }
}
