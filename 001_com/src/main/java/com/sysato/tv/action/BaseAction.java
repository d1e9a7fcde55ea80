/*
 * Base of the parsed actions; holds the Uri the action was built from.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class BaseAction {

    public final Uri uri;

    protected BaseAction(Uri uri) {
        this.uri = uri;
    }
}
