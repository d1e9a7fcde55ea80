/*
 * Asks the server whether a video or a series is unlocked and hands the answer to a
 * BundleCallback. The answer is a Bundle tagged with the kind of result, or null when the response
 * is missing, of the wrong type or unsuccessful. The two check methods choose which request to
 * send from the VideoInfo.
 */
package com.sysato.tv.helper;

import android.os.Bundle;

import com.sysato.tv.listener.BundleCallback;
import com.sysato.tv.models.api.unlock.ApiTvStatusResult;
import com.sysato.tv.models.api.unlock.ApiVideoResult;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.network.TvApi;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

public class UnlockStatusHelper {

    public static void loadVideoUnlockStatus(int videoId, int episodeId, final BundleCallback callback) {
        TvApi.checkVideoUnlockStatus(videoId, episodeId, new WebCallback() {
            @Override
            public void onResponse(WebResponse response) {
               if (response != null && response.data instanceof ApiVideoResult) {
                    ApiVideoResult result = (ApiVideoResult)response.data;
                    if (result.isSuccess()) {
                        ApiVideoResult.VideoStatus videoStatus = result.videoStatus;
                        Bundle bundle = new Bundle();
                        bundle.putString("extra_type_unlock_video_status", "extra_type_video");
                        bundle.putSerializable("extra_type_video_data", result);
                        // The trial time is copied out of videoStatus so the receiver can read it
                        // without unpacking the serialized result.
                        bundle.putInt("extra_player_try_see_time", videoStatus.trySee);
                        callback.onResult(bundle);
                        return;
                    }
                }
                callback.onResult(null);
            }
        });
    }

    public static void loadTvUnlockStatus(int videoId, final BundleCallback callback) {
        TvApi.checkTvStatus(videoId, new WebCallback() {
            @Override
            public void onResponse(WebResponse response) {
                Bundle bundle = null;
                // parse response result
                if (response != null) {
                    if (response.data instanceof ApiTvStatusResult) {
                        ApiTvStatusResult result = (ApiTvStatusResult)response.data;
                        if (result.isSuccess()) {
                            bundle = new Bundle();
                            bundle.putString("extra_type_unlock_video_status", "extra_type_tv");
                            bundle.putSerializable("extra_type_tv_data", result);
                            callback.onResult(bundle);
                            return;
                        }
                    }
                }
                // Reached only on failure, so bundle is still null here.
                callback.onResult(bundle);
            }
        });
    }

    /**
     * Titles with one or more episodes use the series status; others use the single-video status
     * with -1 as the episode id. Nothing is sent, and the callback is never called, when videoInfo
     * is null or videoId is 0.
     */
    public static void checkTvUnlockStatus(VideoInfo videoInfo, int videoId, BundleCallback callback) {
        if (videoInfo != null && videoId != 0) {
            if (videoInfo.episodesCount >= 1) {
                loadTvUnlockStatus(videoId, callback);
            } else {
                loadVideoUnlockStatus(videoId, -1, callback);
            }
        }
    }

    /**
     * videoInfo.id is sent as the video id and the videoId argument as the episode id. A null
     * videoInfo or a negative videoId sends nothing.
     */
    public static void checkVideoUnlockStatus(VideoInfo videoInfo, int videoId, BundleCallback callback) {
        if (null != videoInfo && videoId >= 0) {
            loadVideoUnlockStatus(videoInfo.id, videoId, callback);
        }
    }

}
