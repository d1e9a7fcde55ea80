/*
 * Checks that JsBridge passes each state string from the page to its PlayerListener unchanged and
 * in order, and that isPlaying tracks only the PLAYING state.
 */
package com.qx.youtube.bridge;

import static org.junit.Assert.assertEquals;

import com.qx.youtube.listener.PlayerListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JsBridgeTest {

    @Test
    public void pageStatesReachListenerUnchanged() {
        final List<String> states = new ArrayList<>();
        JsBridge bridge = new JsBridge();
        // Only onStateChange records anything. The other callbacks are left empty because the test
        // sends nothing but states.
        bridge.setListener(new PlayerListener() {
            public void onTimeUpdate(double seconds) { }
            public void onStateChange(String state) { states.add(state); }
            public void onQualityChange(String quality) { }
            public void onRateChange(String rate) { }
            public void onPlayerError(String error) { }
            public void onPlayerRestart() { }
            public void onApiChange(String apiChange) { }
            public void onReady(String data) { }
            public void onLog(String data) { }
        });
        List<String> sent = Arrays.asList("UNSTARTED", "BUFFERING", "PLAYING", "PAUSED", "ENDED", "CUED");
        // isPlaying is checked right after each state. It must become true on PLAYING and false
        // again on the next state, PAUSED.
        for (String state : sent) {
            bridge.onStateChange(state);
            assertEquals("PLAYING".equals(state), bridge.isPlaying());
        }
        assertEquals(sent, states);
    }
}
