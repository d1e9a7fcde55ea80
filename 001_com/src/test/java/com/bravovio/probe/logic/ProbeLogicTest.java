/*
 * Checks ProbeLogic on top of the shadowed MediaMetadataRetriever. probeDuration turns a
 * millisecond duration into seconds and leaves the format null for a path with no metadata.
 * probeFormat maps MIME types to ffprobe-style format names. ProbeLogic is initialised with the
 * app before each test.
 */
package com.bravovio.probe.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaMetadataRetriever;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProbeLogicTest {

    @Before
    public void setUp() {
        ProbeLogic.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void durationOfDownloadedSegmentInSecondsAndNoFormatWhenProbeFails() {
        // 12500 ms of metadata gives 12.5 seconds below.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/data/video/0.mp4"),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "12500");
        assertEquals(12.5, ProbeLogic.probeDuration("/data/video/0.mp4").format.duration, 0.001);
        // This path has no registered metadata, so the probe fails and yields a result with a null
        // format rather than throwing.
        assertNull(ProbeLogic.probeDuration("/data/video/1.mp4").format);
    }

    @Test
    public void streamFormatNamedLikeFfprobe() {
        String hls = "http://127.0.0.1/live.m3u8";
        String mp4 = "http://127.0.0.1/movie.mp4";
        // The same header map is used to register and to probe, because the shadow keys its
        // metadata by url and headers together.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Referer", "http://127.0.0.1/");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(hls, headers),
                MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "application/x-mpegURL");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(mp4, headers),
                MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        assertEquals("hls", ProbeLogic.probeFormat(hls, headers).format.formatName);
        // video/mp4 gets the multi-name string that ffprobe uses for that family.
        assertEquals("mov,mp4,m4a,3gp,3g2,mj2", ProbeLogic.probeFormat(mp4, headers).format.formatName);
    }
}
