package com.sysato.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravovio.util.PrefsUtil;
import com.bravovio.web.DnsCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

/** TV channel live: the channel list loaded from the server is shown in the screen's list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LivePlayActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        PrefsUtil.init(RuntimeEnvironment.getApplication());
        server = StandInServer.start(0);
        DnsCache.setOverride(server.address());
    }

    @After
    public void tearDown() {
        server.stop();
        DnsCache.setOverride(null);
    }

    private static void texts(View v, List<String> out) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void theChannelListFromTheServerIsShown() throws Exception {
        LivePlayActivity activity = Robolectric.buildActivity(LivePlayActivity.class).setup().get();
        List<String> shown = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 10000; !shown.contains("News 24") && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            shown.clear();
            texts(activity.getWindow().getDecorView(), shown);
        }
        assertTrue(shown.toString(), shown.contains("News 24"));
        assertTrue(shown.toString(), shown.contains("Sports"));
    }
}
