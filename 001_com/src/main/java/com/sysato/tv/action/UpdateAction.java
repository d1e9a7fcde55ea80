/*
 * Parameterless action for its host; it holds only the Uri.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class UpdateAction extends BaseAction {

    protected UpdateAction(Uri uri) {
        super(uri);
    }

}
