/*
 * Checks that VideoAdActivity plays a video ad to its end, then finishes, and that the completion
 * tracking request reaches the local server. AdManager loads the config first, the ad URL is
 * registered as 4 s media, and the surface callbacks are fired by hand once the ad view holds a
 * SurfaceView.
 */
package com.sysato.tv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bravovio.ad.AdManager;
import com.bravovio.ad.AdRegistry;
import com.bravovio.util.PrefsUtil;

import java.time.Duration;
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

import standin.server.AdsHandler;

/** The video ad screen, opened by its intent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class VideoAdActivityTest {
    @Rule
    public final StandIn server = new StandIn();

    @Before
    public void setUp() throws Exception {
        // The handler's hits are kept statically across tests, so they are cleared to keep earlier
        // requests out of the final assertion.
        AdsHandler.clearHits();
    }

    /** Once the ad config is in, the screen plays a video ad to its end and then closes itself. */
    @Test
    public void theVideoAdPlaysToItsEndAndTheScreenCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrefsUtil.init(app);
        AdManager.init(app);
        // Waits up to PATIENCE, in 25 ms rounds, for a config; the result is not asserted, so a
        // missing config shows up only in later steps.
        ScreenTexts.until(25, Duration.ZERO, () -> AdRegistry.getConfig(null) != null);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "/media/ad-600.mp4"),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        VideoAdActivity ad = Robolectric.buildActivity(VideoAdActivity.class).setup().get();
        ScreenTexts.until(25, Duration.ZERO, () -> ScreenTexts.first(ad.adContainer.adView, SurfaceView.class) != null);
        SurfaceView video = ScreenTexts.first(ad.adContainer.adView, SurfaceView.class);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(video)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertFalse(ad.isFinishing());
        // Each round sleeps 50 ms and runs one second of main-looper time, so the 4000 ms ad can
        // reach its end within about four rounds, after which the activity is expected to finish.
        ScreenTexts.until(50, Duration.ofSeconds(1), () -> ad.isFinishing());
        assertTrue(ad.isFinishing());
        // The pixels are sent in the background: the last may reach the server after the screen closes.
        assertTrue(AdsHandler.hits().toString(), ScreenTexts.until(20, Duration.ZERO, () -> AdsHandler.hits().contains("/vast/track/complete")));
    }
}
