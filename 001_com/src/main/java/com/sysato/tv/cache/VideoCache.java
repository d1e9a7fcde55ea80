/*
 * Caches paged video listings per combination of type, inner type, order, tag, area and year.
 * getItems creates the entry and triggers the first page through ExpiringCache.get. prefetch loads
 * further pages, but only for entries that already exist. Responses arrive through onVideosLoaded,
 * and cancelVideoLoad drops pending requests; both are matched by request id and ignore unknown
 * keys.
 */
package com.sysato.tv.cache;

import android.content.Context;
import android.content.Intent;

import com.sysato.service.types.ApiVideoResult;
import com.sysato.service.types.BasicItem;
import com.sysato.tv.util.CacheTasks;
import com.sysato.tv.util.ContentCache.CacheKey;
import com.bravovio.ClientInfo;

import java.util.ArrayList;
import java.util.Hashtable;

public class VideoCache {
    private static Hashtable<CacheKey, VideoEntry> caches = new Hashtable<>();

    /**
     * Does not create an entry, so the result is -1 both for an unknown key and for an entry with
     * no page yet.
     */
    public static int getTotalCount(String type,
                                    String innerType, int order, int tag, String area,
                                    String year) {
        CacheKey key = new CacheKey(type, innerType, order, tag,
                area, year);
        VideoEntry entry = caches.get(key);
        return entry == null ? -1 : entry.getTotal();

    }

    public static ArrayList<BasicItem> getItems(
            Context context, String type,
            String innerType, int order, int tag, String area, String year) {
        CacheKey key = new CacheKey(type, innerType, order, tag, area, year);
        VideoEntry entry = caches.get(key);
        if (entry == null) {
            entry = new VideoEntry(key);
            caches.put(key, entry);
        }
        return entry.get(context);
    }

    public static void cancelVideoLoad(String type,
                                       String innerType, int order, int tag, String area,
                                       String year, int requestId) {

    	CacheKey key = new CacheKey(type, innerType, order, tag, area, year);
        VideoEntry entry = caches.get(key);
        if (entry == null)
            return;
        entry.cancelRequest(requestId);
    }

    public static void onVideosLoaded(String type,
                                      String innerType, int order, int tag, String area,
                                      String year, int requestId, ApiVideoResult result) {
    	CacheKey key = new CacheKey(type, innerType, order, tag, area, year);
        VideoEntry entry = caches.get(key);
        if (entry == null)
            return;
        entry.onPageLoaded(requestId, result);
    }

    /**
     * Unlike getItems, this returns without effect for a key that getItems has never created.
     */
    public static void prefetch(Context context, String type,
                                String innerType, int order, int tag, String area, String year) {
    	CacheKey key = new CacheKey(type, innerType, order, tag, area, year);
        VideoEntry entry = caches.get(key);
        if (entry == null)
            return;
        entry.prefetchIfNeeded(context);
    }

    private static int fetchVideos(Context context, CacheKey key, int page) {
        if (key == null)
            return -1;

        // When offline, a failure broadcast describing the key is sent and -1 is returned, so
        // nothing is pending and the next get or prefetch retries.
        if (!ClientInfo.wifiConnected) {
            Intent intent = new Intent(
                    "com.sysato.tv.intent.action.get_video_cache");
            intent.putExtra("type", key.type);
            intent.putExtra("inner_type",
                    key.innerType);
            intent.putExtra("order", key.subType);
            intent.putExtra("tag", key.page);
            intent.putExtra("year", key.area);
            intent.putExtra("area", key.year);
            intent.putExtra("success", false);
            context.sendBroadcast(intent);
            return -1;
        }

        return CacheTasks.videoTask(context, key.type,
                key.innerType, key.subType, key.page, key.year,
                key.area, page).execute();
    }

    /**
     * Accumulates pages into one list. isEmpty is based on total, so after the first response the
     * base get returns the list without reloading until it is an hour old. clear then resets the
     * entry to page 0.
     */
    private static class VideoEntry extends ExpiringCache<ArrayList<BasicItem>> {
        CacheKey key;
        int page, total;
        public boolean hasMore;
        VideoEntry(CacheKey key) {
            this.key = key;
            value = new ArrayList<>();
            loadedAt = 0;
            page = 0;
            total = -1;
            pendingRequest = -1;
            hasMore = true;
        }
        /**
         * A matched response sets total to result.count, or 0 for a null result, and advances page
         * even when there are no items. For example, count 300 with 30 items gives total 300, a
         * list of 30 and page 1, so the next prefetch requests page 1. A response with a stale or
         * cancelled id changes nothing.
         */
        private synchronized void onPageLoaded(int requestId, ApiVideoResult result) {
            if (requestId == pendingRequest) {
                pendingRequest = -1;
                total = result == null ? 0 : result.count;
                BasicItem[] items = result == null ? null
                        : result.items;
                page++;
                if (items != null) {
                    for (BasicItem item : items)
                        value.add(item);
                    if (items.length < total)
                        hasMore = true;
                }
                loadedAt = System.currentTimeMillis();
            }
        }
        /**
         * Synchronized like the base get, so the id returned by load is stored before any response
         * for it can be matched.
         */
        private synchronized void prefetchIfNeeded(Context context) {
            if (pendingRequest < 0) {
                pendingRequest = load(context);
            }
        }
        @Override
        public int load(Context context) {
            return fetchVideos(context, key, page);
        }
        @Override
        public boolean isEmpty() {
            return total < 0;
        }
        /**
         * Empties the shared list in place rather than replacing it. This keeps references earlier
         * returned by getItems valid.
         */
        @Override
        public void clear() {
            pendingRequest = -1;
            value.clear();
            page = 0;
            total = -1;
        }
        int getTotal() {
            return total;
        }
    }
}
