/*
 * Reads a media item's duration or MIME type with MediaMetadataRetriever and wraps the value in
 * the VideoDuration or VideoFormat shapes used for ffprobe results. Nothing is read until init has
 * set the enabled flag. Before that, and whenever the read or the parse fails, the result comes
 * back without its format set.
 */
package com.bravovio.probe.logic;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.bravovio.probe.VideoDuration;
import com.bravovio.probe.VideoFormat;

import java.util.HashMap;
import java.util.Map;

/**
 * 媒体探测：用系统MediaMetadataRetriever读取时长与格式，结果与ffprobe -show_format的字段一致。
 * 探测失败时返回的结果中format为空。
 */
public class ProbeLogic {

    private static boolean enabled;

    public static void init(Context context) {
        // Set here and never cleared, so probing stays on once init has run.
        enabled = true;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static VideoDuration probe(String url, Map<String, String> headers) {
        VideoDuration result = new VideoDuration();
        String duration = extract(url, headers, MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (duration != null) {
            try {
                VideoDuration.Format format = new VideoDuration.Format();
                // The retriever reports milliseconds and the result holds seconds, so "90500"
                // becomes 90.5. Text that is not a number leaves the format unset.
                format.duration = Long.parseLong(duration) / 1000.0;
                result.format = format;
            } catch (NumberFormatException e) {
            }
        }
        return result;
    }

    public static VideoDuration probeDuration(String path) {
        return probe(path, null);
    }

    public static VideoFormat probeFormat(String url, Map<String, String> headers) {
        VideoFormat result = new VideoFormat();
        String mimeType = extract(url, headers, MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        if (mimeType != null) {
            VideoFormat.Format format = new VideoFormat.Format();
            format.formatName = formatName(mimeType);
            result.format = format;
        }
        return result;
    }

    /**
     * 把MIME类型换成ffprobe的格式名
     */
    private static String formatName(String mimeType) {
        // Lower-cased so that every match below ignores case.
        String mime = mimeType.toLowerCase();
        // A substring test, so both application/vnd.apple.mpegurl and application/x-mpegurl map to
        // "hls".
        if (mime.contains("mpegurl")) {
            return "hls";
        } else if (mime.equals("video/mp4") || mime.equals("audio/mp4")
                || mime.equals("video/3gpp") || mime.equals("video/quicktime")) {
            return "mov,mp4,m4a,3gp,3g2,mj2";
        } else if (mime.contains("matroska") || mime.contains("webm")) {
            return "matroska,webm";
        } else if (mime.equals("video/mp2t")) {
            return "mpegts";
        } else if (mime.contains("flv")) {
            return "flv";
        }
        // Any other type keeps its subtype, so "video/avi" gives "avi"; a value with no slash is
        // returned whole.
        int slash = mime.indexOf('/');
        return slash < 0 ? mime : mime.substring(slash + 1);
    }

    private static String extract(String url, Map<String, String> headers, int key) {
        if (!enabled || url == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only http and https urls take the header map; anything else, such as a file path,
            // goes through the one-argument setDataSource without headers.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // A null header map is replaced by an empty one here.
                retriever.setDataSource(url, headers == null
                        ? new HashMap<String, String>() : headers);
            } else {
                retriever.setDataSource(url);
            }
            return retriever.extractMetadata(key);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Released in finally so the retriever is freed on both paths; an exception from
                // release is swallowed so it cannot replace the result.
                retriever.release();
            } catch (Exception e) {
            }
        }
    }
}
