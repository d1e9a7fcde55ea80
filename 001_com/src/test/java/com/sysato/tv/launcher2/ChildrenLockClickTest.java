/*
 * Checks the children lock on the home screen's recommend pager. A lock code is stored, a locked
 * item from tab "3" is clicked, a wrong code brings up a retry tip, and the right code opens the
 * item's detail screen. Dialogs are reached through ShadowDialog's latest dialog and driven with
 * key events. Started intents are drained before the click so only the starts it causes are
 * checked.
 */
package com.sysato.tv.launcher2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.bravovio.util.PrefsUtil;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;
import com.sysato.tv.ScreenTexts;
import com.sysato.tv.StandIn;
import com.sysato.tv.activity.VideoDetailActivity;
import com.sysato.tv.dialog.ChildrenLockDialog;
import com.sysato.tv.dialog.TipsDialog;
import com.sysato.tv.homepage.LauncherActivity;
import com.sysato.tv.models.api.HomePagerBaseResult;
import com.sysato.tv.network.TvApi;
import com.sysato.tvbox.R;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A locked children item asks for the lock code first; a wrong code offers a retry, the right one opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class ChildrenLockClickTest {
    @Rule
    public final StandIn server = new StandIn();
    private HomePagerBaseResult result;

    private void idle() throws InterruptedException {
        // The sleep gives background network threads time to answer. The looper idle then runs the
        // main-thread callbacks and delays queued within the next 250 ms.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    private static void press(Dialog dialog, int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        }
    }

    @Test
    public void aLockedItemOpensOnlyAfterTheRightCode() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The stored lock code that the dialog checks the entered digits against.
        PrefsUtil.putString(launcher, "pre_children_lock_code", "1200");
        TvApi.loadHomePagerItems("3", new WebCallback() {
            @Override
            public void onResponse(WebResponse response) {
                result = (HomePagerBaseResult) response.result;
            }
        });
        // The callback may run on another thread, so the test polls until result is set.
        ScreenTexts.until(100, Duration.ofMillis(250), () -> result != null);
        HomePagerBaseResult.Data locked = result.data[2];
        assertTrue(locked.isLock);
        // Empties the launcher's started intents from its own start. The assertNull after the
        // wrong code then sees only what the click caused.
        while (shadowOf(launcher).getNextStartedActivity() != null) {
        }

        // The pager is built directly so its item click logic runs without laying out the home
        // screen.
        RecommendPager pager = new RecommendPager(launcher, null, null, "3", false);
        View item = new View(launcher);
        // itemClickTodo reads the item's data from the view tag, so a bare View carrying that tag
        // is enough.
        item.setTag(locked);
        pager.itemClickTodo(item);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof ChildrenLockDialog && dialog.isShowing());
        // Moving right only, without any up press, enters a code other than the stored one.
        press(dialog, KeyEvent.KEYCODE_DPAD_RIGHT, 4);
        press(dialog, KeyEvent.KEYCODE_ENTER, 1);
        idle();
        assertNull(shadowOf(launcher).getNextStartedActivity());
        Dialog retry = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(retry), retry instanceof TipsDialog && retry.isShowing());
        // The retry tip's confirm button reopens the lock dialog, which becomes the latest dialog.
        retry.findViewById(R.id.lock_confirm).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof ChildrenLockDialog && dialog.isShowing());

        // Up presses change the digit under the cursor and right presses move to the next digit.
        // This sequence enters the stored code, since the test expects the detail screen to open.
        press(dialog, KeyEvent.KEYCODE_DPAD_UP, 1);
        press(dialog, KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        press(dialog, KeyEvent.KEYCODE_DPAD_UP, 2);
        press(dialog, KeyEvent.KEYCODE_DPAD_RIGHT, 3);
        press(dialog, KeyEvent.KEYCODE_ENTER, 1);
        Intent[] detail = new Intent[1];
        ScreenTexts.until(100, Duration.ofMillis(250), () -> {
            for (Intent intent; (intent = shadowOf(launcher).getNextStartedActivity()) != null; ) {
                if (VideoDetailActivity.class.getName().equals(intent.getComponent().getClassName())) {
                    detail[0] = intent;
                }
            }
            return detail[0] != null;
        });
        // 113 is the video id of the locked item that was clicked.
        assertEquals(113, detail[0].getIntExtra("video_id", -1));
    }
}
