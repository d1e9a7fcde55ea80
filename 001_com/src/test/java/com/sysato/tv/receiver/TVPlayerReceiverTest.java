/*
 * Sends the remote-control video broadcast through the real broadcast path and checks that the
 * registered receiver turns it into a launch of LauncherActivity, with the broadcast's
 * control_video_data link copied into the action_url extra.
 */
package com.sysato.tv.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sysato.tv.homepage.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TVPlayerReceiverTest {

    @Test
    public void controlVideoBroadcastReachesTheRouter() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.sysato.remote.play.intent.action.CONTROL_VIDEO")
                .putExtra("control_video_data", "tvbox://video?id=42"));
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("tvbox://video?id=42", started.getStringExtra("action_url"));
    }
}
