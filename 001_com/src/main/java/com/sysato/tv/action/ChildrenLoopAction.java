/*
 * Parameterless action for its host; it holds only the Uri.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class ChildrenLoopAction extends BaseAction {
    protected ChildrenLoopAction(Uri uri) {
        super(uri);
    }
}
