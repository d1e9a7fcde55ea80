/*
 * Fetches play sites for on-demand videos. The numeric type is mapped to a path segment through
 * TYPE_NAMES, and a request is built with id, format, definition and optional episode and download
 * parameters. loadSiteByType wraps buildSiteRequest and turns a ServiceException, a null result or
 * null sites into null. buildSiteRequest itself is public and returns the raw parsed object.
 */
package com.sysato.tv.helper.video;

import com.sysato.service.error.ServiceException;
import com.sysato.tv.models.api.video.VideoSite;
import com.sysato.tv.settings.ApiUrls;
import com.sysato.tv.util.VideoSiteCache;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebRequests;

/**
 * 根据不同类型拉取对应的播放地址
 */
public class VideoSiteByTypeLoader {
    private static final String TAG = VideoSiteCache.class.getName();
    /**
     * Indexed by type: 0 gives "movies", 1 gives "tvs" and 6 gives "tech".
     */
    private static final String[] TYPE_NAMES = new String[]{
            "movies", "tvs", "cartoons", "varieties",
            "sports", "shorts", "tech",
    };

    /**
     * @param iqiyi     true:download url  false:online url
     */
    public static VideoSite loadSiteByType(int type, int id, int episodeId, String format, boolean iqiyi) {
        try {
            VideoSite result = buildSiteRequest(type, id, episodeId, format, iqiyi);
            if (result != null && result.sites != null) {
                return result;
            }
        } catch (ServiceException ignored) {
        }
        return null;
    }

    private static String typeName(int type) {
        // Types outside 0 to 6 give null, and buildSiteRequest then returns null without any
        // request.
        if (type >= 0 && type < TYPE_NAMES.length) {
            return TYPE_NAMES[type];
        }
        return null;
    }

    /**
     * Unlike loadSiteByType, it lets ServiceException escape and may return a VideoSite whose
     * sites array is null.
     */
    public static VideoSite buildSiteRequest(int type, int id, int episodeId, String format, boolean iqiyi) throws ServiceException {
        String typeName = typeName(type);
        if (typeName == null) {
            return null;
        }

        String mp4ScriptUrl = ApiUrls.Mp4ScriptUrls.getMp4ScriptUrl(typeName);
        // format is sent as the type parameter, and definition is always "true".
        HttpRequest request = HttpRequest.create(mp4ScriptUrl).addQuery("id", id).addQuery("type", format).addQuery("definition", "true");
        // Only positive episode ids are sent; when iqiyi is true, operation=download is added.
        if (episodeId > 0) {
            request.addQuery("episode_id", episodeId);
        }
        if (iqiyi) {
            request.addQuery("operation", "download");
        }
        return (VideoSite) WebRequests.fetchObject(request, VideoSite.class);
    }
}
