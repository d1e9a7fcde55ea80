package com.sysato.tv.player.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.bravovio.web.DnsCache;
import com.sysato.tv.player.qx.QxPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

import standin.server.StandInServer;

/**
 * The main player: a catalogue video from the stand-in server plays on the system player.
 * Pending (not compiled): it needs VideoInfo.price and VideoInfo.Episode.subtitle/index/url, without
 * which the player screens stay out of the build; move it to src/test/java once they exist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class QxPlayerActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        DnsCache.setOverride(server.address());
        for (String part : new String[] {"101-1", "101-2"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.parse("http://" + server.address() + "/media/" + part + ".mp4"),
                    new HashMap<String, String>()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    @After
    public void tearDown() {
        server.stop();
        DnsCache.setOverride(null);
    }

    private PlaybackController<?> play(int trialSeconds) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QxPlayerActivity.class)
                .putExtra("video_id", 101).putExtra("episode_id", 1011)
                .putExtra("extra_player_try_see_time", trialSeconds);
        QxPlayerActivity activity = Robolectric.buildActivity(QxPlayerActivity.class, intent).setup().get();
        PlaybackController<?> controller = activity.playerController;
        controller.mediaPlayer.surfaceCreated(controller.mediaPlayer.getHolder());
        for (int i = 0; i < 500 && !(controller.state2 == 2 && controller.videoPlayer.isPlaying()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return controller;
    }

    @Test
    public void catalogueVideoPlaysOnSystemPlayer() throws Exception {
        PlaybackController<?> controller = play(0);
        assertEquals(2, controller.state2);
        assertTrue(controller.videoPlayer.isPlaying());
    }
}
