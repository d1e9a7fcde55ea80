/*
 * Opens the video detail screen, mostly through its deep link, against a StandInServer started for
 * each test. It checks the text shown, the button layout, the favourite toggle, the error and
 * loading states, what Play starts and how the related row reacts. The server is started and
 * stopped here rather than by a rule, because one test stops it and starts a new one midway, then
 * points DnsCache at the new address. The last test also registers this object on a private
 * EventBus, so a VideoInfo fetched through CacheTasks lands in the infos queue, where it is edited
 * and put back in the cache.
 */
package com.sysato.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bravovio.web.DnsCache;
import com.sysato.db.VideoDb.VideoDao;
import com.sysato.tv.EpisodeListView;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.models.api.video.VideoRelated;
import com.sysato.tv.player.qx.QxPlayerActivity;
import com.sysato.tv.util.ActionLauncher;
import com.sysato.tv.util.CacheTasks;
import com.sysato.tv.util.VideoInfoCache;
import com.sysato.tv.view.StateLoadingView;
import com.sysato.tv.view.item.RelatedVideoItemView;
import com.sysato.tv.view.layout.DetailLayout;
import com.sysato.tvbox.R;
import com.sysato.tv.vip.purchaseservice.BuyTipsActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.sysato.tv.ScreenTexts;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.server.StandInServer;

/** The detail screen from its router action, filled from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class VideoDetailActivityTest {
    private StandInServer server;
    private Application app;
    /**
     * Filled only by onVideoInfo, which runs for a bus this object is registered on; only the last
     * test registers it.
     */
    private final BlockingQueue<VideoInfo> infos = new LinkedBlockingQueue<>();

    @Subscribe
    public void onVideoInfo(VideoInfo info) {
        infos.add(info);
    }

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        // Set in every test and cleared in tearDown, so a later test never keeps an address from
        // an earlier one.
        DnsCache.setOverride(server.address());
        app = RuntimeEnvironment.getApplication();
        // Grants every permission the app's manifest requests, so permission checks in the screens
        // pass.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    @After
    public void tearDown() {
        // In the second test this stops the server started midway, because the field was
        // reassigned.
        server.stop();
        DnsCache.setOverride(null);
    }

    /** Runs the main looper while background requests answer, until the screen shows all the texts. */
    private static List<String> shown(Activity activity, String... wanted) throws Exception {
        List<String> texts = ScreenTexts.shown(activity, wanted);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(wanted)));
        return texts;
    }

    @Test
    public void theDetailActionShowsTheVideoItsEpisodesAndKeepsTheFavourite() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActionLauncher.handleUri(from, "kankantv://detail/101", null);
        Intent intent = shadowOf(from).getNextStartedActivity();

        VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        // The related row comes from the server's other movies.
        shown(detail, "Harbour Lights", "Harbour Lights, a movie from Asia (2021).", "Favorite", "Night Train");
        DetailLayout layout = ScreenTexts.first(detail.getWindow().getDecorView(), DetailLayout.class);
        // Each button shows its label beside its icon, not under it.
        for (View button : new View[] { layout.playButton, layout.favoriteButton, layout.vipButton }) {
            // Both rects are in window coordinates; the label must be visible and must share no
            // area with the icon.
            Rect icon = new Rect(), label = new Rect();
            button.findViewById(R.id.detail_btn_icon).getGlobalVisibleRect(icon);
            assertTrue(button.findViewById(R.id.detail_btn_describe).getGlobalVisibleRect(label));
            assertFalse(icon + " over " + label, Rect.intersects(icon, label));
        }

        // The source panel lists the one episode (the title again) and the server's site.
        layout.vipButton.performClick();
        List<String> panel = shown(detail, "Stand-in");
        // Harbour Lights appears twice in the panel's texts: once as the title and once as the
        // movie's single episode.
        assertEquals(panel.toString(), 2, Collections.frequency(panel, "Harbour Lights"));

        layout.favoriteButton.performClick();
        assertTrue(VideoDao.isFavorite(101));
        shown(detail, "Favorited");
        // A new activity from the same intent must show Favorited, so the state comes back from
        // VideoDao and not from the first screen.
        VideoDetailActivity again = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        shown(again, "Harbour Lights", "Favorited");

        // Removed, then added back: the removed record is restored.
        DetailLayout againLayout = ScreenTexts.first(again.getWindow().getDecorView(), DetailLayout.class);
        againLayout.favoriteButton.performClick();
        assertFalse(VideoDao.isFavorite(101));
        againLayout.favoriteButton.performClick();
        assertTrue(VideoDao.isFavorite(101));
        // After removing and adding again, exactly one favourite exists, so adding again does not
        // create a second record.
        assertEquals(1, VideoDao.getFavoriteVideos(10).size());
    }

    @Test
    public void aFailedLoadShowsTheErrorAndItsClickLoadsTheSeriesAgain() throws Exception {
        // Another video than the first test's: the info cache outlives a test.
        server.stop();
        // The server is already stopped, so this first load fails; the intent carries the video_id
        // extra directly.
        Intent intent = new Intent(app, VideoDetailActivity.class).putExtra("video_id", 109);
        VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        DetailLayout layout = ScreenTexts.first(detail.getWindow().getDecorView(), DetailLayout.class);
        ScreenTexts.until(100, Duration.ofMillis(250), () -> layout.errorView.isShown());
        assertTrue(layout.errorView.isShown());

        // A new server may listen on another address, so DnsCache is pointed at it again before
        // the error view's click retries.
        server = StandInServer.start(0);
        DnsCache.setOverride(server.address());
        layout.errorView.performClick();
        shown(detail, "Harbour Police");
        // A series' panel lists each of its episodes.
        layout.vipButton.performClick();
        // After the retry the panel lists the series' three episodes together with the server's
        // site.
        shown(detail, "Harbour Police 1", "Harbour Police 2", "Harbour Police 3", "Stand-in");
    }

    @Test
    public void anUnknownVideoShowsAReadableErrorThatOkRetries() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActionLauncher.handleUri(from, "kankantv://detail/9999", null);
        VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        shown(detail, "Loading failed", "Press OK", "to retry");
        DetailLayout layout = ScreenTexts.first(detail.getWindow().getDecorView(), DetailLayout.class);
        // The pink background is behind the message and its row, not over the whole screen.
        assertTrue(layout.errorView.backgroundView.getWidth() < layout.errorView.getWidth() / 2);
        // DPAD_CENTER retries, and the error view is hidden before the looper runs.
        detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertFalse(layout.errorView.isShown());

        // While it loads again: a whole spinner over "Loading…", inside the screen.
        StateLoadingView loading = (StateLoadingView) layout.getChildAt(layout.getChildCount() - 1);
        View decor = detail.getWindow().getDecorView();
        // Measures and lays out the decor at 960x540 by hand, so the loading view has real sizes
        // to check before any looper run.
        decor.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 960, 540);
        assertTrue(loading.isShown());
        // The spinner must sit below the view's top edge and take under half its height, and the
        // text must start at or below the spinner's bottom with a nonzero height.
        assertTrue(loading.progressBar.getTop() > 0 && loading.progressBar.getHeight() < loading.getHeight() / 2);
        assertEquals("Loading…", loading.infoText.getText().toString());
        assertTrue(loading.infoText.getTop() >= loading.progressBar.getBottom() && loading.infoText.getHeight() > 0);
    }

    /** Clicks Play (a movie first lists its one episode, which Enter picks); returns the screen it starts. */
    private static Intent play(int videoId) throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActionLauncher.handleUri(from, "kankantv://detail/" + videoId, null);
        VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        shown(detail, "Play");
        ScreenTexts.first(detail.getWindow().getDecorView(), DetailLayout.class).playButton.performClick();
        Intent[] next = new Intent[1];
        // Each poll first takes any started activity. If there is none yet, DPAD_CENTER goes to
        // the focused view, which for a movie picks its one listed episode. The array carries the
        // intent out of the lambda.
        ScreenTexts.until(100, Duration.ofMillis(250), () -> {
            if ((next[0] = shadowOf(detail).getNextStartedActivity()) == null) {
                detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            }
            return next[0] != null;
        });
        return next[0];
    }

    @Test
    public void playStartsAFreeMovieAndAFreeSeriesAndSendsAVipMovieToPay() throws Exception {
        Intent movie = play(101);
        assertEquals(QxPlayerActivity.class.getName(), movie.getComponent().getClassName());
        assertEquals(0, movie.getIntExtra("extra_player_try_see_time", 0));
        assertEquals(QxPlayerActivity.class.getName(), play(107).getComponent().getClassName());
        // A VIP movie is locked: it goes to the pay screen, logged out too.
        assertEquals(BuyTipsActivity.class.getName(), play(106).getComponent().getClassName());
    }

    private static VideoDetailActivity harbourLightsWithItsRelatedRow() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActionLauncher.handleUri(from, "kankantv://detail/101", null);
        VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        shown(detail, "Harbour Lights", "Night Train");
        return detail;
    }

    @Test
    public void playPauseOnARelatedVideoListsThatVideosEpisodes() throws Exception {
        VideoDetailActivity detail = harbourLightsWithItsRelatedRow();
        DetailLayout layout = ScreenTexts.first(detail.getWindow().getDecorView(), DetailLayout.class);
        detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        // The cast needs focus to have landed on a RelatedVideoItemView; if focus is anywhere
        // else, the test fails here.
        RelatedVideoItemView item = (RelatedVideoItemView) layout.getCurrentFocusView();
        String title = ((VideoRelated.VideoRelatedItem) item.getTag()).title;
        detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // The episode list opens on the related video's one episode (its title).
        EpisodeListView[] list = new EpisodeListView[1];
        // The list is looked up again on each poll because it may be added after the key. The
        // assert repeats the condition because the wait's result is not checked.
        ScreenTexts.until(100, Duration.ofMillis(250), () ->
                (list[0] = ScreenTexts.first(detail.getWindow().getDecorView(), EpisodeListView.class)) != null
                        && ScreenTexts.withText(list[0], title) != null);
        assertTrue(String.valueOf(list[0]), list[0] != null && ScreenTexts.withText(list[0], title) != null);
    }

    @Test
    public void aRelatedVideoWhoseInfoHasRelatedItemsShowsThoseNotThePreviousVideos() throws Exception {
        VideoDetailActivity detail = harbourLightsWithItsRelatedRow();
        DetailLayout layout = ScreenTexts.first(detail.getWindow().getDecorView(), DetailLayout.class);
        RelatedVideoItemView night = null;
        for (RelatedVideoItemView item : ScreenTexts.all(layout, RelatedVideoItemView.class)) {
            // If more than one item is titled Night Train, the last one is kept.
            if (item.titleView.getText().toString().equals("Night Train")) {
                night = item;
            }
        }
        // The related video's info, cached with related items of its own.
        EventBus bus = new EventBus();
        bus.register(this);
        // Fetches Night Train's info; the task posts the VideoInfo to this private bus, where
        // onVideoInfo queues it.
        CacheTasks.videoInfoTask(bus, ((VideoRelated.VideoRelatedItem) night.getTag()).id);
        VideoInfo info = ScreenTexts.next(infos, Duration.ZERO);
        VideoRelated.VideoRelatedItem own = new VideoRelated.VideoRelatedItem();
        own.id = 101;
        own.title = "Its Own Pick";
        // The fetched info is given one related item of its own, id 101 titled Its Own Pick, and
        // is put back in VideoInfoCache, so the click below finds it there.
        info.relatedItems = new VideoRelated.VideoRelatedItem[] { own };
        VideoInfoCache.putVideo(info);

        night.coverView.performClick();
        List<String> texts = shown(detail, "Its Own Pick");
        // Exactly one related item must show, the cached info's own, with nothing left from
        // Harbour Lights' row.
        assertEquals(texts.toString(), 1, ScreenTexts.all(layout, RelatedVideoItemView.class).size());
    }
}
