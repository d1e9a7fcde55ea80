/*
 * Drives VAST ad playback in AdSplashView and AdPreCinemaView against the StandIn rule's server,
 * whose AdsHandler records every tracking-pixel request. Each test first calls startWithAdConfig:
 * it initialises prefs and AdManager, waits until AdRegistry holds a config, and registers a 4000
 * ms ad video with ShadowMediaPlayer. Then startPlaying waits for the receive event, creates the
 * ad's surface by hand and waits for the show event. The shared recorder logs events in arrival
 * order, and the tests compare them exactly.
 */
package com.bravovio.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.bravovio.util.PrefsUtil;
import com.sysato.tv.ScreenTexts;
import com.sysato.tv.StandIn;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.server.AdsHandler;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VastAdViewsTest {
    @Rule
    public final StandIn server = new StandIn();
    /**
     * JUnit builds a new test instance per test, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * One listener serves both views; the int it receives is the vendor number, 31 for the splash
     * and 10 for the pre-roll.
     */
    private final AdListener2 recorder = new AdListener2() {
        public void onReceiveAd(int vendor) { events.add("receive " + vendor); }
        public void onReceiveAdFailed(int vendor, int error) { events.add("failed " + vendor); }
        public void onAdShow(int vendor) { events.add("show " + vendor); }
        public void onAdClicked(int vendor) { events.add("click " + vendor); }
        public void onAdClosed(int vendor) { events.add("closed " + vendor); }
        public void onAdMessage(String uri) { events.add("message " + uri); }
    };

    @Before
    public void clearAdHits() throws Exception {
        // The hit log is static, so without this a pixel hit in an earlier test would satisfy a
        // later test's wait.
        AdsHandler.clearHits();
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The until result is asserted here, so a timeout fails with the waited-for name instead
        // of letting the test carry on.
        assertTrue("timed out waiting for " + what, ScreenTexts.until(25, Duration.ZERO, condition));
    }

    private Activity startWithAdConfig() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrefsUtil.init(app);
        AdManager.init(app);
        // Polled because the config is not yet in place right after init; views built before it
        // arrives would have no ad to request.
        waitFor("ad config", () -> AdRegistry.getConfig(null) != null);
        // Tells the shadow player that the ad video lasts 4000 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "/media/ad-600.mp4"),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    // The VAST ad of the vendor arrives; its surface is created and the video starts.
    private void startPlaying(ViewGroup view, int vendor) throws Exception {
        waitFor("the VAST ad", () -> events.contains("receive " + vendor));
        // The ad view's first SurfaceView is the one its video renders into.
        SurfaceView surface = ScreenTexts.first(view, SurfaceView.class);
        ShadowSurfaceView.FakeSurfaceHolder holder =
                ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        // Robolectric's fake holder never fires its callbacks itself, so surfaceCreated is called
        // on each one. The ad starts only after this, which is why the show event is awaited next.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        waitFor("the ad's start", () -> events.contains("show " + vendor));
    }

    /**
     * The VAST splash is shown, and skipped once its skip offset has passed.
     */
    @Test
    public void splashVastAdShownThenSkipped() throws Exception {
        Activity activity = startWithAdConfig();
        AdSplashView view = new AdSplashView(activity);
        view.setListener(recorder);
        activity.setContentView(view);
        startPlaying(view, 31);

        // This skip comes before the skip offset has passed, so the assert that follows shows it
        // closed nothing.
        view.skip();
        assertEquals(Arrays.asList("receive 31", "show 31"), events);
        // The skip countdown runs on the wall clock, while the 4 s video runs on the looper's.
        ScreenTexts.until(100, Duration.ofMillis(50), () -> {
            view.skip();
            return events.contains("closed 31");
        });
        assertEquals(Arrays.asList("receive 31", "show 31", "closed 31"), events);
        // The skip pixel is requested after the close, so it is polled for rather than checked at
        // once.
        waitFor("the skip pixel", () -> AdsHandler.hits().contains("/vast/track/skip"));
    }

    /**
     * The IMA pre-roll (its stand-in SDK never loads an ad) fails over to the VAST pre-roll, whose
     * wrapper leads to the inline ad, played to its end with the pixels of both documents hit.
     */
    @Test
    public void imaFailsOverToVastWrapperPlayedToItsEnd() throws Exception {
        Activity activity = startWithAdConfig();
        AdPreCinemaView view = new AdPreCinemaView(activity);
        view.setListener(recorder);
        // The config key selects the IMA pre-roll entry, whose failure leads on to the VAST vendor
        // 10.
        view.setConfigKey("ima-pre");
        view.requestAd(true);
        activity.setContentView(view);

        startPlaying(view, 10);
        // Up to 50 tries, 1 s apart, for the 4 s video to end. The result is not asserted here;
        // the exact event list below catches a timeout.
        ScreenTexts.until(50, Duration.ofSeconds(1), () -> events.contains("closed 10"));
        assertEquals(Arrays.asList("receive 10", "show 10", "closed 10"), events);

        // These are the impression, start and complete pixels of both the wrapper and the inline
        // document, plus the inline quartiles.
        List<String> pixels = Arrays.asList("wrapper-impression", "impression", "wrapper-start",
                "start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "wrapper-complete");
        waitFor("the tracking pixels", () -> {
            for (String pixel : pixels) {
                if (!AdsHandler.hits().contains("/vast/track/" + pixel)) {
                    return false;
                }
            }
            return true;
        });
        // The failure message is the full hit list, so an error pixel shows what else was hit.
        assertTrue(AdsHandler.hits().toString(), !AdsHandler.hits().contains("/vast/track/error"));
    }
}
