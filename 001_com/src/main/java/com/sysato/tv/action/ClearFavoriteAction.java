/*
 * Parameterless action for the clear_favorite sub-command; it holds only the Uri.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class ClearFavoriteAction extends BaseAction {

    protected ClearFavoriteAction(Uri uri) {
        super(uri);
    }
}
