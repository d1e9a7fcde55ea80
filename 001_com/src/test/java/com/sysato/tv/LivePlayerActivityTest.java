/*
 * Checks that LivePlayerActivity plays the stream named by its intent data and, once loading ends,
 * shows that URL with a Replay text. The shadow media player is given the stream's info up front,
 * and the test fires the surface callback by hand.
 */
package com.sysato.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.bravovio.player.view.VideoSurfaceView;
import com.sysato.tvbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

/** The live player plays the stream its intent names, under a bar showing that address. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LivePlayerActivityTest {
    private static final String STREAM = "http://stream.example/live-news.m3u8";

    @Test
    public void theIntentsStreamPlays() throws Exception {
        // MediaInfo(60000, 0) gives a 60 s duration with no preparation delay. It is keyed by the
        // Uri with an empty header map, and the shadow player knows only sources registered under
        // that same key.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(STREAM), new HashMap<String, String>()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LivePlayerActivity.class)
                .setData(Uri.parse(STREAM));
        LivePlayerActivity activity = Robolectric.buildActivity(LivePlayerActivity.class, intent).setup().get();
        ViewGroup surfaces = activity.findViewById(R.id.live_surface_container);
        VideoSurfaceView surface = (VideoSurfaceView) surfaces.getChildAt(0);
        // Robolectric never creates a real surface, so the test calls the created callback by
        // hand.
        surface.surfaceCreated(surface.getHolder());
        View loading = activity.findViewById(R.id.live_loading_page);
        // Each round sleeps 10 ms and runs only the looper tasks that are due; the result is
        // ignored, so a timeout shows up in the next assertion.
        ScreenTexts.until(10, Duration.ZERO, () -> loading.getVisibility() != View.VISIBLE);
        assertEquals(View.INVISIBLE, loading.getVisibility());
        List<String> shown = ScreenTexts.shown(activity, STREAM, "Replay");
        assertTrue(shown.toString(), shown.contains(STREAM) && shown.contains("Replay"));
    }
}
