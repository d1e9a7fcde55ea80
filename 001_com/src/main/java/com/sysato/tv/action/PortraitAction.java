/*
 * Holds the single path segment of a portrait link that has no site parameter.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class PortraitAction extends BaseAction {

    public String portraitId;

    protected PortraitAction(final Uri uri, String portraitId) {
        super(uri);
        this.portraitId = portraitId;
    }
}
