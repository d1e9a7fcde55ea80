/*
 * Returns the VideoInfo for an id and prefers the cache. A cached entry flagged vipMovie is
 * evicted and fetched again rather than reused. A fresh fetch bypasses HTTP caching, derives the
 * category from type, notifies listeners and stores the entry. The return value is always read
 * back from VideoInfoCache, so it reflects what the cache holds after the put.
 */
package com.sysato.tv.helper.video;

import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.settings.ApiUrls;
import com.sysato.tv.util.VideoInfoCache;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebRequests;

public class VideoInfoLoader {
    public static VideoInfo loadVideoInfo(int id) {
        {
            VideoInfo cachedVideo = VideoInfoCache.getCachedVideo(id);
            if (cachedVideo != null) {
                if (!cachedVideo.vipMovie) {
                    return cachedVideo;
                }
                VideoInfoCache.removeVideo(id);
            }
        }
        // Ids above 1000000000 never reach the network; the caller gets only what the cache holds,
        // even right after a VIP eviction.
        if (id > 1000000000) {
            return VideoInfoCache.getCachedVideo(id);
        }
        String videoInfoUrl = ApiUrls.VideoUrls.getVideoUrl(id);
        HttpRequest request = HttpRequest.create(videoInfoUrl).setRefresh(true);

        VideoInfo videoInfo = (VideoInfo) WebRequests.fetchObject(request, VideoInfo.class);
        if (videoInfo != null) {
            videoInfo.category = VideoInfo.parseCategory(videoInfo.type);
            VideoInfo.notifyListener(videoInfo);
            VideoInfoCache.putVideo(videoInfo);
        }

        return VideoInfoCache.getCachedVideo(id);
    }
}
