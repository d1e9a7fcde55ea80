/*
 * Fetches the related videos for a video id asynchronously. WebRequests.fetchAsync delivers the
 * parsed VideoRelated to the given EventBus, passing the literal 1013 and null alongside. The
 * method returns at once without a result.
 */
package com.sysato.tv.helper.video;

import com.sysato.service.VideoApi;
import com.sysato.tv.models.api.video.VideoRelated;
import com.sysato.tv.settings.ApiUrls;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebRequests;

import org.greenrobot.eventbus.EventBus;

/**
 * 相关的视频的拉取类
 */
public class VideoRelatedLoader {
    private static final String TAG = VideoApi.class.getName();

    /**
     * 异步获取关联视频
     */
    public static void loadRelated(EventBus subscriber, int id) {
        String alsoLikeUrl = ApiUrls.AlsoLikeUrls.getAlsoLikesUrl(id);
        HttpRequest request = HttpRequest.create(alsoLikeUrl);
        WebRequests.fetchAsync(request, VideoRelated.class, subscriber, 1013, null);
    }
}
