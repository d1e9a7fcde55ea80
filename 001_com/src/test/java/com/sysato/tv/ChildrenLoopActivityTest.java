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
import com.sysato.tv.util.VideoSiteCache;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Children's loop: kankantv://children-loop plays the loop's first program, all its parts, then the next, and lists them all on Menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class ChildrenLoopActivityTest {
    @Rule
    public final StandIn server = new StandIn();

    /** Each media player that played, in turn, with the part it played, named as video-part. */
    private final Map<ShadowMediaPlayer, String> played = Collections.synchronizedMap(new LinkedHashMap<>());

    @Before
    public void setUp() throws Exception {
        for (String name : new String[] {"112-1", "112-2", "113-1"}) {
            // The last part plays on while the test goes on.
            ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(name.equals("113-1") ? 600000 : 1000, 0);
            media.scheduleEventAtOffset(500, (player, shadow) -> played.put(shadow, name));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.parse("http://" + server.address() + "/media/" + name + ".mp4"), new HashMap<String, String>()), media);
        }
    }

    @Test
    public void loopFromTheRouterPlaysEachProgramsPartsInTurnAndListsThemAll() throws Exception {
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

        // Both parts of the first program play in order, then the next program.
        ScreenTexts.until(10, Duration.ofMillis(250), () -> played.size() >= 3);
        assertEquals("[112-1, 112-2, 113-1]", new ArrayList<>(played.values()).toString());

        // The first program's site, answered late while the second plays, is dropped.
        loop.onVideoSite(VideoSiteCache.getCachedSite(112, 1121));
        int[] rounds = {0};
        ScreenTexts.until(250, Duration.ofMillis(250), () -> ++rounds[0] == 16);
        assertEquals("[112-1, 112-2, 113-1]", new ArrayList<>(played.values()).toString());
    }
}
