/*
 * Holds the search query, which is null when the link has no path segment.
 */
package com.sysato.tv.action;

import android.net.Uri;

public class SearchAction extends BaseAction {
    public final String query;

    protected SearchAction(Uri uri, String query) {
        super(uri);
        this.query = query;
    }
}
