/*
 * Caches response objects in memory under caller-supplied keys, and stores response text in
 * SharedPreferences through PrefsUtil. For classes marked PagedList, cacheResponse appends each
 * page's items to one growing list per key and tracks the page count, whether more items remain,
 * the server total and the last item id; for ResultCache classes it simply replaces the stored
 * value. The getters read that same static map, and clearCache resets an entry in place so that
 * the next paged write starts a fresh list. saveToPreferences, isExpired and loadFromPreferences
 * form a separate path keyed by the class's canonical name for classes marked ResultStorage.
 */
package com.bravovio.web;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.util.PrefsUtil;
import com.bravovio.web.annotation.ExtraList;
import com.bravovio.web.annotation.ItemId;
import com.bravovio.web.annotation.ResultStorage;
import com.bravovio.web.annotation.ResultCache;
import com.bravovio.web.annotation.PagedListData;
import com.bravovio.web.annotation.PagedListTotal;
import com.bravovio.web.annotation.PagedList;
import com.bravovio.xml.XmlBinder;
import com.bravovio.xml.annotation.XmlRoot;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 响应数据的内部缓存<br/>
 */
class ResponseCache {

    /**
     * One map shared by every caller and thread, keyed by cacheKey; entries are fetched and then
     * changed in place, so readers see the same CacheEntry object that cacheResponse updates.
     */
    private static final ConcurrentHashMap<String, CacheEntry> cache = new ConcurrentHashMap<>();

    /**
     * 缓存请求的返回数据
     *
     * @param claz     [带注解的响应数据的Class类型]
     * @param cacheKey [缓存Key]
     * @param value    [要缓存的值]
     * @return [缓存的值]
     */
    @SuppressWarnings({"rawtypes", "ConstantConditions"})
    public static Object cacheResponse(Class claz, String cacheKey, Object value) {
        // With any null argument nothing is cached and the response passes through unchanged.
        if (claz == null || cacheKey == null || value == null) return value;
        if (!(claz.isAnnotationPresent(PagedList.class)
                || claz.isAnnotationPresent(ResultCache.class))) {
            return value;
        }

        // -1 means no page size is known; the short-page checks below run only when the size is
        // above 0.
        int itemsCount = -1;
        Field itemsCountField = null;
        Field itemTotalField = null;
        if (claz.isAnnotationPresent(PagedList.class)) {
            PagedList pagedRequest = (PagedList) claz.getAnnotation(PagedList.class);
            itemsCount = pagedRequest.pageSize();
            try {
                // PagedListData and PagedListTotal are searched through the response and its nested
                // annotated objects.
                itemsCountField = findAnnotatedField(value, PagedList.class, PagedListData.class);
                itemTotalField = findAnnotatedField(value, PagedList.class, PagedListTotal.class);
            } catch (IllegalAccessException shouldNeverHappen) { }
        }

        ArrayList<Field> cacheExtraFields = null;
        // Fields found among the public fields of claz itself replace those found above, and the
        // other public fields marked ExtraList are kept beside the pages.
        if (claz.isAnnotationPresent(PagedList.class)) {
            cacheExtraFields = new ArrayList<>();
            PagedList pagedFieldsRequest =
                    (PagedList) claz.getAnnotation(PagedList.class);
            itemsCount = pagedFieldsRequest.pageSize();
            // getFields lists public fields, including inherited ones. When several fields carry
            // the same marker, the last one in the array wins, and a field with PagedListData is
            // never also taken as the total or as an extra.
            Field[] fields = claz.getFields();
            if (fields != null) {
                for (Field f : fields) {
                    if (f.isAnnotationPresent(PagedListData.class)) {
                        itemsCountField = f;
                    } else if (f.isAnnotationPresent(PagedListTotal.class)) {
                        itemTotalField = f;
                    } else if (f.isAnnotationPresent(ExtraList.class)) {
                        cacheExtraFields.add(f);
                    }
                }
            }
        }

        CacheEntry entry = cache.get(cacheKey);
        // The paged path runs only if a PagedListData field was found; a PagedList class without
        // one falls through to the plain replace path.
        if (itemsCountField != null) {
            if (entry == null) {
                // A new paged entry starts at page count 0 with an empty list, and the constructor
                // sets the timestamp that maxAge is measured from.
                entry = new CacheEntry(new ArrayList(), 0);
                cache.put(cacheKey, entry);
            } else if (entry.count < 0) {
                // reset
                entry.count = 0;
                entry.maxId = 0;
                entry.timestamp = (int) (System.currentTimeMillis() / 1000);
            }
            // After a reset or an expired read the value is null, so a new list is started here.
            if (entry.value == null) entry.value = new ArrayList();
            ArrayList itemsHolder = (ArrayList) entry.value;
            try {
                itemsCountField.setAccessible(true);
                // findContainer returns the nested object whose class declares this field (or
                // value itself), because the field may live several objects deep.
                Object container = itemsCountField.get(
                        findContainer(value, PagedList.class,
                                itemsCountField));
                if (container != null) {
                    if (container.getClass().isArray()) {
                        int length = Array.getLength(container);
                        if (length > 0) {
                            for (int i = 0; i < length; i++) {
                                Object item = Array.get(container, i);
                                itemsHolder.add(item);
                            }
                            // A page shorter than pageSize is taken as the last one: with pageSize
                            // 20, a page of 13 items sets hasMore to false, while a full page of
                            // 20 leaves it unchanged.
                            if (itemsCount > 0 && length < itemsCount) {
                                entry.hasMore = false;
                            }
                        } else {
                            entry.hasMore = false;
                        }
                    } else if (container instanceof Collection) {
                        Collection coll = (Collection) container;
                        if (!coll.isEmpty()) {
                            itemsHolder.addAll(coll);
                            if (itemsCount > 0 && coll.size() < itemsCount) {
                                entry.hasMore = false;
                            }
                        } else {
                            entry.hasMore = false;
                        }
                    } else {
                        // A single object in the data field is appended as one item and does not
                        // change hasMore.
                        Object item = container;
                        itemsHolder.add(item);
                    }
                } else {
                    // A null data field is treated as the end of the list.
                    entry.hasMore = false;
                }
                itemsCountField.setAccessible(false);

                if (itemTotalField != null) {
                    itemTotalField.setAccessible(true);
                    // getInt only reads fields whose type widens to int. A reported total then
                    // decides hasMore instead of the page length: with a total of 45, hasMore
                    // stays true at 40 accumulated items and becomes false at 45.
                    entry.total = itemTotalField.getInt(
                            findContainer(value, PagedList.class,
                                    itemTotalField));
                    entry.hasMore = entry.total > itemsHolder.size();
                    itemTotalField.setAccessible(false);
                }

                // In MAX_ID mode the id of the last accumulated item is kept so that the next
                // request can continue after it; the first public field marked ItemId is used.
                if (getPagingMode(claz) == PagingMode.MAX_ID
                        && itemsHolder.size() > 0
                        && itemsHolder.get(0) != null) {
                    Object lastItem = itemsHolder.get(itemsHolder.size() - 1);
                    Field identify = null;
                    Field[] fields = lastItem.getClass().getFields();
                    if (fields != null) {
                        for (Field f : fields) {
                            if (f.isAnnotationPresent(ItemId.class)) {
                                identify = f;
                                break;
                            }
                        }
                    }
                    // If the item class has no ItemId field, maxId keeps its previous value.
                    if (identify != null) {
                        identify.setAccessible(true);
                        entry.maxId = identify.getInt(lastItem);
                        identify.setAccessible(false);
                    }
                }

                if (cacheExtraFields != null && cacheExtraFields.size() > 0) {
                    ArrayList otherFieldsValues = new ArrayList();
                    for (Field f : cacheExtraFields) {
                        f.setAccessible(true);
                        // Extra fields are read from the top-level response rather than from the
                        // nested container; null values and empty arrays are skipped.
                        Object item = f.get(value);
                        if (item != null && item.getClass().isArray()) {
                            if (Array.getLength(item) == 0) item = null;
                        }
                        f.setAccessible(false);
                        if (item != null) otherFieldsValues.add(item);
                    }
                    // If any extras were found, they replace the entry's items for this page (they
                    // are not accumulated) and paging is marked finished.
                    if (otherFieldsValues.size() != 0) {
                        entry.hasMore = false;
                        entry.setItems(otherFieldsValues);
                    }
                }
            } catch (IllegalAccessException shouldNeverHappen) {
            }
            // The page count is raised after every paged write, so the first page takes a new
            // entry from 0 to 1, and a failed reflective read still counts as a page.
            entry.count = entry.count + 1;
        } else {
            if (entry != null) {
                // The plain path replaces the value and refreshes its timestamp; a new entry gets
                // count -1, which marks it as non-paged.
                entry.setValue(value);
            } else {
                entry = new CacheEntry(value);
                cache.put(cacheKey, entry);
            }
        }

        // The paged path returns the list of all items accumulated so far, not the single response
        // just passed in.
        return entry.value;
    }

    /**
     * Walks depth first through the declared fields of value and of nested objects whose classes
     * also carry annotationType. Fields are matched by their string form, which includes the
     * declaring class and name, so the object returned is the one that declares indicator.
     */
    private static Object findContainer(Object entry, Class<? extends Annotation> annotationType, Field indicator)
            throws IllegalAccessException {
        if (entry == null) return null;
        if (!entry.getClass().isAnnotationPresent(annotationType)) return null;
        Field[] fields = entry.getClass().getDeclaredFields();
        for (Field field : fields) {
            if (field.toString().equals(indicator.toString())) return entry;
            field.setAccessible(true);
            // Field values whose class lacks the annotation, including boxed primitives, stop the
            // walk at the next level.
            Object found = findContainer(field.get(entry), annotationType, indicator);
            field.setAccessible(false);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Uses the same walk as findContainer but returns the first declared field that carries
     * fieldType; getDeclaredFields gives no guaranteed order, so which field is found first is not
     * fixed.
     */
    private static Field findAnnotatedField(Object entry, Class<? extends Annotation> annotationType,
                                            Class<? extends Annotation> fieldType)
            throws IllegalAccessException {
        if (entry == null) return null;
        if (!entry.getClass().isAnnotationPresent(annotationType)) return null;
        Field[] fields = entry.getClass().getDeclaredFields();
        for (Field field : fields) {
            if (field.isAnnotationPresent(fieldType)) return field;
            field.setAccessible(true);
            Field found = findAnnotatedField(field.get(entry), annotationType, fieldType);
            field.setAccessible(false);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * 缓存数据到SharedPreferences
     *
     * @param claz     [带注解的响应数据的Class类型]
     * @param jsonText [要缓存的值]
     */
    public static void saveToPreferences(Class claz, String jsonText) {
        if (claz == null || jsonText == null) return;
        if (!claz.isAnnotationPresent(ResultStorage.class)) return;

        // Keyed only by canonical class name, so each class keeps one stored result, whatever
        // cache key the memory cache used.
        PrefsUtil.putString("local_cache_preferences", claz.getCanonicalName(), jsonText);
        // 缓存时间, second
        int seconds = (int) (System.currentTimeMillis() / 1000);
        // The save time is stored in seconds under the class name plus "_time" and read back by
        // isExpired.
        PrefsUtil.putInt("local_cache_preferences", claz.getCanonicalName() + "_time", seconds);
    }

    /**
     * 验证缓存数据的有效性
     *
     * @param claz [带注解的响应数据的Class类型]
     * @return [判断缓存是否过期]
     */
    public static boolean isExpired(Class claz) {
        // A null or unmarked class is always reported as expired, so callers do not load it.
        if (claz == null) return true;
        if (!claz.isAnnotationPresent(ResultStorage.class)) return true;

        int cacheTime = PrefsUtil.getInt("local_cache_preferences",
                claz.getCanonicalName() + "_time", -1);
        // No stored time (the default of -1) means nothing was saved yet.
        if (cacheTime < 0) return true;
        int seconds = (int) (System.currentTimeMillis() / 1000);
        ResultStorage settings = (ResultStorage) claz.getAnnotation(ResultStorage.class);
        // A negative ResultStorage value never expires; otherwise, with a value of 3600 and a save
        // at second 1000, the data counts as expired once the current second passes 4600.
        return settings.value() >= 0 && seconds > cacheTime + settings.value();
    }

    /**
     * 从SharedPreferences加载缓存数据
     *
     * @param claz [带注解的响应数据的Class类型]
     * @return [缓存中的数据]
     */
    public static Object loadFromPreferences(Class claz) {
        if (claz == null) return null;
        if (!claz.isAnnotationPresent(ResultStorage.class)) return null;
        String jsonText = PrefsUtil.getString("local_cache_preferences",
                claz.getCanonicalName(), null);
        // Expiry is not checked here, so callers pair this with isExpired. The text is parsed as
        // JSON for JSONType classes or as XML for XmlRoot classes, and is returned as null for
        // anything else.
        if (!TextUtils.isEmpty(jsonText)) {
            if (claz.isAnnotationPresent(JSONType.class)) {
                return JSON.parseObject(jsonText, claz);
            } else if (claz.isAnnotationPresent(XmlRoot.class)) {
                return XmlBinder.fromXml(jsonText, claz);
            }
        }
        return null;
    }

    /**
     * 复位缓存
     *
     * @param claz     [带注解的响应数据的Class类型]
     * @param cacheKey [缓存Key]
     */
    @SuppressWarnings("rawtypes")
    public static void clearCache(Class claz, String cacheKey) {
        // claz is only checked for null; the entry is looked up by key alone.
        if (claz == null || cacheKey == null) return;
        CacheEntry entry = cache.get(cacheKey);
        if (entry == null) return;
        // The entry is reset in place rather than removed, so its count of -1 makes the next paged
        // cacheResponse restart the count, maxId and timestamp.
        entry.reset();
    }

    /**
     * 获取翻页模式
     *
     * @param claz [带注解的响应数据的Class类型]
     * @return [翻页模式]
     */
    @SuppressWarnings("rawtypes")
    public static PagingMode getPagingMode(Class claz) {
        // Returns null for classes that are not paged, which cacheResponse's comparison with
        // MAX_ID handles.
        if (claz != null && claz.isAnnotationPresent(PagedList.class)) {
            return ((PagedList) claz.getAnnotation(PagedList.class)).pagingMode();
        }
        return null;
    }

    /**
     * 获取查询的结果
     *
     * @param claz     [带注解的响应数据的Class类型]
     * @param cacheKey [缓存Key]
     * @return [缓存的值]
     */
    @SuppressWarnings("rawtypes")
    public static Object getCachedValue(Class claz, String cacheKey) {
        CacheEntry entry;
        // Only PagedList and ResultCache classes are read here.
        if (claz == null || cacheKey == null) return null;
        if (claz.isAnnotationPresent(PagedList.class)) {
            entry = cache.get(cacheKey);
            if (entry == null) return null;
            PagedList pagedRequest = (PagedList) claz.getAnnotation(PagedList.class);
            // For paged entries the age runs from the first page or the last restart, not from the
            // latest page. An expired read clears the value and sets count to -1, which makes the
            // next write start over.
            return entry.getValueIfFresh(pagedRequest.maxAge());
        } else if (claz.isAnnotationPresent(ResultCache.class)) {
            entry = cache.get(cacheKey);
            if (entry == null) return null;
            ResultCache memoryCache = (ResultCache) claz.getAnnotation(ResultCache.class);
            return entry.getValueIfFresh(memoryCache.value());
        }
        return null;
    }

    /**
     * 返回已缓存的页数<br/>
     *
     * @param claz     [带注解的响应数据的Class类型]
     * @param cacheKey [缓存Key]
     * @return [已缓存的页数]
     */
    @SuppressWarnings("rawtypes")
    public static int getCount(Class claz, String cacheKey) {
        // -1 means unknown; it is also what a reset entry or an expired read leaves behind.
        if (claz == null || cacheKey == null) return -1;
        if (claz.isAnnotationPresent(PagedList.class)) {
            CacheEntry entry = cache.get(cacheKey);
            if (entry != null) {
                return entry.count;
            }
        }
        return -1;
    }

    /**
     * 返回注解中声明的键名<br/>
     *
     * @param claz [带注解的响应数据的Class类型]
     * @return [键名]
     */
    @SuppressWarnings("rawtypes")
    public static String getCacheKey(Class claz) {
        if (claz == null) return null;
        if (claz.isAnnotationPresent(PagedList.class)) {
            return ((PagedList) claz.getAnnotation(PagedList.class)).cacheKey();
        }
        return null;
    }

    /**
     * 获取已缓存列表的最大键值<br/>
     *
     * @param claz     [带注解的响应数据的Class类型]
     * @param cacheKey [缓存Key]
     * @return [已缓存列表的最大键值]
     */
    @SuppressWarnings("rawtypes")
    public static int getMaxId(Class claz, String cacheKey) {
        if (claz == null || cacheKey == null) return -1;
        if (claz.isAnnotationPresent(PagedList.class)) {
            CacheEntry entry = cache.get(cacheKey);
            if (entry != null) {
                // A fresh paged entry reports 0, while a reset one reports -1 until the next
                // write.
                return entry.maxId;
            }
        }
        return -1;
    }

    /**
     * 获取注解中声明的参数名称<br/>
     *
     * @param claz [带注解的响应数据的Class类型]
     * @return [参数名称]
     */
    @SuppressWarnings("rawtypes")
    public static String getParamName(Class claz) {
        if (claz == null) return null;
        if (claz.isAnnotationPresent(PagedList.class)) {
            return ((PagedList) claz.getAnnotation(PagedList.class)).paramName();
        }
        return null;
    }

    /**
     * 判断是否还有未检索的列表项<br/>
     *
     * @param claz     [带注解的响应数据的Class类型]
     * @param cacheKey [缓存Key]
     * @return [是否还有未检索的列表项]
     */
    @SuppressWarnings("rawtypes")
    public static boolean hasMore(Class claz, String cacheKey) {
        if (claz == null || cacheKey == null) return false;
        if (claz.isAnnotationPresent(PagedList.class)) {
            CacheEntry entry = cache.get(cacheKey);
            // Unknown keys report false, so an uncached list reads as having no more items.
            if (entry != null) return entry.hasMore;
        }
        return false;
    }

    /**
     * 返回列表项总数<br/>
     *
     * @param claz     [带注解的响应数据的Class类型]
     * @param cacheKey [缓存Key]
     * @return [列表项总数]
     */
    @SuppressWarnings("rawtypes")
    public static int getTotal(Class claz, String cacheKey) {
        if (claz == null || cacheKey == null) return 0;
        if (claz.isAnnotationPresent(PagedList.class)) {
            CacheEntry entry = cache.get(cacheKey);
            if (entry != null) return entry.total;
        }
        return 0;
    }

    /**
     * 获取缓存的附加字段列表<br/>
     *
     * @param claz     [带注解的响应数据的Class类型]
     * @param cacheKey [缓存Key]
     * @return [缓存的列表对象, 没有时为0]
     */
    @SuppressWarnings("rawtypes")
    public static Object getList(Class claz, String cacheKey) {
        // With a missing argument, a non-paged class or no entry, the result is the boxed Integer
        // 0 rather than null.
        if (claz == null || cacheKey == null) return 0;
        if (claz.isAnnotationPresent(PagedList.class)) {
            CacheEntry entry = cache.get(cacheKey);
            // items is null until a page has produced ExtraList values, and again after a reset.
            if (entry != null) return entry.items;
        }
        return 0;
    }

    /**
     * Holds the state for one cache key. For paged classes, value is the accumulated ArrayList of
     * items; otherwise it is the last response stored.
     */
    private static class CacheEntry {

        public Object value;

        // 已缓存的页数
        public int count;

        // 最大项号
        public int maxId;

        // 是否还有更多项
        public boolean hasMore;

        // 服务器标示的总项数
        public int total;

        // 缓存时间戳, second
        public int timestamp;

        public ArrayList items;

        public CacheEntry(Object value) {
            // A count of -1 marks an entry that is not paged, or not yet started.
            this(value, -1);
        }

        public CacheEntry(Object value, int count) {
            this.value = value;
            this.count = count;
            // New entries assume more items exist until a page shows otherwise.
            hasMore = true;
            total = 0;
            timestamp = (int) (System.currentTimeMillis() / 1000);
        }

        public Object getValueIfFresh(int maxAge) {
            // A maxAge of zero or below never expires. Age is measured from timestamp, which the
            // paged path sets when the entry is created or started over.
            if (maxAge > 0) {
                int seconds = (int) (System.currentTimeMillis() / 1000);
                if (seconds > timestamp + maxAge) {
                    // expired
                    count = -1;
                    value = null;
                }
            }
            return value;
        }

        public void reset() {
            value = null;
            items = null;
            // count and maxId of -1 and a timestamp of -1 make the next paged write take its
            // restart branch.
            count = -1;
            maxId = -1;
            hasMore = true;
            timestamp = -1;
            total = 0;
        }

        public void setValue(Object value) {
            this.value = value;
            // Only the replace path refreshes the timestamp on each write; paged writes keep the
            // time of the first page.
            timestamp = (int) (System.currentTimeMillis() / 1000);
        }

        public void setItems(ArrayList items) {
            this.items = items;
        }

    }

}
