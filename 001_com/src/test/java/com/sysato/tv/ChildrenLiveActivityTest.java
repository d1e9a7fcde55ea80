package com.sysato.tv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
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

import java.util.HashMap;

/** The children's live screen plays the server's loop list: its first video plays and goes into the history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class ChildrenLiveActivityTest {
    @Rule
    public final StandIn server = new StandIn();

    @Before
    public void setUp() throws Exception {
        VideoRecordDb.init(RuntimeEnvironment.getApplication());
        for (int video = 111; video <= 113; video++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.parse("http://" + server.address() + "/media/" + video + "-1.mp4"), new HashMap<String, String>()),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    @Test
    public void theFirstLoopVideoPlays() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChildrenLiveActivity.class);
        ChildrenLiveActivity activity = Robolectric.buildActivity(ChildrenLiveActivity.class, intent).setup().get();
        ViewGroup surfaces = activity.findViewById(R.id.surface_container);
        VideoSurfaceView surface = (VideoSurfaceView) surfaces.getChildAt(0);
        surface.surfaceCreated(surface.getHolder());
        View loading = activity.findViewById(R.id.loading_page);
        for (int i = 0; i < 500 && loading.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(1, VideoDao.getRecentHistory(10).size());
    }
}
