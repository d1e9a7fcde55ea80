/*
 * Parameterless action for its host; it holds only the Uri.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class MySysatoAction extends BaseAction {

    protected MySysatoAction(Uri uri) {
        super(uri);
    }

}
