package com.sysato.tv.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.bravovio.web.DnsCache;
import com.sysato.tv.ScreenTexts;
import com.sysato.tv.helper.video.VideoInfoLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/**
 * The YouTube video screen on the Player API stand-in: the episode's YouTube ids come from the
 * server, the first one is cued and plays, and the centre key pauses it.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeOriginalApiVideoPlayerActivityTest {

    @Test
    public void anEpisodeFromTheServerPlaysAndPauses() throws Exception {
        StandInServer server = StandInServer.start(0);
        DnsCache.setOverride(server.address());
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), YoutubeOriginalApiVideoPlayerActivity.class)
                    .putExtra("video_info", VideoInfoLoader.loadVideoInfo(190)).putExtra("cur_episode_index", 1);
            Activity activity = Robolectric.buildActivity(YoutubeOriginalApiVideoPlayerActivity.class, intent).setup().get();
            assertTrue(ScreenTexts.shown(activity, "trail2-part1 playing").contains("trail2-part1 playing"));
            // The centre key goes through the activity's own key dispatch, the same path a remote
            // control takes, and toggles playing to paused.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            assertTrue(ScreenTexts.shown(activity, "trail2-part1 paused").contains("trail2-part1 paused"));
        } finally {
            // Stops the server before the override is cleared, so no request can reach a real host
            // between the two steps.
            server.stop();
            DnsCache.setOverride(null);
        }
    }
}
