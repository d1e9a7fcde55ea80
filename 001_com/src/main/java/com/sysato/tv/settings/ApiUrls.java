/*
 * Builds the video, playback script, related-video and tracking endpoint URLs by formatting the
 * single domain field into fixed path templates.
 */
package com.sysato.tv.settings;

public class ApiUrls {
    private static String domain = "videoapp.example";

    public static class VideoUrls {
        /**
         * The id is formatted with %d, so vid 42 yields a path ending in videos/42.json.
         */
        public static String getVideoUrl(int vid) {
            return String.format("http://kankan.%s/video_kankan_tags/v2/api/videos/%d.json", domain, vid);
        }
    }

    public static final class Mp4ScriptUrls {
        /**
         * Here the id is a String, inserted with %s as the path segment before mp4Script.json.
         */
        public static String getMp4ScriptUrl(String vid) {
            return String.format("http://kankan.%s/video_kankan_tags/v2/api/%s/mp4Script.json", domain, vid);
        }

        public static String getLiveMp4ScriptUrl() {
            return String.format("http://kankan.%s/video_kankan_tags/v2/api/live/mp4Script.json", domain);
        }
    }

    public static final class AlsoLikeUrls {
        public static String getAlsoLikesUrl(int vid) {
            return String.format("http://kankan.%s/video_kankan_tags/v2/api/videos/alsoLikes/%d.json", domain, vid);
        }
    }

    public static String getTrackUrl() {
        return String.format("http://kankan.%s/video_kankan_tags/v2/api/helper/track.json", domain);
    }

}
