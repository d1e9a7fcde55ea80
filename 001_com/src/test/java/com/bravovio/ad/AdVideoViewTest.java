/*
 * Checks that an AdVideoView for video 7, episode 1, gets its watching-ad list from the local
 * StandInServer, which DnsCache is pointed at. Playback positions are fed in by hand: crossing the
 * ad's show time brings up its card, and Enter hides the card and reports a click and a message.
 * The DnsCache override is set before any ad request. Teardown clears it and stops the server so
 * later tests resolve hosts normally.
 */
package com.bravovio.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.bravovio.util.PrefsUtil;
import com.bravovio.web.DnsCache;
import com.sysato.tv.ScreenTexts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdVideoViewTest {
    private StandInServer server;

    @After
    public void stopServer() {
        // Cleared before the server is stopped, so the override is gone even if stop throws.
        DnsCache.setOverride(null);
        server.stop();
    }

    /**
     * The watching-ad list of the video comes from the ad server; its card shows when playback
     * reaches the ad's show time, and Enter opens the ad's link.
     */
    @Test
    public void watchingAdShowsAtItsTimeAndEnterOpensItsLink() throws Exception {
        server = StandInServer.start(0);
        DnsCache.setOverride(server.address());
        PrefsUtil.init(RuntimeEnvironment.getApplication());
        final List<String> events = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdVideoView view = new AdVideoView(activity);
        view.setVideoId(7);
        view.setEpisodeId(1);
        view.setDetailEnable(true);
        view.setListener(new AdListener2() {
            public void onReceiveAd(int vendor) { events.add("receive " + vendor); }
            public void onReceiveAdFailed(int vendor, int error) { events.add("failed " + vendor); }
            public void onAdShow(int id) { events.add("show " + id); }
            public void onAdClicked(int id) { events.add("click " + id); }
            public void onAdClosed(int id) { events.add("closed " + id); }
            public void onAdMessage(String uri) { events.add("message " + uri); }
        });
        activity.setContentView(view);

        // the show time is 00:00:10: passing it from 9 s shows the card once the list is in
        ScreenTexts.until(25, Duration.ZERO, () -> {
            view.updatePosition(9000);
            view.updatePosition(10500);
            return view.isAdShowing();
        });
        assertTrue(view.isAdShowing());
        view.updatePosition(12000);

        // The exact list below also proves that Enter reports no receive or closed event. The id
        // 107 comes from the ad list, and the detail message carries the video id 7 set above.
        view.handleEnter();
        assertFalse(view.isAdShowing());
        assertEquals(Arrays.asList("show 107", "click 107", "message qianxun://video/detail?id=7"),
                events);
    }
}
