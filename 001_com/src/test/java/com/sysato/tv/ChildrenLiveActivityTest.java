/*
 * Registers six one-second media files, videos 111 to 113 with parts 1 and 2, each of which
 * records its player and its name in played once it reaches 500 ms. It then starts
 * ChildrenLiveActivity, creates its surface by hand, waits for the loading page to go and checks
 * that one history entry was written. Last it waits for seven plays and compares their order with
 * the server's loop list. The LinkedHashMap keeps plays in the order they were first recorded.
 */
package com.sysato.tv;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.bravovio.player.view.VideoSurfaceView;
import com.sysato.db.VideoDb.VideoDao;
import com.sysato.db.VideoDb.VideoRecordDb;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** The children's live screen plays the server's loop list: its first video plays and goes into the history, then each video in turn, both parts, round and round. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class ChildrenLiveActivityTest {
    @Rule
    public final StandIn server = new StandIn();

    /** Each media player that played, in turn, with the part it played, named as video-part. */
    private final Map<ShadowMediaPlayer, String> played = Collections.synchronizedMap(new LinkedHashMap<>());

    @Before
    public void setUp() throws Exception {
        VideoRecordDb.init(RuntimeEnvironment.getApplication());
        // The two loops give the names 111-1 through 113-2, matching the media paths the screen
        // asks for.
        for (int video = 111; video <= 113; video++) {
            for (int part = 1; part <= 2; part++) {
                final String name = video + "-" + part;
                // 1000 is the length in ms and 0 the preparation delay; the event at 500 ms fires
                // only for a player that really plays past half its length.
                ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(1000, 0);
                // Keyed by the shadow, a player that reaches 500 ms again overwrites its own entry
                // instead of adding a new one.
                media.scheduleEventAtOffset(500, (player, shadow) -> played.put(shadow, name));
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                        Uri.parse("http://" + server.address() + "/media/" + name + ".mp4"), new HashMap<String, String>()),
                        media);
            }
        }
    }

    @Test
    public void theLoopPlaysVideoAfterVideoAndWrapsRound() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChildrenLiveActivity.class);
        ChildrenLiveActivity activity = Robolectric.buildActivity(ChildrenLiveActivity.class, intent).setup().get();
        ViewGroup surfaces = activity.findViewById(R.id.surface_container);
        VideoSurfaceView surface = (VideoSurfaceView) surfaces.getChildAt(0);
        // surfaceCreated is called directly with the view's own holder so the player can start
        // drawing.
        surface.surfaceCreated(surface.getHolder());
        View loading = activity.findViewById(R.id.loading_page);
        ScreenTexts.until(10, Duration.ZERO, () -> loading.getVisibility() != View.VISIBLE);
        // GONE is checked, not just "not visible", because the wait ends on INVISIBLE too.
        assertEquals(View.GONE, loading.getVisibility());
        // Exactly one record among the ten most recent shows that the first video was saved to
        // history once.
        assertEquals(1, VideoDao.getRecentHistory(10).size());

        // Seven plays are three videos of two parts plus the first part again, which proves the
        // wrap; subList is capped with Math.min so a shorter run shows what did play instead of
        // throwing IndexOutOfBoundsException.
        ScreenTexts.until(10, Duration.ofMillis(250), () -> played.size() >= 7);
        // The server's loop list is 112, 113, 111: each video plays both its parts, then the list starts again.
        assertEquals("[112-1, 112-2, 113-1, 113-2, 111-1, 111-2, 112-1]",
                new ArrayList<>(played.values()).subList(0, Math.min(7, played.size())).toString());
    }
}
