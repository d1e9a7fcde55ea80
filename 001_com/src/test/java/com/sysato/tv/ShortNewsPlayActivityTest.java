package com.sysato.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravovio.player.view.VideoSurfaceView;
import com.bravovio.web.DnsCache;
import com.sysato.tv.util.ActionLauncher;
import com.sysato.tvbox.R;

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

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Short videos: kankantv://short_video/<channel> lists the channel's tags and videos and plays the most played. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class ShortNewsPlayActivityTest {
    @Rule
    public final StandIn server = new StandIn();

    @Before
    public void setUp() throws Exception {
        // The 60 s media is registered under the server's /media path before each test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("http://" + server.address() + "/media/111-1.mp4"), new HashMap<String, String>()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void channelFromTheRouterListsItsVideosAndPlaysTheMostPlayed() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ActionLauncher.handleUri(home, "kankantv://short_video/news", null);
        // The shadow recorded the router's intent without starting it; the test checks its target
        // and builds the activity from it.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ShortNewsPlayActivity.class.getName(), intent.getComponent().getClassName());

        ShortNewsPlayActivity activity = Robolectric.buildActivity(ShortNewsPlayActivity.class, intent).setup().get();
        VideoSurfaceView surface = (VideoSurfaceView) ((ViewGroup) activity.findViewById(R.id.surface_container)).getChildAt(0);
        surface.surfaceCreated(surface.getHolder());
        // Each round sleeps 100 ms and runs 250 ms of looper time until all four texts are
        // collected from visible views.
        List<String> shown = ScreenTexts.shown(activity, "Shows", "Cartoons", "Little Robot", "Sing Along");
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Shows", "Cartoons", "Little Robot", "Sing Along")));
        View loading = activity.findViewById(R.id.loading_page);
        // Any visibility other than VISIBLE ends the wait, which is why the assertion checks only
        // that it is not VISIBLE.
        ScreenTexts.until(10, Duration.ZERO, () -> loading.getVisibility() != View.VISIBLE);
        assertFalse(loading.getVisibility() == View.VISIBLE);
    }

    @Test
    public void leftThenDownBeforeAnyTagsKeepsTheScreen() throws Exception {
        // Replaces the address the server rule set before this method ran; the rule's after()
        // still clears the override.
        DnsCache.setOverride("127.0.0.1:1");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ActionLauncher.handleUri(home, "kankantv://short_video/news", null);
        ShortNewsPlayActivity activity = Robolectric.buildActivity(ShortNewsPlayActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The keys are sent right after setup, with no ScreenTexts wait in between.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        // Passes as long as neither key made the activity finish.
        assertFalse(activity.isFinishing());
    }
}
