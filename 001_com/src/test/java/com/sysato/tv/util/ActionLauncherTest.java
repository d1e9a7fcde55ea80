/*
 * Checks how ActionLauncher.handleUri routes custom-scheme and http links. Each supported link
 * starts its own activity, with values from the link's path and query copied into extras. Links
 * with an unknown scheme, a non-numeric id or a missing path part start nothing.
 */
package com.sysato.tv.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.sysato.tv.LivePlayActivity;
import com.sysato.tv.activity.ChannelActivity;
import com.sysato.tv.activity.LiveActivity;
import com.sysato.tv.activity.SearchActivity;
import com.sysato.tv.activity.SettingAndDownloadActivity;
import com.sysato.tv.activity.TopicActivity;
import com.sysato.tv.activity.VideoDetailActivity;
import com.sysato.tv.activity.VideoSpecialActivity;
import com.sysato.tv.activity.WebViewActivity;
import com.sysato.tv.player.qx.QxPlayerActivity;
import com.sysato.tv.portrait.LiveRoomsActivity;
import com.sysato.tv.LiveRoomPlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActionLauncherTest {
    /**
     * A plain activity serves as the context handleUri starts activities from, and its shadow
     * records each launch.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Routes a link and requires the next started activity to be target, using the link as the
     * assertion message so a failure names it. It returns the intent for extra checks; a link that
     * starts nothing leaves getNextStartedActivity null and ends in a NullPointerException.
     */
    private Intent route(String uri, Class<?> target) {
        ActionLauncher.handleUri(activity, uri, null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(uri, target.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void eachActionOpensItsScreenWithItsExtras() {
        // The numeric path segment, 12, becomes the int extra video_id.
        assertEquals(12, route("kankantv://detail/12", VideoDetailActivity.class).getIntExtra("video_id", -1));

        // Path id 12 becomes video_id, while the query values episode=2, site=s1 and start_pos=30
        // become episode_id, site_type and cur_position.
        Intent play = route("kankantv://play/12?episode=2&site=s1&start_pos=30", QxPlayerActivity.class);
        assertEquals(12, play.getIntExtra("video_id", -1));
        assertEquals(2, play.getIntExtra("episode_id", -1));
        assertEquals("s1", play.getStringExtra("site_type"));
        assertEquals(30, play.getIntExtra("cur_position", -1));

        assertEquals("abc", route("kankantv://search/abc", SearchActivity.class).getStringExtra("search_word"));

        // Category path segments map by position: movie to type, action to have_detail, us to
        // inner_type.
        Intent category = route("truecolor-kankan://category/movie/action/us", ChannelActivity.class);
        assertEquals("movie", category.getStringExtra("type"));
        assertEquals("action", category.getStringExtra("have_detail"));
        assertEquals("us", category.getStringExtra("inner_type"));

        Intent topic = route("kankantv://topic/5", VideoSpecialActivity.class);
        assertEquals("topic", topic.getStringExtra("special_type"));
        assertEquals(5, topic.getIntExtra("special_id", -1));
        // Without an id the topic link opens TopicActivity instead of VideoSpecialActivity.
        route("kankantv://topic", TopicActivity.class);

        assertEquals(1, route("kankantv://download_game", SettingAndDownloadActivity.class)
                .getIntExtra("type_select_item", -1));

        Intent portrait = route("kankantv://portrait/p1", LiveRoomsActivity.class);
        assertEquals("p1", portrait.getStringExtra("portrait_company"));
        // The live id comes from the last path segment of the detail link, r9, not from 1.
        assertEquals("r9", route("zhanqi-live://detail/1/r9", LiveRoomPlayActivity.class).getStringExtra("live_id"));

        route("kankantv://live", LivePlayActivity.class);
        assertEquals("abc", route("kankantv://youtube/abc", LiveActivity.class).getStringExtra("live_type_id"));

        // An http link is passed whole to WebViewActivity as feed_back_uri.
        assertEquals("http://127.0.0.1/help", route("http://127.0.0.1/help", WebViewActivity.class)
                .getStringExtra("feed_back_uri"));
    }

    @Test
    public void schemesWithNoScreenOpenNothing() {
        ActionLauncher.handleUri(activity, "truecolor-music://song/1", null);
        ActionLauncher.handleUri(activity, "kankantv://detail/not-a-number", null);
        // Detail links without their platform or package part.
        ActionLauncher.handleUri(activity, "zhanqi-live://detail/1", null);
        ActionLauncher.handleUri(activity, "truecolor-apk://detail/1", null);
        // One null check covers all four links, since any launch would be queued on the same
        // shadow and returned first.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
