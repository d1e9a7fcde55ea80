package com.sysato.remote.sdk.reveivers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import com.sysato.tv.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyEventReceiverTest {

    @Test
    public void keyEventBroadcastReachesTheActivity() {
        Intent start = new Intent(Intent.ACTION_VIEW).putExtra("feed_back_uri", "http://127.0.0.1/feedback");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, start).setup().get();
        KeyEventReceiver receiver = new KeyEventReceiver();
        Intent key = new Intent("com.sysato.remote.sdk.intent.action.KEYEVENT");
        key.putExtra("receiver_keyevent_type", KeyEvent.ACTION_DOWN);

        // A receiver registered by an activity gets that activity as its context (Robolectric
        // hands the base context instead, so the delivery is made here as the system makes it).
        receiver.onReceive(activity, new Intent(key).putExtra("receiver_keyevent_code", -1));
        assertFalse(activity.isFinishing());

        receiver.onReceive(activity, key.putExtra("receiver_keyevent_code", KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
