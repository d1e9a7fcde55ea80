/*
 * Plays a live channel end to end. It reads the channel index from the rule's local server, routes
 * a chosen item's click URL through ActionLauncher, starts LiveActivity with the resulting intent
 * and waits for Robolectric's shadow media player to play. The shared helper play registers media
 * for the stream URL first and records each MediaPlayer created through a one-slot array that the
 * tests read back. It returns the activity controller, so the pause test can drive the lifecycle.
 */
package com.sysato.tv.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import com.bravovio.player.view.VideoSurfaceView;
import com.sysato.tv.ScreenTexts;
import com.sysato.tv.StandIn;
import com.sysato.tv.util.ActionLauncher;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A live channel's link from the stand-in server plays its stream. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LiveActivityTest {
    @Rule
    public final StandIn server = new StandIn();

    @Test
    public void aLiveChannelLinkPlaysItsStream() throws Exception {
        // A one-element array lets the create listener's lambda hand the newest player back; each
        // creation overwrites it.
        final MediaPlayer[] player = new MediaPlayer[1];
        play(0, "live-news", player);
        // The system player has media for the stream's URL alone.
        assertTrue(player[0].isPlaying());
    }

    @Test
    public void aLiveStreamPlaysAgainWhenTheScreenResumesAfterAPause() throws Exception {
        final MediaPlayer[] player = new MediaPlayer[1];
        // The second channel: the app keeps the URL of the channel it resolved last.
        ActivityController<LiveActivity> live = play(1, "live-sports", player);
        // Kept so the wait below can tell a player made after resume from the one that was playing
        // before the pause.
        MediaPlayer paused = player[0];
        live.pause().resume();
        // The pause released its player; the stream plays again on a new one.
        ScreenTexts.until(10, Duration.ZERO, () -> player[0] != paused && player[0].isPlaying());
        // The wait's own result is not checked, so the condition is asserted again here.
        assertTrue(player[0] != paused && player[0].isPlaying());
    }

    /** Opens the link of the server's channel group {@code group} and waits until its stream plays. */
    private ActivityController<LiveActivity> play(int group, String streamName, MediaPlayer[] player) throws Exception {
        String stream = server.baseUrl() + "/media/" + streamName + ".m3u8";
        // ShadowMediaPlayer only plays a data source it has media info for. This registers the
        // stream URL with a 60000 ms duration, so only that exact URL can reach the playing state.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(stream),
                new HashMap<String, String>()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        String link;
        try (InputStream in = new URL(server.baseUrl() + "/api/tvlive/index").openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next returns the whole body
            // as one token. Then the click_url of item 0 in data[group] is taken: group 0 is the
            // first channel group and group 1 the second.
            link = new JSONObject(s.useDelimiter("\\A").next()).getJSONArray("data").getJSONObject(group)
                    .getJSONArray("items").getJSONObject(0).getString("click_url");
        }

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActionLauncher.handleUri(from, link, null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<LiveActivity> live = Robolectric.buildActivity(LiveActivity.class, intent).setup();
        VideoSurfaceView view = ScreenTexts.first(live.get().getWindow().getDecorView(), VideoSurfaceView.class);
        // Robolectric creates no real surface, so the surface callback is made by hand on the
        // view's own holder.
        view.surfaceCreated(view.getHolder());
        ScreenTexts.until(10, Duration.ZERO, () -> player[0] != null && player[0].isPlaying());
        return live;
    }
}
