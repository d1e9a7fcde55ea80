/*
 * Turns a media URL into a playable URL and delivers it to a PlayUrlCallback. URLs ending in .mp4
 * or .m3u8 pass straight through. Other URLs are parsed into a TvLiveAction: the same channel with
 * cached URLs reuses the first one, otherwise a chain runs on the main-thread handler. Splicing
 * builds a VideoInfo, loading gets the VideoSite from VideoSiteCache, and the site script is
 * resolved asynchronously and posted back as a script-result message. All state is static and
 * shared, so each play call replaces the callback and live request of the one before.
 */
package com.sysato.tv.helper.video;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.sysato.tv.action.ActionParser;
import com.sysato.tv.action.BaseAction;
import com.sysato.tv.action.TvLiveAction;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.models.api.video.VideoSite;
import com.sysato.tv.util.LogUtil;
import com.sysato.tv.util.VideoSiteCache;
import com.bravovio.player.PlayerPreferences;
import com.bravovio.script.ResultCallback;
import com.bravovio.script.ScriptResult;
import com.bravovio.script.ScriptUtils;

/**
 * 简单的视频播放逻辑：解析直播动作并获取播放地址
 */
public class VideoPlayLogic {
    /**
     * Bound to the main looper, so every chained step and every callback it triggers runs on the
     * main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_VIDEO:
                    loadVideo();
                    break;
                case MSG_SPLICING_VIDEO_INFO:
                    // Clearing playUrls here stops the fast path in play from serving the previous
                    // channel's URLs while this one resolves.
                    cachedSourceId = mediaSource.channel;
                    playUrls = null;
                    String liveId = mediaSource.extra;
                    String liveType = mediaSource.liveType;
                    // If channel, extra or liveType is empty, all pending messages are dropped and
                    // the callback is never called.
                    if (TextUtils.isEmpty(cachedSourceId) || TextUtils.isEmpty(liveId) || TextUtils.isEmpty(liveType)) {
                        handler.removeCallbacksAndMessages(null);
                        return;
                    }
                    videoInfo = buildVideoInfo(cachedSourceId, liveId, liveType);
                    if (videoInfo != null) {
                        handler.sendEmptyMessage(MSG_LOAD_VIDEO);
                    }
                    break;
                case MSG_PROCESS_SCRIPT_RESULT:
                    onScriptResult(msg.arg1, (ScriptResult) msg.obj);
                    break;
            }
        }
    };
    private static final int MSG_LOAD_VIDEO = 101;
    private static final int MSG_SPLICING_VIDEO_INFO = 100;
    private static final int MSG_PROCESS_SCRIPT_RESULT = 102;
    /**
     * Last parsed live action, written by play and read later by the splicing step.
     */
    private static TvLiveAction mediaSource = null;
    /**
     * Channel whose resolved URLs are held in playUrls; play compares against it to skip
     * resolution.
     */
    private static String cachedSourceId = null;
    private static VideoInfo videoInfo = null;
    private static VideoSite videoSite = null;
    /**
     * Never assigned outside loadVideo, so it starts at 0 and is sent as is to the site cache and
     * script extras.
     */
    private static int episodeId;
    private static PlayUrlCallback callback;

    /**
     * Keys start at 0 and only increase. play removes the entry it reads, so a stored callback is
     * released after its play call.
     */
    private static int nextKey = 0;
    private static SparseArray<Object> objectRefs = new SparseArray<>();
    private static String[] playUrls = null;

    /**
     * Returns the key before incrementing it: the first call yields 0, the next 1.
     */
    public static int storeObject(Object obj) {
        objectRefs.put(nextKey, obj);
        return nextKey++;
    }

    /**
     * SparseArray.get returns null for an unknown or already removed key.
     */
    public static Object getStoredObject(int refKey) {
        return objectRefs.get(refKey);
    }

    /**
     * callbackRefKey must come from storeObject; the entry is removed before the null check, so
     * even a rejected call releases it.
     */
    public static void play(String mediaUrl, final int callbackRefKey) {
        callback = (PlayUrlCallback) getStoredObject(callbackRefKey);
        objectRefs.remove(callbackRefKey);

        if (mediaUrl == null || callback == null) {
            return;
        }

        // The suffix check is case-sensitive, so ".MP4" goes through ActionParser instead.
        if (mediaUrl.endsWith(".mp4") || mediaUrl.endsWith(".m3u8")) {
            callback.onUrlReady(mediaUrl);
        } else {
            BaseAction action = ActionParser.parse(mediaUrl);
            // A parse failure or a non-live action is reported as onUrlReady(null).
            if (action != null && action instanceof TvLiveAction) {
                mediaSource = (TvLiveAction) action;
                // Fast path: the same channel with URLs already resolved returns the first one
                // without a new request.
                if (mediaSource.channel.equals(cachedSourceId) && playUrls != null) {
                    callback.onUrlReady(playUrls[0]);
                } else {
                    // Removing first keeps at most one splicing message queued; it reads whichever
                    // mediaSource was set last.
                    handler.removeMessages(MSG_SPLICING_VIDEO_INFO);
                    handler.sendEmptyMessage(MSG_SPLICING_VIDEO_INFO);
                }
            } else {
                callback.onUrlReady(null);
            }
        }
    }

    /**
     * Returns null only when both values are empty. A non-numeric channel id makes
     * Integer.parseInt throw NumberFormatException.
     */
    private static VideoInfo buildVideoInfo(String sourceChannelId, String liveId, String liveType) {
        if (TextUtils.isEmpty(liveId) && TextUtils.isEmpty(sourceChannelId)) {
            return null;
        }
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.id = Integer.parseInt(sourceChannelId);
        videoInfo.videoLiveId = liveId;
        videoInfo.videoLiveCategory = liveType;
        LogUtil.logMessage("SimpleVideoPlayLogic", "splicingVideoInfo: -->>splicingVideoInfo: " + videoInfo.id + "--" + videoInfo.title + "--" + videoInfo.image + "--" + videoInfo.videoLiveId + "--" + videoInfo.videoLiveCategory);
        return videoInfo;
    }

    /**
     * Invoked by VideoSiteCache when a site loads after getSite returned null. It re-posts
     * MSG_LOAD_VIDEO, and loadVideo then finds the site in the cache.
     */
    private static VideoSiteCache.SiteCallback siteChangeListener = new VideoSiteCache.SiteCallback() {
        @Override
        public void onSiteLoaded(VideoSite site) {
            handler.removeMessages(MSG_LOAD_VIDEO);
            handler.sendEmptyMessage(MSG_LOAD_VIDEO);
        }
    };


    /**
     * Returns false when extras are missing. Otherwise site_index defaults to -1, and a null
     * result is acknowledged without posting anything.
     */
    private static ResultCallback scriptCallback = new ResultCallback() {
        @Override
        public boolean onResult(ScriptResult result, Bundle extras) {
            if (extras == null) {
                return false;
            }

            int siteIndex = extras.getInt("site_index", -1);
            if (result != null) {
                postScriptResult(siteIndex, result);
            }
            return true;
        }
    };

    /**
     * Has two roles. With URLs, it stores them and delivers the first one. Without them, it starts
     * asynchronous resolution of the site at siteIndex, and scriptCallback later posts the result
     * back here.
     */
    private static void onScriptResult(int siteIndex, ScriptResult result) {
        VideoSite.Site site = null;
        if (videoSite != null) {
            site = videoSite.sites[siteIndex];
        }
        boolean isResult = result != null && result.urls != null;
        if (isResult) {
            if (callback != null) {
                playUrls = result.urls;
                callback.onUrlReady(playUrls[0]);
            }
        } else {
            Bundle extras = new Bundle();
            extras.putInt("video_id", videoInfo.id);
            extras.putInt("episode_id", episodeId);
            extras.putInt("site_index", siteIndex);
            extras.putInt("definition", PlayerPreferences.getInstance().getDefinition());

            // Asks for the high-definition variant when the definition preference equals 1;
            // site_index in extras routes the answer back to the same site.
            ScriptUtils.resolveAsync(site.script, PlayerPreferences.getInstance().getDefinition() == 1, scriptCallback, extras);
        }
    }

    private static void postScriptResult(int siteIndex, ScriptResult result) {
        Message message = handler.obtainMessage(MSG_PROCESS_SCRIPT_RESULT);
        message.arg1 = siteIndex;
        message.obj = result;
        handler.sendMessage(message);
    }

    /**
     * The two early returns end the chain silently. In the second, siteChangeListener restarts it
     * once the cache loads the site.
     */
    private static void loadVideo() {
        if (videoInfo == null) {
            return;
        }

        // With a negative episodeId and episodes present, the first episode is used, or 0 if the
        // episodes array is null.
        if (episodeId < 0 && videoInfo.episodesCount > 0) {
            episodeId = videoInfo.episodes != null ? videoInfo.episodes[0].id : 0;
        }

        videoSite = VideoSiteCache.getSite(videoInfo, episodeId, false, siteChangeListener);
        if (videoSite == null) {
            return;
        }

        // A null result with index 0 makes onScriptResult resolve the first site's script.
        onScriptResult(0, null);//默认取第一个地址
    }

    public interface PlayUrlCallback {
        void onUrlReady(String playUrl);
    }
}
