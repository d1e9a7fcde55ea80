/*
 * Keeps fetched VideoInfo objects in memory, keyed by video id, for 15 minutes from when each id
 * was first stored. Expiry is checked only when an entry is read. On a miss, getVideoOrFetch
 * starts CacheTasks.videoInfoTask with the given EventBus and returns null, so the caller must get
 * the result some other way.
 */
package com.sysato.tv.util;

import android.util.SparseArray;

import com.sysato.tv.models.api.video.VideoInfo;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;

public class VideoInfoCache {
    private static SparseArray<VideoInfo> videoInfoCache = new SparseArray<>();
    private static HashMap<Integer, Long> cacheTimestamps = new HashMap<>();
    private static long CACHE_TIMEOUT_MS = 15 * 60 * 1000L;
    public static VideoInfo getVideoOrFetch(EventBus eventBus, int videoId) {
        VideoInfo video = getCachedVideo(videoId);
        if (video != null) {
            return video;
        }
        CacheTasks.videoInfoTask(eventBus, videoId);
        return null;
    }

    public static synchronized VideoInfo getCachedVideo(int videoId) {
        // Expired entries are dropped here, at read time.
        if (cacheTimestamps.get(videoId) != null && System.currentTimeMillis() - cacheTimestamps.get(videoId) > CACHE_TIMEOUT_MS) {
            videoInfoCache.remove(videoId);
            cacheTimestamps.remove(videoId);
        }
        return videoInfoCache.get(videoId);
    }

    public static synchronized void putVideo(VideoInfo videoInfo) {
        if (videoInfo == null) {
            return;
        }
        videoInfoCache.put(videoInfo.id, videoInfo);
        // Storing the same id again replaces the VideoInfo but keeps its first timestamp, so the
        // entry still expires 15 minutes after it was first stored.
        if (!cacheTimestamps.containsKey(videoInfo.id)) {
            cacheTimestamps.put(videoInfo.id, System.currentTimeMillis());
        }
    }

    public static synchronized void removeVideo(int videoId) {
        videoInfoCache.remove(videoId);
        cacheTimestamps.remove(videoId);
    }

}
