/*
 * Action holding a Uri's text without its first three characters.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class RunAction extends BaseAction {

    public final String path;

    protected RunAction(Uri uri) {
        super(uri);
        // Throws StringIndexOutOfBoundsException when the Uri text is under three characters.
        path = uri.toString().substring(3);
    }

}
