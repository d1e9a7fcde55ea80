/*
 * Converts between an HLS media playlist file and a VideoSeries, reusing its fields: url carries
 * the key URI, coverUrl the target duration text, title the first bare line that has no duration
 * before it, and items the segment names with their durations. readPlaylist and writePlaylist use
 * the same layout, so a series read from one file can be written back out.
 */
package com.sysato.download.task;

import android.text.TextUtils;

import com.sysato.download.services.engine.VideoItem;
import com.sysato.download.services.engine.VideoSeries;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class HlsPlaylistIo {
    public HlsPlaylistIo() {
    }

    /**
     * Files over 1 MiB (1048576 bytes) are rejected with an OutOfMemoryError before anything is
     * read.
     */
    public static VideoSeries readPlaylist(File file) throws IOException {
        VideoSeries series = null;
        if (file.length() > 1048576L) {
            throw new OutOfMemoryError("hls > 1MB");
        } else {
            FileInputStream fin = new FileInputStream(file);
            InputStreamReader reader = new InputStreamReader(fin);
            BufferedReader buffer = new BufferedReader(reader);
            try {
            series = new VideoSeries();

            String line;
            String[] parts;
            // Duration of the last #EXTINF, applied to the next segment line
            float time = 0.0F;
            while((line = buffer.readLine()) != null) {
                if (line.startsWith("#")) {
                    if (line.startsWith("#EXTINF:")) {
                        // Drops the 8-character "#EXTINF:" prefix and one trailing comma. Anything
                        // else after the number, such as a segment title, makes Float.parseFloat
                        // throw NumberFormatException.
                        line = line.substring(8);
                        if (line.endsWith(",")) {
                            line = line.substring(0, line.length() - 1);
                        }

                        time = Float.parseFloat(line);
                    }

                    if (line.startsWith("#EXT-X-KEY:")) {
                        line = line.substring(11);
                        if (line.contains("\"")) {
                            // With a quoted attribute, the text between the first pair of quotes
                            // is kept: URI="k.key" yields k.key.
                            parts = line.split("\"");
                            line = parts[1];
                        }

                        series.setUrl(line);
                    }

                    if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                        series.setCoverUrl(line.substring(22));
                    }
                } else if (!TextUtils.isEmpty(line)) {
                    // Only a pending duration turns the line into a segment. A bare line with no
                    // preceding #EXTINF, or one after a zero duration, becomes the title and ends
                    // parsing.
                    if (time > 0.0F) {
                        series.addItem(new VideoItem(line, time));
                        time = 0.0F;
                    } else {
                        series.setTitle(line);
                        break;
                    }
                }
            }

            return series;
            } finally {
                buffer.close();
            }
        }
    }

    /**
     * Overwrites the file (append is false) with a fixed header. The key line is written only when
     * a key URI is set, always with METHOD=AES-128, and #EXT-X-ENDLIST ends the file with no
     * trailing newline.
     */
    public static void writePlaylist(File file, VideoSeries series) throws IOException {
        BufferedWriter writer = new BufferedWriter(new FileWriter(file, false));
        try {
        writer.write("#EXTM3U\n");
        writer.write("#EXT-X-VERSION:3\n");
        writer.write("#EXT-X-MEDIA-SEQUENCE:0\n");
        writer.write("#EXT-X-TARGETDURATION:" + series.getCoverUrl() + "\n");
        if (!TextUtils.isEmpty(series.getUrl())) {
            writer.write("#EXT-X-KEY:METHOD=AES-128,URI=\"" + series.getUrl() + "\"\n");
        }

        for (VideoItem item : series.getItems()) {
            writer.write("#EXTINF:" + item.getDuration() + ",\n");
            writer.write(item.getName());
            writer.newLine();
        }

        writer.write("#EXT-X-ENDLIST");
        writer.flush();
        } finally {
            writer.close();
        }
    }
}
