/*
 * Reports ad events to the ads server and pings tracking URLs, without waiting for any result.
 * Public track methods pick an action name and pass it to sendTrack, postEvent or postSplashEvent,
 * which choose the endpoint and post a JSON body built by buildEventJson or buildAdEventJson. Both
 * bodies embed the device object from DeviceInfo and a timestamp in seconds. The ping methods hand
 * URLs to a SendTask on the "other" executor, which fills in a client timestamp and picks a
 * User-Agent for each host before connecting.
 */
package com.bravovio.ad;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.bravovio.ClientInfo;
import com.bravovio.task.BackgroundTask;
import com.bravovio.task.TaskExecutor;
import com.bravovio.util.JsonEncoder;
import com.bravovio.web.HttpConnectUtils;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebRequests;

import java.util.Locale;

public class AdTracker {

    /**
     * Builds the body by string concatenation, so values go in as-is. Each id is written only when
     * it is zero or more, as a quoted string, and a null event is left out. For example, videoId
     * 5, episodeId -1, dynamicId -1 and event "show" give device, "video_id":"5", "event":"show"
     * and the timestamp.
     */
    public static String buildEventJson(Context context, int videoId, int episodeId, int dynamicId, String event) {
        StringBuilder builder = new StringBuilder();
        
        builder.append("{");
        // device
        builder.append("\"device\":").append(DeviceInfo.toJsonString(context)).append(",");
        if (videoId >= 0)
            builder.append("\"video_id\":\"").append(videoId).append("\",");
        if (episodeId >= 0)
            builder.append("\"episode_id\":\"").append(episodeId).append("\",");
        if (dynamicId >= 0)
            builder.append("\"id\":\"").append(dynamicId).append("\",");
        if(event != null) {
            builder.append("\"event\":\"").append(event).append("\",");
        }
        // The timestamp is always written last and closes the object, which is why every optional
        // field above ends with a comma. It is whole seconds since the epoch, narrowed to int.
        builder.append("\"timestamp\":").append((int)(System.currentTimeMillis() / 1000)).append("}");

        return builder.toString();
    }

    private static void sendTrack(Context context, String apiname, int videoId, int episodeId, int dynamicId) {
        // Posts one event to the shared track endpoint with apiname as the event name; the request
        // is sent asynchronously with no callback, so its outcome is not seen here.
        WebRequests.fetchAsync(HttpRequest
            .post("https://ads.example/api/relatedAds/track.json")
            .setBody(JsonEncoder.encode(buildEventJson(context, videoId, episodeId, dynamicId, apiname))),
            null, (WebCallback) null, 0, null
        );
    }

    // video ad API
    public static void trackRequest(final Context context, final String channel, final String userId) {
        postEvent(context, channel, "request", null, -1, null, userId);
    }

    public static void trackClosed(final Context context, final String channel, final String adid, final int position, final String userId) {
        postEvent(context, channel, "closed", adid, position, null, userId);
    }

    public static void trackShowEvent(final Context context, final String channel, final String adid, final String userId) {
        postEvent(context, channel, "show", adid, -1, null, userId);
    }

    public static void trackSkipped(final Context context, final String channel, final String adid, final int position, final String userId) {
        postEvent(context, channel, "skipped", adid, position, null, userId);
    }

    public static void trackResume(final Context context, final String channel, final String adid, final int position, final String userId) {
        postEvent(context, channel, "resume", adid, position, null, userId);
    }

    public static void trackPause(final Context context, final String channel, final String adid, final int position, final String userId) {
        postEvent(context, channel, "pause", adid, position, null, userId);
    }

    public static void trackError(final Context context, final String channel, final String adid, final String data, final String userId) {
        postEvent(context, channel, "error_track", adid, -1, data, userId);
    }

    public static void trackCompleted(final Context context, final String channel, final String adid, final int position, final String userId) {
        postEvent(context, channel, "completed", adid, position, null, userId);
    }

    public static void trackClickEvent(final Context context, final String channel, final String adid, final int position, final String userId) {
        postEvent(context, channel, "click", adid, position, null, userId);
    }

    private static void postEvent(Context context, String channel, String action, String adid, int position, String data, String userId) {
        // The endpoint joins channel and action: channel "abc" with action "click" posts to
        // .../api/abc/video/click. videoId is passed as -1, so these bodies never carry video_id.
        WebRequests.fetchAsync(HttpRequest
            .post(String.format("https://ads.example/api/%s/video/", channel) + action)
            .setBody(JsonEncoder.encode(buildAdEventJson(context, -1, adid, position, data, userId))),
            null, (WebCallback) null, 0, null
        );
    }

    // splash ad API


    private static void postSplashEvent(Context context, String action, String adid, String userId) {
        // Splash events go to .../api/splashes/ followed by the action, with no video id or play
        // position in the body. The body holds only the device, the ad id when non-null, userId
        // when non-empty, and the timestamp.
        WebRequests.fetchAsync(HttpRequest
                .post("https://ads.example/api/splashes/" + action)
                .setBody(JsonEncoder.encode(buildAdEventJson(context, -1, adid, -1, null, userId))),
                null, (WebCallback) null, 0, null
        );
    }

    public static void trackClickTrack(final Context context, final String adid, final String userId) {
        postSplashEvent(context, "click_track", adid, userId);
    }

    public static void trackShowTrack(final Context context, final String adid, final String userId) {
        postSplashEvent(context, "show_track", adid, userId);
    }

    // helpers
    public static String buildAdEventJson(Context context, int videoId, String adId, int position, String data, String userId) {
        // Uses the same layout as buildEventJson, adding each field only when it is set: videoId
        // when zero or more, adId and data when non-null, and userId when non-empty.
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"device\":").append(DeviceInfo.toJsonString(context)).append(",");
        if(videoId >= 0) {
            builder.append("\"video_id\":\"").append(videoId).append("\",");
        }
        if(adId != null) {
            builder.append("\"ad_id\":\"").append(adId).append("\",");
        }
        // Only positive positions are written, so both 0 and the -1 passed for request, show and
        // error events leave "time" out; position 30 gives "time":"30".
        if(position > 0) {
            builder.append("\"time\":\"").append(position).append("\",");
        }
        if(data != null) {
            builder.append("\"data\":\"").append(data).append("\",");
        }
        if(!TextUtils.isEmpty(userId)) {
            builder.append("\"position\":\"").append(userId).append("\",");
        }
        builder.append("\"timestamp\":").append((int)(System.currentTimeMillis() / 1000)).append("}");
        return builder.toString();
    }

    public static void trackShow(Context context, int videoId, int episodeId, int dynamicId) {
        sendTrack(context, "show", videoId, episodeId, dynamicId);
    }

    public static void trackShowDetail(Context context, int videoId, int episodeId, int dynamicId) {
        sendTrack(context, "show_detail", videoId, episodeId, dynamicId);
    }

    public static void trackClick(Context context, int videoId, int episodeId, int dynamicId) {
        sendTrack(context, "click", videoId, episodeId, dynamicId);
    }

    public static void trackClose(Context context, int videoId, int episodeId, int dynamicId) {
        sendTrack(context, "close", videoId, episodeId, dynamicId);
    }

    public static void pingUrl(String url) {
        // Null or empty URLs are dropped; any other URL is handed to a SendTask on the "other"
        // executor rather than requested here.
        if(TextUtils.isEmpty(url)) {
            return;
        }
        TaskExecutor.execute("other", new SendTask(url));
    }

    public static void pingUrls(String url) {
        pingUrl(url);
    }

    public static void pingUrls(String[] urls) {
        // A null or empty array schedules nothing; otherwise one task serves every URL in the
        // array.
        if(urls != null && urls.length > 0) {
            TaskExecutor.execute("other", new SendTask(urls));
        }
    }

    /**
     * Holds either a single URL or an array, depending on which constructor was used; runTask
     * handles whichever field is set.
     */
    private static class SendTask extends BackgroundTask {

        private String url;
        private String[] urls;

        public SendTask(String url) {
            this.url = url;
        }

        public SendTask(String[] urls) {
            this.urls = urls;
        }

        @Override
        protected void runTask() {
            // Each URL gets its own timestamp substitution and User-Agent and is connected in
            // array order; the value returned by connect is not used.
            if(urls != null && urls.length > 0) {
                for(String url : urls) {
                    url = replaceTimestamp(url);
                    HttpRequest request = new HttpRequest(url);
                    // Only the host secure-gl.imrworldwide.com gets the app's own User-Agent;
                    // every other host gets the system http.agent property.
                    request.addHeader("User-Agent", isNielsenHost(url) ? userAgent() : System.getProperty("http.agent"));
                    HttpConnectUtils.connect(request);
                }
            }
            if(url != null) {
                url = replaceTimestamp(url);
                HttpRequest request = new HttpRequest(url);
                request.addHeader("User-Agent", isNielsenHost(url) ? userAgent() : System.getProperty("http.agent"));
                HttpConnectUtils.connect(request);
            }
        }

    }

    private static boolean isNielsenHost(String url) {
        // Compares the parsed host exactly, so a subdomain does not match, and a URL with no host
        // gives null and false.
        return "secure-gl.imrworldwide.com".equals(Uri.parse(url).getHost());
    }

    private static String userAgent() {
        // With appVersion "2.1", Android release "10" and language "en", this gives
        // "QianXun2.1(Android;10;en)".
        return String.format("QianXun%s(%s;%s;%s)", ClientInfo.appVersion, "Android", Build.VERSION.RELEASE, Locale.getDefault().getLanguage());
    }

    private static String replaceTimestamp(String url) {
        // Every occurrence of %TS_CLIENT% becomes the current time in milliseconds, and a null URL
        // or one without the marker comes back unchanged. The marker has no regex metacharacters,
        // so replaceAll matches it literally.
        return url == null || !url.contains("%TS_CLIENT%") ? url : url.replaceAll("%TS_CLIENT%", String.valueOf(System.currentTimeMillis()));
    }

}
