/*
 * Keeps server data: one home recommendation, one all-type list, and paged item lists keyed by
 * type, inner type and sub-type. A read through get returns whatever is cached, possibly null or
 * an empty list, and if the entry is empty or older than an hour it first starts a background
 * request through CacheTasks. The id returned by start is stored as the entry's pending request;
 * answers arrive through the static set and clear methods, which act only while that id still
 * matches, so answers to replaced or invalidated requests are dropped. Without wifi a failure
 * broadcast replaces the request.
 */
package com.sysato.tv.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sysato.service.types.AllType;
import com.sysato.service.types.ApiItemsResult;
import com.sysato.service.types.BasicItem;
import com.sysato.service.types.HomeRecommend;
import com.sysato.tv.models.api.video.VideoInfo;
import com.bravovio.ClientInfo;

import java.util.ArrayList;
import java.util.Hashtable;

public class ContentCache {
    private static final String className = "com.sysato.tv.util.f";

    /**
     * hashCode comes from keyString while equals compares the fields; this constructor sets itemId
     * to -1, so the itemId-only branch of equals does not apply to keys built here.
     */
    public static class CacheKey {
        public String type;
        public String innerType;
        public int subType;
        public String area;
        public String year;
        public int page;
        int itemId;
        String keyString;

        public CacheKey(String type, String innerType, int subType, int page, String area, String year) {
            this.type = type;
            this.subType = subType;
            this.page = page;
            this.area = area;
            this.year = year;
            this.itemId = -1;

            // cache string format
            if (!TextUtils.isEmpty(innerType)) {
                this.innerType = innerType;
                // E.g. type tv, innerType new, subType 3, page 0, no area or year gives
                // tvnew30nullnull-1, since String.format prints null as null.
                this.keyString = String.format("%s%s%d%d%s%s%d", type, innerType, subType, page, area, year, itemId);
            } else {
                this.keyString = String.format("%s%d%d%s%s%d", type, subType, page, area, year, itemId);
            }
        }

        @Override
        public boolean equals(Object obj) {
            // for hashtable
            if (obj == null || !(obj instanceof CacheKey)) {
                return false;
            }

            CacheKey o = (CacheKey) obj;

            if (itemId >= 0) {
                return (itemId == o.itemId);
            }

            // innerType takes part only when this key has one; the strings are compared
            // null-safely.
            if (!TextUtils.isEmpty(this.innerType)) {
                return (equalsNullable(this.type, o.type) &&
                        equalsNullable(this.innerType, o.innerType) && this.subType == o.subType
                        && this.page == o.page && equalsNullable(this.area, o.area)
                        && equalsNullable(this.year, o.year));
            } else {
                return (equalsNullable(this.type, o.type) && this.subType == o.subType
                        && this.page == o.page && equalsNullable(this.area, o.area)
                        && equalsNullable(this.year, o.year));
            }
        }

        @Override
        public int hashCode() {
            return keyString.hashCode();
        }

    }

    /**
     * Identifies one paged list in itemCaches; an empty innerType is stored as null, so empty and
     * null inner types make the same key, e.g. keyString tv3 for type tv, subType 3.
     */
    private static class ItemKey {
        String type;
        String innerType;
        int subType;

        String keyString;

        public ItemKey(String type, String innerType, int subType) {
            this.type = type;
            this.subType = subType;

            // cache string format
            if (!TextUtils.isEmpty(innerType)) {
                this.innerType = innerType;
                this.keyString = String.format("%s%s%d", type, innerType, subType);
            } else {
                this.keyString = String.format("%s%d", type, subType);
            }
        }

        @Override
        public boolean equals(Object obj) {
            // for hashtable
            if (obj == null || !(obj instanceof ItemKey)) {
                return false;
            }

            ItemKey o = (ItemKey) obj;

            if (!TextUtils.isEmpty(this.innerType)) {
                // A null type makes equals false, so a key with a null type never finds an entry.
                return (this.type != null && this.type.equals(o.type)
                        && this.subType == o.subType && this.innerType != null && this.innerType.equals(o.innerType));
            } else {
                return (this.type != null && this.type.equals(o.type)
                        && this.subType == o.subType);
            }
        }

        @Override
        public int hashCode() {
            return keyString.hashCode();
        }
    }

    // A task can answer before fetch has returned its id, so the answer waits on the entry's lock until the id is stored.
    private abstract static class CacheEntry<T> {
        T value = null;
        /**
         * Time in ms of the last accepted answer, checked by get for the one-hour expiry.
         */
        long loadedAt = 0;
        /**
         * Id of the request whose answer is awaited, or -1; fetch returns -1 when it started
         * nothing, which leaves the next get free to try again.
         */
        int pendingRequest = -1;

        /**
         * Starts a request and returns its id, or -1 when none was started.
         */
        public abstract int fetch(Context context);

        /**
         * For a request that ended without data: drops the pending id only if it is still the
         * current one, so a newer request is not disturbed.
         */
        public synchronized void clearPending(int requestId) {
            if (requestId == this.pendingRequest) {
                this.pendingRequest = -1;
            }
        }

        /**
         * An answer is stored only if its id is the pending one, e.g. not one sent before
         * invalidate.
         */
        public synchronized void setValue(int requestId, T value) {
            if (requestId == this.pendingRequest) {
                this.pendingRequest = -1;
                this.value = value;
                this.loadedAt = System.currentTimeMillis();
            }
        }

        public boolean isEmpty() {
            return value == null;
        }

        /**
         * An expired entry is cleared and refetched in this call, but the caller still gets the
         * current value, which is null (or an empty list) right after expiry: loaded at t, read at
         * t plus 61 minutes, the result is empty and data comes on a later call.
         */
        public synchronized T get(Context context) {
            if (!isEmpty()) {
                // entries expire after one hour
                long cacheTime = System.currentTimeMillis() - (60 * 60 * 1000L);
                if (loadedAt < cacheTime) {
                    this.invalidate();
                }
            }

            // A pending id blocks a second fetch, so one entry has at most one request
            // outstanding.
            if (isEmpty() && pendingRequest < 0) {
                pendingRequest = fetch(context);
            }

            return value;
        }

        /**
         * Resetting the pending id makes answers to the old request be ignored.
         */
        public synchronized void invalidate() {
            this.pendingRequest = -1;
            this.value = null;
        }
    }

    private static class HomeRecommendCache extends CacheEntry<HomeRecommend> {
        @Override
        public int fetch(Context context) {
            return requestHomeRecommend(context);
        }
    }

    private static class AllTypeCache extends CacheEntry<AllType> {
        @Override
        public int fetch(Context context) {
            return requestAllType(context);
        }
    }

    /**
     * Collects pages of items into one list; value is never null, so empty means totalCount < 0,
     * no page accepted yet. fetch asks for the current page number, so each accepted answer
     * appends one page.
     */
    private static class ItemCacheEntry extends CacheEntry<ArrayList<BasicItem>> {
        int page;
        int totalCount;

        ItemKey key;

        ItemCacheEntry(ItemKey key) {
            this.key = key;

            // get returns this same list object, which later pages extend and invalidate clears,
            // so callers holding it see those changes.
            this.value = new ArrayList<>();
            this.loadedAt = 0;
            this.page = 0;
            this.totalCount = -1;
            this.pendingRequest = -1;
        }

        @Override
        public boolean isEmpty() {
            return totalCount < 0;
        }

        /**
         * Each accepted answer advances page even when it has no items, and a null result sets
         * totalCount to 0; e.g. after pages 0 and 1 are accepted page is 2, so the next fetch asks
         * for page 2.
         */
        private synchronized void onItemsLoaded(int requestId, ApiItemsResult result) {
            if (requestId == this.pendingRequest) {
                this.pendingRequest = -1;

                this.totalCount = (result == null ? 0 : result.count);
                BasicItem[] newItems = (result == null ? null : result.items);
                this.page++;

                if (newItems != null) {
                    for (BasicItem item : newItems) {
                        this.value.add(item);
                    }
                }

                this.loadedAt = System.currentTimeMillis();
            }
        }

        /**
         * Loads the next page without the expiry check of get.
         */
        private synchronized void requestIfNeeded(Context context) {
            if (pendingRequest < 0) {
                pendingRequest = fetch(context);
            }
        }

        @Override
        public int fetch(Context context) {
            return requestItems(context, key, page);
        }

        /**
         * Back to page 0 with totalCount -1, so the next get starts over from the first page.
         */
        @Override
        public synchronized void invalidate() {
            this.pendingRequest = -1;
            value.clear();
            this.page = 0;
            this.totalCount = -1;
        }

        int getTotalCount() {
            return this.totalCount;
        }
    }

    private static boolean equalsNullable(String s1, String s2) {
        return (s1 == null && s2 == null || (s1 != null && s1.equals(s2)));
    }

    private static HomeRecommendCache homeRecommendCache = new HomeRecommendCache();
    private static AllTypeCache allTypeCache = new AllTypeCache();

    /**
     * Entries are created on first getItems and are never removed; clearAll only resets them.
     */
    private static Hashtable<ItemKey, ItemCacheEntry> itemCaches = new Hashtable<ItemKey, ItemCacheEntry>();
    private static Hashtable<Object, VideoInfo> videoInfoCache = new Hashtable<Object, VideoInfo>();

    /**
     * Without wifi, broadcasts success false and returns -1, which leaves no pending request so
     * the next get tries again.
     */
    private static int requestHomeRecommend(Context context) {
        if (!ClientInfo.wifiConnected) {
            Intent i = new Intent("com.sysato.tv.intent.action.get_home_suggest");
            i.putExtra("success", false);
            context.sendBroadcast(i);
            return -1;
        }

        return CacheTasks.homeSuggestTask(context).start();
    }

    private static int requestAllType(Context context) {
        if (!ClientInfo.wifiConnected) {
            Intent i = new Intent("com.sysato.tv.intent.action.get_all_type");
            i.putExtra("success", false);
            context.sendBroadcast(i);
            return -1;
        }

        return CacheTasks.allTypeTask(context).start();
    }

    /**
     * The offline broadcast carries type, inner_type and sub_type, naming the list that was not
     * loaded.
     */
    private static int requestItems(Context context, ItemKey key, int page) {
        if (key == null) {
            return -1;
        }

        if (!ClientInfo.wifiConnected) {
            Intent i = new Intent("com.sysato.tv.intent.action.get_item_cache");
            i.putExtra("type", key.type);
            i.putExtra("inner_type", key.innerType);
            i.putExtra("sub_type", key.subType);
            i.putExtra("success", false);
            context.sendBroadcast(i);
            return -1;
        }

        String type = key.type;
        return CacheTasks.itemsTask(context, type, key.innerType, key.subType, page).start();
    }

    public static AllType getAllTypes(Context context) {
        return allTypeCache.get(context);
    }

    /**
     * A new entry is empty, so get at once requests page 0 and returns the still-empty list.
     */
    private static ArrayList<BasicItem> getItemsByKey(Context context, ItemKey key) {
        ItemCacheEntry entry = itemCaches.get(key);
        if (entry == null) {
            entry = new ItemCacheEntry(key);
            itemCaches.put(key, entry);
        }

        return entry.get(context);
    }

    public static ArrayList<BasicItem> getItems(Context context, String type, String innerType, int subType) {
        ItemKey key = new ItemKey(type, innerType, subType);
        return getItemsByKey(context, key);
    }

    /**
     * -1 means no entry or nothing accepted yet; 0 can also come from a null result.
     */
    private static int getCount(ItemKey key) {
        ItemCacheEntry entry = itemCaches.get(key);
        if (entry == null) {
            return -1;
        }

        return entry.getTotalCount();
    }

    public static int getCountByKey(String type, String innerType, int subType) {
        ItemKey key = new ItemKey(type, innerType, subType);
        return getCount(key);
    }

    /**
     * Resets the home recommendation and every item list and empties videoInfoCache; the all-type
     * entry keeps its value.
     */
    public static void clearAll() {
        homeRecommendCache.invalidate();

        for (ItemKey key : itemCaches.keySet()) {
            ItemCacheEntry entry = itemCaches.get(key);
            entry.invalidate();
        }

        videoInfoCache.clear();
    }

    public static void clearHomeRecommendPending(int requestId) {
        homeRecommendCache.clearPending(requestId);
    }

    public static void clearAllTypePending(int requestId) {
        allTypeCache.clearPending(requestId);
    }

    private static void clearItemPending(ItemKey key, int requestId) {
        ItemCacheEntry entry = itemCaches.get(key);
        if (entry == null) {
            return;
        }

        entry.clearPending(requestId);
    }

    public static void clearItemPendingByKey(String type, String innerType, int subType, int requestId) {
        ItemKey key = new ItemKey(type, innerType, subType);
        clearItemPending(key, requestId);
    }

    public static void setHomeRecommend(int requestId, HomeRecommend homeRecommend) {
        homeRecommendCache.setValue(requestId, homeRecommend);
    }

    public static void setAllType(int requestId, AllType allType) {
        allTypeCache.setValue(requestId, allType);
    }

    private static void setItemsResult(ItemKey key, int requestId, ApiItemsResult result) {
        ItemCacheEntry entry = itemCaches.get(key);
        if (entry == null) {
            return;
        }

        entry.onItemsLoaded(requestId, result);
    }

    public static void setItemsResultByKey(String type, String innerType, int subType, int requestId,
                                           ApiItemsResult result) {
        ItemKey key = new ItemKey(type, innerType, subType);
        setItemsResult(key, requestId, result);
    }

    private static void refreshItems(Context context, ItemKey key) {
        ItemCacheEntry entry = itemCaches.get(key);
        if(entry == null){
            return;
        }

        entry.requestIfNeeded(context);
    }

    /**
     * Requests the next page only if the list already exists and no request is pending.
     */
    public static void refreshItemsByKey(Context context, String type, String innerType, int subType) {
        ItemKey key = new ItemKey(type, innerType, subType);
        refreshItems(context, key);
    }

}
