/*
 * Parameterless action for its host; it holds only the Uri.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class ChildrenHistoryAction extends BaseAction {

    protected ChildrenHistoryAction(Uri uri) {
        super(uri);
    }
}
