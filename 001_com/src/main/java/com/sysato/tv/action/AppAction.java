/*
 * Immutable app description: package name, download URL, md5 value and click URL, taken from query
 * parameters or from a JSON data parameter.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class AppAction extends BaseAction {
    
    public final String packageName;
    public final String downloadUrl;
    public final String md5;
    public final String clickUrl;
    
    protected AppAction(Uri uri, String packageName, String downloadUrl, String md5, String clickUrl) {
        super(uri);
        
        this.packageName = packageName;
        this.downloadUrl = downloadUrl;
        this.md5 = md5;
        this.clickUrl = clickUrl;
    }
}
