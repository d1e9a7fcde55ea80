/*
 * Starts AdLoopActivity with ad_live_link 2 against the server of the StandIn rule and checks that
 * all three ads are listed, with "Ad Two" in the first row. It then runs the surface callbacks
 * itself, reads the activity's private player by reflection and waits for its video to play with
 * the loading page gone. The media info is registered before the activity is built, and the
 * surface is created before playback is checked.
 */
package com.sysato.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.bravovio.player.PlayerController;
import com.bravovio.player.VideoPlayerController;
import com.bravovio.util.PrefsUtil;
import com.sysato.tv.view.AdItemView;
import com.sysato.tvbox.R;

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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The ad loop screen, started by its intent: it lists the ads of the loop and plays the one asked for first. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdLoopActivityTest {
    @Rule
    public final StandIn server = new StandIn();

    @Before
    public void setUp() throws Exception {
        // Preferences are set up with the application before any activity is built in this test.
        PrefsUtil.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theAskedAdPlaysFirstAndTheLoopIsListed() throws Exception {
        // only the asked ad's video can be played, so another one first would not play
        String video = "http://" + server.address() + "/media/ad2.mp4";
        // The data source must match the URL the activity asks for, headers map included, or the
        // media info is not found; 60000 is the length in ms and 0 the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(video),
                new HashMap<String, String>()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdLoopActivity.class).putExtra("ad_live_link", 2);
        AdLoopActivity activity = Robolectric.buildActivity(AdLoopActivity.class, intent).setup().get();

        List<String> shown = ScreenTexts.shown(activity, "Ad One", "Ad Two", "Ad Three");
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Ad One", "Ad Two", "Ad Three")));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.data_info_list);
        // Child 0 of the list is its first laid-out row, so its title tells which ad the loop put
        // first.
        assertEquals("Ad Two", ((AdItemView) list.getChildAt(0)).titleView.getText().toString());

        // The surface view in surface_container holds a fake holder; each callback registered on
        // it is called here with surfaceCreated so the player gets its surface.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(
                ((ViewGroup) activity.findViewById(R.id.surface_container)).getChildAt(0))).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The chain AdLoopActivity.player, then PlayerController.videoPlayer, is read through
        // private fields, so renaming either field breaks this test at getDeclaredField.
        Field player = AdLoopActivity.class.getDeclaredField("player");
        player.setAccessible(true);
        Field videoPlayer = PlayerController.class.getDeclaredField("videoPlayer");
        videoPlayer.setAccessible(true);
        VideoPlayerController controller = (VideoPlayerController) videoPlayer.get(player.get(activity));
        // The wait may end without the condition holding, so the assertion after it is what fails
        // the test.
        ScreenTexts.until(100, Duration.ZERO, () -> controller.isPlaying());
        assertTrue(controller.isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_page).getVisibility());
    }
}
