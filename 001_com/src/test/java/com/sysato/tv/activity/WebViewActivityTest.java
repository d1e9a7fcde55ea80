/*
 * Starts WebViewActivity with a feedback address in its intent, checks that the web view loaded
 * exactly that address with JavaScript enabled, then checks that one back key-down finishes the
 * activity.
 */
package com.sysato.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.sysato.tvbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebViewActivityTest {

    @Test
    public void opensTheFeedbackPageAndClosesOnBack() {
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("feed_back_uri", "http://127.0.0.1/feedback");
        // setup() drives the activity through create, start and resume, so the page load has been
        // requested before the assertions read the shadow's last loaded URL.
        ActivityController<WebViewActivity> controller =
                Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        WebViewActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.web_content);
        assertEquals("http://127.0.0.1/feedback", Shadows.shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // Only a key-down is dispatched, with no matching key-up, so the activity must act on the
        // down event for isFinishing() to become true.
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
                android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
