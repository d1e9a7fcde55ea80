/*
 * Drives PlayerActivity with a children's video's extras in three cases: an episode streamed from
 * the local server, an episode played from a download already saved as finished, and an unknown
 * video. The two playing cases give the shadow player 60 s media, fire the surface callback by
 * hand and wait for the private playState field to hold 2. The first case also receives the remote
 * SDK's play-info broadcast and, after pausing, reads the newest watch history entry. The last
 * case waits for the error dialog instead.
 */
package com.sysato.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravovio.player.view.VideoSurfaceView;
import com.sysato.db.VideoDb.DownloadInfo;
import com.sysato.db.VideoDb.VideoDao;
import com.sysato.db.VideoDb.VideoRecordDb;
import com.sysato.db.VideoDb.WatchHistory;
import com.sysato.download.task.DownloadManager;
import com.sysato.remote.sdk.help.PlayInfo;
import com.sysato.remote.sdk.help.PlayState;
import com.sysato.remote.sdk.reveivers.QXunPlayInfoReceiver;
import com.sysato.tvbox.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The older player: a children's video, opened with the extras the children's history sends, plays, reports its state to the remote SDK and is kept in the history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class PlayerActivityTest {
    @Rule
    public final StandIn server = new StandIn();

    @Before
    public void setUp() throws Exception {
        VideoRecordDb.init(RuntimeEnvironment.getApplication());
        // Registers 111-1.mp4 and 111-2.mp4 under the server's /media path, each 60 s long, so the
        // shadow player can prepare either when the app requests it.
        for (String part : new String[] {"111-1", "111-2"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.parse("http://" + server.address() + "/media/" + part + ".mp4"),
                    new HashMap<String, String>()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    @Test
    public void aChildrensVideoPlaysAndIsKeptInTheHistory() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("video_id", 111).putExtra("episode_id", 1112).putExtra("site_type", "mp4")
                .putExtra("cur_position", 0).putExtra("is_children_video", true);
        // A one-element array lets the lambda store the report, since a captured local must be
        // effectively final.
        final PlayInfo[] reported = new PlayInfo[1];
        RuntimeEnvironment.getApplication().registerReceiver(new QXunPlayInfoReceiver(info -> reported[0] = info),
                new IntentFilter("com.sysato.remote.sdk.intent.action.1KXUN_PLAY_INFO"));
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity activity = controller.get();
        ViewGroup surfaces = activity.findViewById(R.id.surface_container);
        VideoSurfaceView surface = (VideoSurfaceView) surfaces.getChildAt(0);
        surface.surfaceCreated(surface.getHolder());
        Field state = PlayerActivity.class.getDeclaredField("playState");
        state.setAccessible(true);
        // Each round sleeps 10 ms and runs only the due looper tasks, then reads the private field
        // by reflection, for up to PATIENCE.
        ScreenTexts.until(10, Duration.ZERO, () -> state.getInt(activity) == 2);
        assertEquals(2, state.getInt(activity));
        assertEquals("Little Robot Little Robot 2", ((TextView) activity.findViewById(R.id.video_name)).getText().toString());
        // One second of main-looper time runs before reported[0] is read, so the play-info
        // broadcast has been delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(PlayState.PLAYING, reported[0].status);
        assertEquals(1112, reported[0].episodeId);
        assertEquals("Little Robot Little Robot 2", reported[0].videoTitle);

        // The history is read only after onPause has run; the entry must carry video 111,
        // episodeIndex 1112 from the episode_id extra, and "Little Robot" as showTitle.
        controller.pause();
        WatchHistory kept = VideoDao.getRecentHistory(-1).get(0);
        assertEquals(111, kept.videoId);
        assertEquals(1112, kept.episodeIndex);
        assertEquals("Little Robot", kept.showTitle);
    }

    @Test
    public void aChildrensVideoPlaysFromItsFinishedDownload() throws Exception {
        // An empty 0.mp4 in a folder named 111-1111 under the files dir, registered with the
        // shadow player under its plain path string.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "111-1111");
        dir.mkdirs();
        new FileOutputStream(new File(dir, "0.mp4")).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir.getPath() + "/0.mp4"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // savePath keeps its trailing slash, so savePath plus "0.mp4" equals the registered path.
        // The record has status 2, one segment and finishedIndex 0.
        DownloadInfo info = new DownloadInfo();
        info.videoId = 111;
        info.episode = 1111;
        info.siteType = "mp4";
        info.savePath = dir.getPath() + "/";
        info.status = 2;
        info.segmentCount = 1;
        info.finishedIndex = 0;
        VideoDao.saveDownload(info);
        // The manager loads downloads only after the record is already in the database.
        DownloadManager.loadDownloads(RuntimeEnvironment.getApplication());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("video_id", 111).putExtra("episode_id", 1111).putExtra("is_children_video", true);
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        VideoSurfaceView surface = (VideoSurfaceView) ((ViewGroup) activity.findViewById(R.id.surface_container)).getChildAt(0);
        surface.surfaceCreated(surface.getHolder());
        Field state = PlayerActivity.class.getDeclaredField("playState");
        state.setAccessible(true);
        // Here the result of until is itself asserted, so a timeout fails on this line.
        assertTrue(ScreenTexts.until(10, Duration.ZERO, () -> state.getInt(activity) == 2));
    }

    @Test
    public void anUnknownVideoEndsInTheErrorDialog() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("video_id", 999).putExtra("episode_id", 9991).putExtra("is_children_video", true);
        Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        // Waits until Robolectric has a latest dialog, then collects every visible text in its
        // window.
        ScreenTexts.until(10, Duration.ZERO, () -> ShadowDialog.getLatestDialog() != null);
        List<String> texts = new ArrayList<String>();
        ScreenTexts.collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("The video address could not be loaded."));
    }
}
