package com.sysato.tv.player.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.bravovio.ClientInfo;
import com.bravovio.web.DnsCache;
import com.sysato.db.VideoDb.DownloadInfo;
import com.sysato.db.VideoDb.VideoDao;
import com.sysato.db.VideoDb.VideoRecordDb;
import com.sysato.download.task.DownloadManager;
import com.sysato.tv.ScreenTexts;
import com.sysato.tv.activity.base.PlayerBaseActivity;
import com.sysato.tv.player.qx.QxPlayerActivity;
import com.sysato.tv.util.ActionLauncher;
import com.sysato.tv.vip.purchaseservice.BuyTipsActivity;
import com.sysato.tvbox.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;

import standin.server.StandInServer;

/**
 * The main player: a catalogue video from the stand-in server plays on the system player; an unpaid
 * VIP movie opens the purchase screen; a finished download plays from its files; a remote command
 * pauses and resumes; with the network up, an episode plays past its watching ad
 * and goes on to the next episode at its end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class QxPlayerActivityTest {
    /** One server for the class: the player's video cache keeps the first server's media URLs. */
    private static StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Started lazily on the first test and kept for the rest of the class.
        if (server == null) {
            server = StandInServer.start(0);
        }
        DnsCache.setOverride(server.address());
        // Each test has its own database; the download list is read from it afresh.
        Field helper = VideoRecordDb.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        VideoRecordDb.init(RuntimeEnvironment.getApplication());
        DownloadManager.loadDownloads(RuntimeEnvironment.getApplication());
        // Starts each test with wifi off. The tests that need the network up switch it on
        // themselves.
        ClientInfo.wifiConnected = false;
        for (String part : new String[] {"101-1", "101-2", "106-1", "106-2", "107-1", "107-2"}) {
            // The URL must match the one the player builds exactly. ShadowMediaPlayer only
            // prepares data sources that have registered media info, here 60000 ms long with no
            // preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.parse("http://" + server.address() + "/media/" + part + ".mp4"),
                    new HashMap<String, String>()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    @AfterClass
    public static void tearDown() {
        server.stop();
        // Cleared so another test class run later starts a fresh server instead of using a stopped
        // one.
        server = null;
        DnsCache.setOverride(null);
    }

    private QxPlayerActivity activity;

    private PlaybackController<?> play(int videoId, int episodeId, int trialSeconds) throws Exception {
        Bundle pay = new Bundle();
        // The pay bundle marks the purchase as a VIP service, which the player passes on if it
        // asks the user to pay.
        pay.putString("service_type", "vip");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QxPlayerActivity.class)
                .putExtra("video_id", videoId).putExtra("episode_id", episodeId)
                .putExtra("extra_player_try_see_time", trialSeconds).putExtra("extra_player_pay", pay);
        activity = Robolectric.buildActivity(QxPlayerActivity.class, intent).setup().get();
        PlaybackController<?> controller = activity.playerController;
        // The surface callback is called directly so the player gets its holder and can begin.
        controller.mediaPlayer.surfaceCreated(controller.mediaPlayer.getHolder());
        // State 2 together with isPlaying() is what the tests treat as playing.
        ScreenTexts.until(10, Duration.ZERO, () -> controller.state2 == 2 && controller.videoPlayer.isPlaying());
        return controller;
    }

    @Test
    public void catalogueVideoPlaysOnSystemPlayer() throws Exception {
        PlaybackController<?> controller = play(101, 1011, 0);
        assertEquals(2, controller.state2);
        assertTrue(controller.videoPlayer.isPlaying());
    }

    @Test
    public void thePartTextStandsApartFromThePosition() throws Exception {
        play(101, 1011, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View section = activity.findViewById(R.id.section);
        assertEquals(View.VISIBLE, section.getVisibility());
        // The part text must end before the current time label begins, so the two do not overlap.
        assertTrue(section.getRight() < activity.findViewById(R.id.current_time).getLeft());
    }

    @Test
    public void episodePlaysWithTheNetworkUpPastItsWatchingAd() throws Exception {
        ClientInfo.wifiConnected = true;
        PlaybackController<?> controller = play(107, 1072, 0);
        // Waits for the position to pass 11000 ms, which playback only reaches after the watching
        // ad has been passed.
        ScreenTexts.until(100, Duration.ofSeconds(1), () -> controller.position > 11000);
        assertEquals(2, controller.state2);
        assertTrue(controller.position > 11000);
    }

    @Test
    public void theEndOfAnEpisodeGoesOnToTheNext() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        PlaybackController<?> controller = play(107, 1072, 0);
        // Each part lasts 60 seconds, so within the wait the player reaches the end of episode
        // 1072 and moves on to episode 1073.
        ScreenTexts.until(10, Duration.ofMillis(500), () -> controller.episodeIndex == 1073 && controller.state2 == 2);
        assertEquals(1073, controller.episodeIndex);
        assertTrue(controller.videoPlayer.isPlaying());
    }

    @Test
    public void aLockedVipMovieOffersToPayInsteadOfPlaying() throws Exception {
        // The catalogue's VIP movie is never paid: the player asks to pay before it plays, trial time or not.
        PlaybackController<?> controller = play(106, 1061, 5);
        // peek keeps the intent in the queue for the next line to read.
        ScreenTexts.until(10, Duration.ZERO, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent buy = shadowOf(activity).peekNextStartedActivity();
        assertEquals(BuyTipsActivity.class.getName(), buy.getComponent().getClassName());
        // The purchase screen is told it was opened from trial play.
        assertEquals("play-trial", buy.getStringExtra("extra_tv_pay_from"));
        assertFalse(controller.videoPlayer.isPlaying());
    }

    @Test
    public void aVideoWithNoSitesEndsInTheErrorDialog() throws Exception {
        // Clears any listener left by an earlier test, so the link starts a new player.
        PlayerBaseActivity.setPlayerListener(null); // no other test's player takes the link
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActionLauncher.handleUri(from, "kankantv://play/190?episode=1901", null);
        activity = Robolectric.buildActivity(QxPlayerActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        ScreenTexts.until(10, Duration.ZERO, () -> shadowOf(activity).getLastShownDialogId() != null);
        // Robolectric's showDialog builds only through onCreateDialog(int), so the id is what it keeps of dialog 114.
        assertEquals(Integer.valueOf(114), shadowOf(activity).getLastShownDialogId());
    }

    @Test
    public void localDownloadPlaysFromItsFiles() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "101-1011");
        dir.mkdirs();
        DownloadInfo info = new DownloadInfo();
        info.videoId = 101;
        info.episode = 1011;
        info.siteType = "mp4";
        info.savePath = dir.getPath() + "/";
        info.status = 2;
        // The status and segment count describe a finished download of two parts, matching the two
        // files made below.
        info.segmentCount = 2;
        for (int i = 0; i < 2; i++) {
            File part = new File(dir, i + ".mp4");
            // The parts are empty files. Their media info is registered by path, so the shadow
            // player can still prepare them.
            new FileOutputStream(part).close();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.parse(part.getPath()), new HashMap<String, String>()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        VideoDao.saveDownload(info);
        DownloadManager.loadDownloads(RuntimeEnvironment.getApplication());

        PlaybackController<?> controller = play(101, 1011, 0);
        assertTrue(controller.localPlayback);
        // Local playback uses the files under savePath, starting with segment 0.
        assertEquals(info.savePath + "0.mp4", controller.playUrls[0]);
        assertTrue(controller.videoPlayer.isPlaying());
    }

    @Test
    public void remoteCommandPausesAndResumes() throws Exception {
        PlaybackController<?> controller = play(101, 1011, 0);
        // Only the last argument changes between the two calls. With 1 the player pauses; with 0
        // it resumes.
        PlayerBaseActivity.applyPlayerSettings(-1, 0, -1, -1, -1f, 1);
        ScreenTexts.until(10, Duration.ZERO, () -> controller.state2 == 3);
        assertFalse(controller.videoPlayer.isPlaying());
        assertEquals(R.drawable.play_btn, playButtonImage());
        PlayerBaseActivity.applyPlayerSettings(-1, 0, -1, -1, -1f, 0);
        ScreenTexts.until(10, Duration.ZERO, () -> controller.state2 == 2);
        assertTrue(controller.videoPlayer.isPlaying());
        assertEquals(R.drawable.pause_btn, playButtonImage());
    }

    /** The image the play button shows: pause while playing, play while paused. */
    private int playButtonImage() {
        // Runs pending main-thread work so the button has updated its image before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(((ImageView) activity.findViewById(R.id.play_btn)).getDrawable()).getCreatedFromResId();
    }
}
