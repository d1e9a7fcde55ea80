package com.sysato.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.sysato.db.VideoDb.VideoDao;
import com.sysato.db.VideoDb.VideoRecordDb;
import com.sysato.tv.util.ActionLauncher;
import com.sysato.tv.vip.VipAccountActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** Children's history from the router: the watched children's video is listed, and without a children's VIP it leads to the VIP services. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class ChildHistoryActivityTest {
    @Rule
    public final StandIn server = new StandIn();

    @Before
    public void setUp() throws Exception {
        // VideoRecordDb is initialised before the first VideoDao call, which needs it.
        VideoRecordDb.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theWatchedVideoIsListedAndOpensTheVipServices() throws Exception {
        // The title "Little Robot" is the text the history screen is expected to list.
        VideoDao.saveWatchHistory(111, 1112, "mp4", "", "Little Robot", 90000, 0, 0);
        // A plain Activity serves as the launching context so its shadow records the intent the
        // router starts.
        Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
        ActionLauncher.handleUri(menu, "kankantv://children_history", null);
        Intent opened = shadowOf(menu).getNextStartedActivity();
        assertEquals(ChildHistoryActivity.class.getName(), opened.getComponent().getClassName());

        // The history screen is built from the router's own intent, so any extras it set are kept.
        ChildHistoryActivity history = Robolectric.buildActivity(ChildHistoryActivity.class, opened).setup().get();
        List<String> texts = ScreenTexts.shown(history, "Little Robot");
        assertTrue(texts.toString(), texts.contains("Little Robot"));

        history.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Idling the main looper runs the work posted by the key before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VipAccountActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
    }
}
