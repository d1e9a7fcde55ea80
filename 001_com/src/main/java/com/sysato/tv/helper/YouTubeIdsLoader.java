/*
 * Loads YouTube ids either from the default channel list or for a given series and episode, and
 * delivers the parsed result to the caller's WebCallback.
 */
package com.sysato.tv.helper;

import com.sysato.tv.models.api.youtube.GetYouTubeIdsResult;
import com.sysato.tv.network.TvApi;
import com.bravovio.task.BackgroundTask;
import com.bravovio.task.TaskExecutor;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebRequests;

public class YouTubeIdsLoader {

    public static void loadYouTubeIdsDefault(WebCallback listener) {
        TvApi.loadYoutubeChannels(listener);
    }

    public static void loadYouTubeIds(WebCallback listener, int tvId, int episodeId) {
        // The per-episode request is built inside a background task rather than on the calling
        // thread.
        TaskExecutor.execute(new YouTubeIdsTask(tvId,episodeId, listener));
    }

    private static class YouTubeIdsTask extends BackgroundTask {

        private int tvId;
        private int episodeId;
        private WebCallback listener;

        public YouTubeIdsTask(int tvId, int episodeId, WebCallback listener) {
            this.tvId = tvId;
            this.episodeId = episodeId;
            this.listener = listener;
        }

        @Override
        protected void runTask() {
            // Builds a GET to the ids endpoint with id and episode_id query parameters and hands
            // it to WebRequests.fetchAsync, which parses the body into GetYouTubeIdsResult for the
            // listener.
            HttpRequest request = HttpRequest.get(TvApi.getYoutubeIdsUrl())
                            .addQuery("id", tvId)
                            .addQuery("episode_id", episodeId);
            WebRequests.fetchAsync(request, GetYouTubeIdsResult.class, listener);
        }
    }

}
