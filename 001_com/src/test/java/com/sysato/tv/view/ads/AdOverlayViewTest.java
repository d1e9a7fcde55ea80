/*
 * Checks AdOverlayView's timing on the main looper: Back closes it only once its no-cancel time
 * has passed, time spent paused does not count toward its display time, and the listener gets its
 * events in order. The listener adds the view to the activity when shown and records every
 * callback into events, which the test compares at the end.
 */
package com.sysato.tv.view.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdOverlayViewTest {
    private final List<String> events = new ArrayList<>();

    private AdOverlayView show(final Activity activity, int displaySeconds, int noCancelSeconds) {
        final AdOverlayView view = new AdOverlayView(activity, activity.getWindow().getDecorView());
        view.setListener(new AdOverlayView.AdOverlayListener() {
            public void onShown() {
                // as the player does: the shown ad joins the screen
                activity.addContentView(view, new FrameLayout.LayoutParams(-1, -1));
                events.add("shown");
            }
            public void onClosed() { events.add("closed"); }
            public void onHidden() { events.add("hidden"); }
            public void onClick() { events.add("click"); }
        });
        // Display time and no-cancel time, both in seconds.
        view.setTimes(displaySeconds, noCancelSeconds);
        view.show();
        return view;
    }

    @Test
    public void backClosesOnlyAfterTheNoCancelTimeAndTheAdHidesAtItsEnd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdOverlayView view = show(activity, 10, 3);
        // At 0 s of a 3 s no-cancel time, Back is ignored.
        view.handleBack();
        assertTrue(view.isShowing());
        // 4 s passes the 3 s limit, so the next Back closes the ad and reports closed.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        view.handleBack();
        assertFalse(view.isShowing());

        AdOverlayView second = show(activity, 5, 5);
        // paused time does not count
        second.pause();
        // 10 s paused is twice the 5 s display time, yet the ad still takes Enter after resume, so
        // this time was not counted.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        second.resume();
        second.handleEnter();
        // 6 s after resume passes the 5 s display time, so the ad hides on its own and reports
        // hidden.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertFalse(second.isShowing());
        // Enter reports click without closing, and the timed end reports hidden rather than
        // closed.
        assertEquals(Arrays.asList("shown", "closed", "shown", "click", "hidden"), events);
    }
}
