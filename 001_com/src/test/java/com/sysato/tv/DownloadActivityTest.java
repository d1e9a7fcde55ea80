/*
 * Starts DownloadActivity with TYPE 2, waits for the recommended list, then D-pad Right and ENTER
 * capture an ApkDetailActivity intent for apk_id 1, and BACK finishes the screen. The detail is
 * then built from that captured intent; once its mode icons appear, it is laid out at 960 by 540
 * and the icon strip must end level with the cover.
 */
package com.sysato.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sysato.tv.activity.ApkDetailActivity;
import com.sysato.tvbox.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

/** The download screen opens on the list its TYPE extra names, a recommended app opens its detail; Back closes it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class DownloadActivityTest {
    @Rule
    public final StandIn server = new StandIn();

    @Test
    public void theTypeExtraPicksTheRecommendedListWhoseAppsOpenTheirDetail() throws Exception {
        // TYPE 2 is the value the test expects to open the recommended apps list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class).putExtra("TYPE", 2);
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        List<String> shown = ScreenTexts.shown(activity, "Recommended apps", "Notes", "Weather");
        assertTrue(shown.toString(), shown.contains("Notes") && shown.contains("Weather"));
        // Right enters the list; OK on its first app opens that app's detail.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Only the start request is recorded here; the detail activity is built later from this
        // same intent.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ApkDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The default -1 makes a missing apk_id fail the check instead of passing as 0.
        assertEquals(1, detail.getIntExtra("apk_id", -1));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The main looper is idled so the work posted by BACK runs before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // The detail shows the app's play mode as an icon on the strip along the cover.
        ApkDetailActivity apk = Robolectric.buildActivity(ApkDetailActivity.class, detail).setup().get();
        // The returned texts are not used; the call only waits until the app's description is on
        // screen.
        ScreenTexts.shown(apk, "Take notes.");
        ViewGroup modes = apk.findViewById(R.id.mode_bg);
        // The mode icons are added to mode_bg after loading, so the test waits for its first
        // child.
        ScreenTexts.until(10, Duration.ofMillis(250), () -> modes.getChildCount() > 0);
        // The decor view is measured and laid out by hand at the configured 960 by 540 size so the
        // sizes and positions read next come from a full layout pass.
        apk.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        apk.getWindow().getDecorView().layout(0, 0, 960, 540);
        assertTrue(modes.getHeight() > 0 && modes.getChildAt(0).getWidth() > 0);
        // getBottom is relative to the parent, so equal values mean the strip ends level with the
        // cover only while both views share a parent.
        assertEquals(apk.findViewById(R.id.cover).getBottom(), modes.getBottom());
    }
}
