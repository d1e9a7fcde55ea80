package com.sysato.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.bravovio.player.view.VideoSurfaceView;
import com.sysato.tv.util.ActionLauncher;
import com.sysato.tv.view.LoopPlayerView;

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

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Children's loop: kankantv://children-loop plays the loop's first program and lists them all on Menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class ChildrenLoopActivityTest {
    @Rule
    public final StandIn server = new StandIn();

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("http://" + server.address() + "/media/112-1.mp4"), new HashMap<String, String>()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void loopFromTheRouterPlaysItsFirstProgramAndListsThemAll() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ActionLauncher.handleUri(home, "kankantv://children-loop", null);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ChildrenLoopActivity.class.getName(), intent.getComponent().getClassName());

        ChildrenLoopActivity activity = Robolectric.buildActivity(ChildrenLoopActivity.class, intent).setup().get();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        LoopPlayerView loop = (LoopPlayerView) content.getChildAt(content.getChildCount() - 1);
        VideoSurfaceView surface = (VideoSurfaceView) loop.getChildAt(0);
        surface.surfaceCreated(surface.getHolder());
        // Once the first program is prepared, its title is shown over the picture.
        List<String> shown = ScreenTexts.shown(activity, "Forest Friends");
        assertTrue(shown.toString(), shown.contains("Forest Friends"));

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shown = ScreenTexts.shown(activity, "Star Kitten", "Little Robot");
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Forest Friends", "Star Kitten", "Little Robot")));
    }
}
