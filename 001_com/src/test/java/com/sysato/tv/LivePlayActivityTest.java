/*
 * Runs three tests of LivePlayActivity against the server of the StandIn rule. The first walks the
 * view tree until the channel names appear. The other two register long media for the news and
 * sports stream URLs before the screen starts, then create its surface through startWithSurface.
 * One checks that the loading text clears after the first play and again after D-pad Down switches
 * channel; the other steers the channel list by keys until the sports stream plays.
 */
package com.sysato.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravovio.player.view.VideoSurfaceView;
import com.bravovio.util.PrefsUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * TV channel live: the channel list loaded from the server is shown in the screen's list; each
 * channel played, the first and the next one by D-pad, clears its loading text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LivePlayActivityTest {
    @Rule
    public final StandIn server = new StandIn();

    @Before
    public void setUp() throws Exception {
        // Preferences are initialised before each test builds its activity.
        PrefsUtil.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Depth-first walk that keeps the text of each non-empty TextView and does not descend into a
     * TextView; visibility is not checked, so hidden views' texts count too.
     */
    private static void texts(View v, List<String> out) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void theChannelListFromTheServerIsShown() throws Exception {
        LivePlayActivity activity = Robolectric.buildActivity(LivePlayActivity.class).setup().get();
        List<String> shown = new ArrayList<>();
        ScreenTexts.until(20, Duration.ZERO, () -> {
            // The list is cleared on each pass so it holds only the texts of the latest pass.
            shown.clear();
            texts(activity.getWindow().getDecorView(), shown);
            return shown.contains("News 24");
        });
        // The assertions repeat the wait's condition with the collected texts as the message, so a
        // timeout shows what was on screen.
        assertTrue(shown.toString(), shown.contains("News 24"));
        assertTrue(shown.toString(), shown.contains("Sports"));
    }

    @Test
    public void eachChannelPlayedClearsItsLoading() throws Exception {
        // The stand-in streams report a 1280 by 720 picture once they play, as a real stream does.
        ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(600000, 0);
        // At 100 ms the shadow's private size fields are set to 1280 by 720, and the listener the
        // screen registered on the player is called with the same size.
        stream.scheduleEventAtOffset(100, (player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 1280);
            ReflectionHelpers.setField(shadow, "videoHeight", 720);
            ReflectionHelpers.<MediaPlayer.OnVideoSizeChangedListener>getField(player, "mOnVideoSizeChangedListener")
                    .onVideoSizeChanged(player, 1280, 720);
        });
        // The same MediaInfo object, with its one scheduled event, serves both channel URLs.
        for (String name : new String[] {"live-news.m3u8", "live-sports.m3u8"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.parse("http://" + server.address() + "/media/" + name), new HashMap<String, String>()), stream);
        }
        LivePlayActivity activity = startWithSurface();
        assertTrue(loadingClears(activity));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        List<String> switching = new ArrayList<>();
        // Texts are gathered right after the key, before the looper runs, so the loading text of
        // the new channel is caught before it clears.
        ScreenTexts.collect(activity.getWindow().getDecorView(), switching);
        assertTrue(switching.toString(), switching.contains("Loading…"));
        // loadingClears is called a second time for the channel that Down switched to.
        assertTrue(loadingClears(activity));
    }

    @Test
    public void aChannelBrowsedToInTheListPlays() throws Exception {
        List<String> played = Collections.synchronizedList(new ArrayList<>());
        for (String name : new String[] {"live-news.m3u8", "live-sports.m3u8"}) {
            ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(600000, 0);
            // Each stream adds its name to played at 100 ms, and only once it is actually playing.
            stream.scheduleEventAtOffset(100, (player, shadow) -> played.add(name));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.parse("http://" + server.address() + "/media/" + name), new HashMap<String, String>()), stream);
        }
        LivePlayActivity activity = startWithSurface();
        // The sports channel is steered to only after news, the first channel, has started.
        assertTrue(ScreenTexts.until(100, Duration.ofMillis(250), () -> played.contains("live-news.m3u8")));
        // OK opens the list, Right goes to the Sports group, Down moves onto its channel; the
        // screen takes one key each 100 ms of real time.
        for (int key : new int[] {KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN}) {
            // A real sleep of 200 ms covers the 100 ms the screen needs between keys, and a second
            // of looper time runs its posted work.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        assertTrue(played.toString(), ScreenTexts.until(100, Duration.ofMillis(250), () -> played.contains("live-sports.m3u8")));
    }

    /** The screen, with its video surface ready. */
    private static LivePlayActivity startWithSurface() {
        // The view path is content, its first child, then that group's first child, which must be
        // the VideoSurfaceView; a layout change breaks this cast.
        LivePlayActivity activity = Robolectric.buildActivity(LivePlayActivity.class).setup().get();
        ViewGroup screen = activity.findViewById(android.R.id.content);
        VideoSurfaceView surface = (VideoSurfaceView) ((ViewGroup) screen.getChildAt(0)).getChildAt(0);
        // surfaceCreated is called directly so the player gets its surface.
        surface.surfaceCreated(surface.getHolder());
        return activity;
    }

    /** Runs the screen until its loading text goes; true once it has gone. */
    private static boolean loadingClears(Activity activity) throws Exception {
        return ScreenTexts.until(100, Duration.ofMillis(250), () -> {
            // A fresh list on each pass means only the current screen's texts decide whether the
            // loading text is still shown.
            List<String> shown = new ArrayList<>();
            ScreenTexts.collect(activity.getWindow().getDecorView(), shown);
            return !shown.contains("Loading…");
        });
    }
}
