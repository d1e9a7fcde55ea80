/*
 * Follows a user's path to a live room. A router URI leads to the rooms list, a click on Room 1
 * yields the intent for LiveRoomPlayActivity, and the test builds that activity from it. The MENU
 * key must list the rooms on the play screen, and after the surface callbacks the controller
 * reached through two private fields must report playing. The list activity stays alive, so the
 * last step rebinds its grid with a room of status 1.
 */
package com.sysato.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.bravovio.player.PlayerController;
import com.bravovio.player.VideoPlayerController;
import com.bravovio.util.PrefsUtil;
import com.sysato.tv.models.api.zhanqi.ApiLiveRoomsListResult;
import com.sysato.tv.portrait.LiveRoomsActivity;
import com.sysato.tv.util.ActionLauncher;
import com.sysato.tv.view.grid.CardGridLayout;
import com.sysato.tv.view.item.IndexedItemView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** A live room, opened as a user does: the live rooms list of zhanqi-live://list, then a live room. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiveRoomPlayActivityTest {
    @Rule
    public final StandIn server = new StandIn();

    @Before
    public void setUp() throws Exception {
        // The config uses the plain android Application, so none of the app's own start-up runs
        // and preferences are set up here by hand.
        PrefsUtil.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aLiveRoomOfTheListPlaysItsStreamAndListsTheRooms() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // Under Robolectric, startActivity only records the intent; the next line takes it, and
        // the test builds the activity itself.
        ActionLauncher.handleUri(home, "zhanqi-live://list/1/hot", null);
        Intent list = shadowOf(home).getNextStartedActivity();
        LiveRoomsActivity rooms = Robolectric.buildActivity(LiveRoomsActivity.class, list).setup().get();
        List<String> listed = ScreenTexts.shown(rooms, "Room 1", "Room 3");
        assertTrue(listed.toString(), listed.contains("Room 1"));
        ((View) ScreenTexts.withText(rooms.getWindow().getDecorView(), "Room 1").getParent()).performClick();

        // The click on Room 1's card must produce an intent naming LiveRoomPlayActivity with
        // live_id "room1".
        Intent open = shadowOf(rooms).getNextStartedActivity();
        assertEquals(LiveRoomPlayActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("room1", open.getStringExtra("live_id"));
        // The stream URL uses the local server's address, whose port changes per run, so the media
        // info can be registered only once the rule has started the server.
        String stream = "http://" + server.address() + "/media/room1.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(stream),
                new HashMap<String, String>()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        LiveRoomPlayActivity room = Robolectric.buildActivity(LiveRoomPlayActivity.class, open).setup().get();

        // MENU on the play screen opens its room list, which the next wait expects to show the
        // "Live rooms" title, "01" and both room titles.
        room.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        List<String> shown = ScreenTexts.shown(room, "Live rooms", "01", "Room 1", "Room 3");
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Live rooms", "01", "Room 1", "Room 3")));

        // the screen's surface comes up and the room's stream plays on it
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(
                ScreenTexts.first(room.getWindow().getDecorView(), SurfaceView.class))).getFakeSurfaceHolder();
        // Fires every callback registered on the fake holder, since Robolectric never creates the
        // surface itself.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Reflection reads the private player field, then PlayerController's private videoPlayer.
        // Renaming either field breaks this test at run time, not at compile time.
        Field player = LiveRoomPlayActivity.class.getDeclaredField("player");
        player.setAccessible(true);
        Field video = PlayerController.class.getDeclaredField("videoPlayer");
        video.setAccessible(true);
        VideoPlayerController controller = (VideoPlayerController) video.get(player.get(room));
        ScreenTexts.until(100, Duration.ZERO, () -> controller.isPlaying());
        assertTrue(controller.isPlaying());

        // The cell that held playable Room 1, bound again to a closed room, is no longer playable.
        ApiLiveRoomsListResult.RoomInfo closed = new ApiLiveRoomsListResult.RoomInfo();
        // Only title and status are set; status 1 is what the test treats as a closed room.
        closed.title = "Room 9";
        closed.status = 1;
        // The rooms activity built earlier is still alive, so its grid is found through its decor
        // view and given a one-room page with index 0.
        ScreenTexts.first(rooms.getWindow().getDecorView(), CardGridLayout.class)
                .setRoomPage(new ArrayList<>(Arrays.asList(closed)), 0);
        IndexedItemView cell = (IndexedItemView) ScreenTexts.withText(rooms.getWindow().getDecorView(), "Room 9").getParent();
        // With no click listener the card can no longer open a play screen, and its badge is left
        // INVISIBLE.
        assertFalse(cell.hasOnClickListeners());
        assertEquals(View.INVISIBLE, cell.badgeView.getVisibility());
    }
}
