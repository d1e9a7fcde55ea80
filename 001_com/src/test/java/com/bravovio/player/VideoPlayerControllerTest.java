/*
 * Starts one 60-second url on a VideoPlayerController from a separate HandlerThread, with the
 * system player shadowed. It checks that the callback's onPrepared fired, that the controller is
 * playing and that it reports the registered duration. The surface is created by hand first;
 * setDataSource and start are then posted together, and the test polls isPlaying from its own
 * thread.
 */
package com.bravovio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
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
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdkApplication.class)
public class VideoPlayerControllerTest {

    @Test
    public void playsVideoOnSystemPlayerFromPlayerThread() throws Exception {
        final String url = "http://127.0.0.1/video.mp4";
        // Duration 60000 ms with no prepare delay, keyed by context, Uri and an empty header map.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(url), new HashMap<String, String>()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));

        VideoSurfaceView view = new VideoSurfaceView(RuntimeEnvironment.getApplication());
        final VideoPlayerController controller =
                new VideoPlayerController(RuntimeEnvironment.getApplication(), view);
        final boolean[] prepared = new boolean[1];
        controller.setCallback(new VideoPlayerController.ControllerCallback() {
            public void onPrepared() { prepared[0] = true; }
            // Returning true marks info and errors as handled.
            public boolean onInfo(int what, int extra) { return true; }
            public void onVideoSizeChanged(int width, int height) { }
            public String getSegmentName(int segmentIndex) { return null; }
            public boolean onError(int what, int extra) { return true; }
            public void onBufferingUpdate(int percent) { }
            public void onCompletion() { }
            public void onSeekComplete() { }
        });
        // Robolectric creates no surface itself, so the controller gets it here before anything is
        // played.
        view.surfaceCreated(view.getHolder());

        HandlerThread thread = new HandlerThread("player");
        thread.start();
        // setDataSource and start share one runnable, so start always follows the data source on
        // the player thread.
        new Handler(thread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                controller.setDataSource(1, new String[] {url}, null, 0, null, null, 0);
                controller.start();
            }
        });
        // Up to 10 tries with no pause. The asserts below catch a timeout.
        ScreenTexts.until(10, Duration.ZERO, () -> controller.isPlaying());
        assertTrue(prepared[0]);
        assertTrue(controller.isPlaying());
        // Matches the 60000 ms registered above.
        assertEquals(60000, controller.getDuration());
        thread.quit();
    }
}
