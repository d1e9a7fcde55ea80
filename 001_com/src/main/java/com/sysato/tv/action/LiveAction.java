/*
 * Parameterless action for its host; it holds only the Uri.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class LiveAction extends BaseAction {

    protected LiveAction(Uri uri) {
        super(uri);
    }

}
