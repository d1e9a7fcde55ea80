/*
 * Holds the raw, unparsed data query parameter of an install link, which may be null.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class InstallAction extends BaseAction {
    public String data;
    
    protected InstallAction(Uri uri, String data) {
        super(uri);
        
        this.data = data;
    }

}
