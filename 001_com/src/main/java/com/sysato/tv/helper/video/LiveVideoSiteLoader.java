/*
 * Fetches the play sites of a live channel from the live MP4 script endpoint and returns them as a
 * VideoSite. The fetch runs synchronously on the calling thread. loadLiveSite wraps the request
 * builder and turns a ServiceException into null. A missing result and a result without sites are
 * also returned as null, so callers cannot tell failure apart from an empty response.
 */
package com.sysato.tv.helper.video;

import com.sysato.service.error.ServiceException;
import com.sysato.tv.models.api.video.VideoSite;
import com.sysato.tv.settings.ApiUrls;
import com.sysato.tv.util.VideoSiteCache;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebRequests;

/**
 * 直播视频拉取本地播放地址
 */
public class LiveVideoSiteLoader {
    private static final String TAG = VideoSiteCache.class.getName();

    /**
     * @param donwload        true:download  false:online
     */
    public static VideoSite loadLiveSite(String sourceChannelId, int episodeId, String liveType, boolean donwload) {
        try {
            return buildLiveSiteRequest(sourceChannelId, episodeId, liveType, donwload);
        } catch (ServiceException ignored) {
        }
        return null;
    }

    private static VideoSite buildLiveSiteRequest(String sourceChannelId, int episodeId, String liveType,
                                                  boolean donwload) throws ServiceException {
        String mp4ScriptUrl = ApiUrls.Mp4ScriptUrls.getLiveMp4ScriptUrl();
        // The definition flag is always sent as "true", whatever the caller passes.
        HttpRequest request = HttpRequest.create(mp4ScriptUrl).addQuery("source_channel_id", sourceChannelId).addQuery("live_type", liveType).addQuery("definition", "true");
        // Zero or negative episode ids leave episode_id out of the query.
        if (episodeId > 0) {
            request.addQuery("episode_id", episodeId);
        }

        // When donwload is false no operation parameter is sent at all.
        if (donwload) {
            request.addQuery("operation", "download");
        }

        VideoSite result = (VideoSite) WebRequests.fetchObject(request, VideoSite.class);
        // A parsed object whose sites array is null counts as no result.
        if (result == null || result.sites == null) {
            return null;
        }
        return result;
    }
}
