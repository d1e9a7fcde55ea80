/*
 * Carries one page of typed items with a total count, a more-pages flag and an untyped extra.
 */
package com.bravovio.web;

import java.util.ArrayList;

public class PageRequestResult<T> extends RequestResult {
    public ArrayList<T> mPageData;
    public int totalCount;
    public boolean hasMore;
    public Object mExtras;

    public PageRequestResult(ArrayList<T> pageData) {
        mPageData = pageData;
    }
}
