/*
 * Plays a two-segment playlist, each segment registered with the shadowed player as 1000 ms,
 * through a PlayerController driven from its own HandlerThread. While hold is set,
 * shouldPlaySegment refuses segment 1, so after segment 0 ends the controller waits instead of
 * going on. Clearing hold and posting playFrom(1, 0) on the same thread starts segment 1, and its
 * end brings onCompletion. The events are compared as one string.
 */
package com.bravovio.player;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.bravovio.SdkApplication;
import com.bravovio.player.view.VideoSurfaceView;
import com.sysato.tv.ScreenTexts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdkApplication.class)
public class PlayerControllerTest {

    @Test
    public void segmentsPlayInTurnAndHeldSegmentWaitsForPlayFrom() throws Exception {
        final String[] urls = {"http://127.0.0.1/0.mp4", "http://127.0.0.1/1.mp4"};
        for (String url : urls) {
            // Each url is registered under the context, its Uri and an empty header map.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.parse(url), new HashMap<String, String>()),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        final List<String> events = new ArrayList<>();
        // An array, so the anonymous listener can read a value the test flips later.
        final boolean[] hold = {true};
        VideoSurfaceView view = new VideoSurfaceView(RuntimeEnvironment.getApplication());
        final PlayerController controller = new PlayerController();
        controller.setSurfaceView(view);
        controller.setPlayerListener(new PlayerController.PlayerListener() {
            public void onBufferingUpdate(int percent) { }
            // Any error is recorded, so it would break the exact comparison at the end.
            public boolean onError(int what, int extra) { events.add("error"); return true; }
            public boolean onInfo(int what, int extra) { return false; }
            public void onVideoSizeChanged(int width, int height) { }
            public void onPrepared() { }
            public boolean shouldPlaySegment(int index) {
                if (index == 1 && hold[0]) {
                    events.add("held 1");
                    return false;
                }
                return true;
            }
            public void onPlaybackStalled() { }
            public void onCompletion() { events.add("done"); }
            public void onPlaylistSet(String[] u, int[] d, int startIndex, int position) { }
            public void onSegmentStart(int index, boolean forceStart) {
                events.add("start " + index + (forceStart ? " forced" : ""));
            }
        });
        // Called by hand, as Robolectric creates no surface; the controller has it before play is
        // posted.
        view.surfaceCreated(view.getHolder());

        // Both controller calls are posted to this one looper, so playFrom runs after play has
        // finished its turn.
        HandlerThread thread = new HandlerThread("live");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            public void run() { controller.play(urls, null, 0, 0); }
        });
        waitFor(events, "held 1");
        // Cleared before playFrom is posted, so segment 1 is no longer refused when it is checked
        // again.
        hold[0] = false;
        handler.post(new Runnable() {
            public void run() { controller.playFrom(1, 0); }
        });
        waitFor(events, "done");
        thread.quit();
        // Both starts are forced; segment 1 is held exactly once, and only one completion occurs.
        assertEquals("[start 0 forced, held 1, start 1 forced, done]", events.toString());
    }

    private static void waitFor(List<String> events, String event) throws Exception {
        // Up to 10 tries, 100 ms apart. The result is not asserted, so a timeout only shows in the
        // final comparison.
        ScreenTexts.until(10, Duration.ofMillis(100), () -> events.contains(event));
    }
}
