/*
 * Parameterless action for its host; it holds only the Uri.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class SettingAction extends BaseAction {

    protected SettingAction(Uri uri) {
        super(uri);
    }

}
