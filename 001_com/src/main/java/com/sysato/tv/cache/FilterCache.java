/*
 * Caches filter option lists per content type, built on ExpiringCache. getFilters creates or
 * reuses an entry; the entry's load calls fetchFilters, which either broadcasts a failure when
 * offline or starts a CacheTasks task whose id becomes the pending request. The task's answer
 * comes back through onFiltersLoaded, or cancelFilterLoad drops it, and both are matched by
 * request id.
 */
package com.sysato.tv.cache;

import android.content.Context;
import android.content.Intent;

import com.sysato.service.types.FilterList.FilterItem;
import com.sysato.tv.util.CacheTasks;
import com.sysato.tv.util.ContentCache.CacheKey;
import com.bravovio.ClientInfo;

import java.util.Hashtable;

public class FilterCache {
    private static Hashtable<CacheKey, FilterEntry> caches = new Hashtable<>();

    public static void cancelFilterLoad(String type, int requestId) {
        // Only the type is set in the key and every other field is null or -1, so filters are
        // cached per type alone. All three static methods must build the key the same way to find
        // one entry.
        CacheKey key = new CacheKey(type, null, -1, -1, null, null);
        FilterEntry entry = caches.get(key);
        if (entry == null)
            return;
        entry.cancelRequest(requestId);
    }

    public static void onFiltersLoaded(String type, int requestId,
                                       FilterItem[] types, FilterItem[] series, FilterItem[] areas) {

        CacheKey key = new CacheKey(type, null, -1, -1, null, null);
        FilterEntry entry = caches.get(key);
        if (entry == null)
            return;
        // The three arrays are stored in a fixed order: types, series, areas. getFilters returns
        // them in that order.
        entry.onLoaded(requestId, new FilterItem[][]{types, series, areas});
    }

    /**
     * Returns null while the first load is still pending. Because the entry's get is synchronized,
     * fetchFilters runs under the entry's lock, so onLoaded cannot store an answer before the
     * request id is recorded.
     */
    public static FilterItem[][] getFilters(Context context,
                                            String type) {
        if (context == null)
            return null;
        CacheKey key = new CacheKey(type, null, -1, -1, null, null);
        FilterEntry entry = caches.get(key);
        if (entry == null) {
            entry = new FilterEntry(key);
            caches.put(key, entry);
        }
        return entry.get(context);
    }

    private static int fetchFilters(Context context, CacheKey key) {
        if (key == null)
            return -1;

        // When offline, no task starts. Returning -1 leaves nothing pending, so the next
        // getFilters tries again.
        if (!ClientInfo.wifiConnected) {
            Intent intent = new Intent(
                    "com.sysato.tv.intent.action.get_filter_cache");
            intent.putExtra("type", key.type);
            intent.putExtra("success", false);
            context.sendBroadcast(intent);
            return -1;
        }

        return CacheTasks.filterTask(context, key.type).execute();
    }

    private static class FilterEntry extends  ExpiringCache<FilterItem[][]>{
        CacheKey key;
        FilterEntry(CacheKey key) {
            this.key = key;
        }
        @Override
        public int load(Context context) {
            return fetchFilters(context, key);
        }
    }
}
