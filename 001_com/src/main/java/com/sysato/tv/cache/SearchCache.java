/*
 * Caches paged search results per query string. getResults and prefetch drive loading:
 * SearchEntry.load asks fetchResults for the current page, and onSearchResult appends each matched
 * page to one growing list. Every static entry point creates the entry for an unseen query. The
 * entry overrides isEmpty and clear so ExpiringCache.get keys off total rather than the list,
 * which means a loaded entry is returned as is until it is an hour old.
 */
package com.sysato.tv.cache;

import android.content.Context;
import android.content.Intent;

import com.sysato.service.types.SearchResult;
import com.sysato.service.types.SearchResult.SearchItem;
import com.sysato.service.types.SearchResult.SearchPeople;
import com.sysato.tv.util.CacheTasks;
import com.bravovio.ClientInfo;

import java.util.ArrayList;
import java.util.Hashtable;

public class SearchCache {
    private static Hashtable<String, SearchEntry> caches = new Hashtable<>();
    /**
     * For an unseen query this creates the entry and returns -1, meaning no page has been loaded
     * yet.
     */
    public static int getTotalCount(String query) {
        SearchEntry entry = caches.get(query);
        if (entry == null) {
            entry = new SearchEntry(query);
            caches.put(query, entry);
        }
        return entry.getTotal();
    }

    public static ArrayList<SearchItem> getResults(Context context, String query) {
        SearchEntry entry = caches.get(query);
        if (entry == null) {
            entry = new SearchEntry(query);
            caches.put(query, entry);
        }
        // Returns the entry's one list instance. clear empties it in place, so callers hold a live
        // list that later pages append to.
        return entry.get(context);
    }

    public static void cancelSearchLoad(String query, int requestId) {
        SearchEntry entry = caches.get(query);
        if (entry == null) {
            entry = new SearchEntry(query);
            caches.put(query, entry);
        }
        entry.cancelRequest(requestId);
    }

    public static void onSearchResult(String query, int
                                              requestId, SearchResult result) {
        SearchEntry entry = caches.get(query);
        if (entry == null) {
            entry = new SearchEntry(query);
            caches.put(query, entry);
        }
        entry.onSearchLoaded(requestId, result);
    }

    private static int fetchResults(Context context, String query, int page) {
        if (query == null)
            return -1;

        // When offline, a failure broadcast carrying the query is sent and -1 is returned, so
        // nothing stays pending and the next get or prefetch retries.
        if (!ClientInfo.wifiConnected) {
            Intent intent = new Intent(
                    "com.sysato.tv.intent.action.get_search_cache");
            intent.putExtra("search_word",
                    query);
            intent.putExtra("success", false);
            context.sendBroadcast(intent);
            return -1;
        }

        return CacheTasks.searchTask(context, query, page)
                .execute();
    }

    /**
     * Starts loading the next page whenever no request is pending, whether or not the first page
     * has loaded.
     */
    public static void prefetch(Context context, String query) {
        SearchEntry entry = caches.get(query);
        if (entry == null) {
            entry = new SearchEntry(query);
            caches.put(query, entry);
        }
        entry.prefetchIfNeeded(context);
    }

    private static class SearchEntry extends
            ExpiringCache<ArrayList<SearchItem>> {
        String keyword;
        int page, total;
        SearchItem[] items;
        SearchPeople people;

        SearchEntry(String keyword) {
            this.keyword = keyword;
            value = new ArrayList<>();
            loadedAt = 0;
            items = null;
            people = null;
            page = 0;
            total = -1;
            pendingRequest = -1;
        }

        /**
         * A matched response records the total and related data, appends the page's items, and
         * advances page. For example, starting at total -1 with totalCount 120 and 20 items gives
         * total 120, a list of 20 and page 1, so the next load asks for page 1. A null result sets
         * total to 0, which counts as loaded and stops get from reloading until the entry expires.
         */
        private synchronized void onSearchLoaded(int requestId,
                                    SearchResult result) {
            if (requestId == pendingRequest) {
                pendingRequest = -1;
                if (result != null) {
                    total = result.totalCount;
                    items = result.relatedItems;
                    people = result.people;

                    SearchItem[] pageItems = result.items;
                    if (pageItems != null) {
                        for (SearchItem item : pageItems)
                            value.add(item);
                    }
                } else {
                    total = 0;
                }
                page++;
                loadedAt = System.currentTimeMillis();
            }
        }

        private synchronized void prefetchIfNeeded(Context context) {
            if (pendingRequest < 0)
                pendingRequest = load(context);
        }

        @Override
        public int load(Context context) {
            return fetchResults(context, keyword, page);
        }

        /**
         * A list that is empty but loaded, such as total 0, counts as not empty, so the base get
         * does not keep refetching.
         */
        @Override
        public boolean isEmpty() {
            return total < 0;
        }

        /**
         * Resets paging so that the next load after expiry starts again from page 0.
         */
        @Override
        public void clear() {
            pendingRequest = -1;
            value.clear();
            items = null;
            people = null;
            page = 0;
            total = -1;
        }

        int getTotal() {
            return total;
        }
    }
}
