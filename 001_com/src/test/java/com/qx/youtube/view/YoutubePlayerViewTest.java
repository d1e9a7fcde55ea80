/*
 * Builds the player view under Robolectric and reads the HTML it loaded through the shadow
 * WebView, to confirm the video id and quality were written into the page. It then calls the
 * registered JavaScript interface directly to show that a state reaches the view.
 */
package com.qx.youtube.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.qx.youtube.bridge.JsBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class YoutubePlayerViewTest {

    @Test
    public void pageLoadsTheVideoAndReportsStateThroughTheBridge() {
        YoutubePlayerView view = new YoutubePlayerView(RuntimeEnvironment.getApplication());
        view.initialize("abc123", "medium", null);
        ShadowWebView shadow = shadowOf(view);
        String page = shadow.getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("videoId: 'abc123'"));
        assertTrue(page.contains("setPlaybackQuality('medium')"));

        // The interface is registered under the name bridge. Calling onStateChange on it here does
        // what the page's script would do.
        JsBridge bridge = (JsBridge) shadow.getJavascriptInterface("bridge");
        bridge.onStateChange("PLAYING");
        assertTrue(view.isPlaying());
    }
}
