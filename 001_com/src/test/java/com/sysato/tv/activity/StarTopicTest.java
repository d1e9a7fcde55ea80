/*
 * Opens the star and topic screens through their deep links and checks four things: that they fill
 * from the rule's local server, that a click opens the right next screen, that an error view
 * shows, and that the error view retries. route starts each screen from a plain activity and
 * returns the intent. shown polls the decor view, rebuilding views and texts through collect,
 * until the wanted texts appear or, with none given, until a StateErrorView is shown. click acts
 * on the views shown returned, and next checks the class of the activity that the click started.
 */
package com.sysato.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravovio.web.DnsCache;
import com.sysato.tv.ScreenTexts;
import com.sysato.tv.StandIn;
import com.sysato.tv.util.ActionLauncher;
import com.sysato.tv.view.StateErrorView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The star and topic screens, opened by their router actions, showing the stand-in server's catalogue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class StarTopicTest {
    @Rule
    public final StandIn server = new StandIn();

    /** Routes the uri from a plain activity; returns the intent it starts, which must open the screen. */
    private static Intent route(String uri, Class<?> screen) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActionLauncher.handleUri(from, uri, null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The uri is the failure message, so a wrong route names itself.
        assertEquals(uri, screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the main looper while the server answers until the screen holds all the texts (a topic's title
     * is laid out but invisible over its picture), or with none given, until it shows its error view;
     * returns the views not gone. */
    private static List<View> shown(Activity activity, String... wanted) throws Exception {
        List<View> views = new ArrayList<View>();
        List<String> texts = new ArrayList<String>();
        assertTrue("not shown: " + Arrays.toString(wanted), ScreenTexts.until(100, Duration.ofMillis(250), () -> {
            views.clear();
            texts.clear();
            collect(activity.getWindow().getDecorView(), views, texts);
            // Each poll rebuilds both lists from the current tree, so views removed since the last
            // poll are not carried over.
            return wanted.length > 0 ? texts.containsAll(Arrays.asList(wanted)) : error(views);
        }));
        return views;
    }

    private static boolean error(List<View> views) {
        for (View v : views) {
            // isShown also needs every ancestor to be visible, so an error view inside a hidden
            // parent does not count.
            if (v instanceof StateErrorView && v.isShown()) {
                return true;
            }
        }
        return false;
    }

    /** Presses enter on a failed screen: it asks the server again (the error goes) and fails again. */
    private static void retried(Activity activity) throws Exception {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        List<View> views = new ArrayList<View>();
        collect(activity.getWindow().getDecorView(), views, new ArrayList<String>());
        // Checked right after the key and before the looper runs, so the error must go away
        // synchronously. Then shown, with no texts given, waits for the error view to come back.
        assertTrue("error still shown", !error(views));
        shown(activity);
    }

    private static void collect(View view, List<View> views, List<String> texts) {
        // A GONE view is skipped with its whole subtree, while INVISIBLE views are still
        // collected.
        if (view.getVisibility() == View.GONE) {
            return;
        }
        views.add(view);
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views, texts);
            }
        }
    }

    /** Clicks the innermost clickable view that holds the title. */
    private static void click(List<View> views, String title) {
        View target = null;
        for (View v : views) {
            // collect lists parents before children, so the last match is the deepest one. If a
            // clickable card holds a clickable inner group with the title, the inner group is
            // chosen. If two separate views match, the later one wins.
            if (v instanceof ViewGroup && v.isClickable() && holds(v, title)) {
                target = v;
            }
        }
        assertTrue(title + " not clickable", target != null);
        target.performClick();
    }

    private static boolean holds(View view, String title) {
        // Unlike collect, this also searches GONE and invisible children, and it compares the
        // whole text exactly.
        if (view instanceof TextView) {
            return title.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), title)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Intent next(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void theStarListOpensAStarsVideos() throws Exception {
        StarActivity stars = Robolectric.buildActivity(StarActivity.class, route("kankantv://star", StarActivity.class))
                .setup().get();
        click(shown(stars, "Anna Lake", "Ben Stone"), "Ben Stone");
        Intent special = next(stars, VideoSpecialActivity.class);
        assertEquals("star", special.getStringExtra("special_type"));
        // Ben Stone is star 2 on the server, and the special screen receives its type and id as
        // extras.
        assertEquals(2, special.getIntExtra("special_id", -1));

        VideoSpecialActivity videos = Robolectric.buildActivity(VideoSpecialActivity.class, special).setup().get();
        click(shown(videos, "Mountain Song", "Family Ties"), "Family Ties");
        // Clicking Family Ties must open the detail screen for video 108.
        assertEquals(108, next(videos, VideoDetailActivity.class).getIntExtra("video_id", -1));
    }

    @Test
    public void theStarListShowsItsErrorWithTheServerDownAndItsClickLoadsTheStars() throws Exception {
        // Nothing listens on port 1: every request of the app is refused.
        DnsCache.setOverride("127.0.0.1:1");
        StarActivity stars = Robolectric.buildActivity(StarActivity.class, route("kankantv://star", StarActivity.class))
                .setup().get();
        View error = null;
        for (View v : shown(stars)) {
            // Keeps the last shown error view in the list; shown has already waited until one was
            // shown.
            error = v instanceof StateErrorView && v.isShown() ? v : error;
        }

        // The override points back at the server before the click, so the retry reaches it.
        DnsCache.setOverride(server.address());
        error.performClick();
        shown(stars, "Anna Lake", "Ben Stone");
    }

    @Test
    public void aStarsPageShowsTheStarAndOpensItsVideos() throws Exception {
        Intent intent = route("kankantv://star_describe/1", StarDescribeActivity.class);
        StarDescribeActivity star = Robolectric.buildActivity(StarDescribeActivity.class, intent).setup().get();
        click(shown(star, "Anna Lake", "Actor of film and series.", "Harbour Lights", "Night Train", "City Doctors"),
                "Night Train");
        assertEquals(102, next(star, VideoDetailActivity.class).getIntExtra("video_id", -1));
    }

    @Test
    public void theTopicListOpensATopicsVideos() throws Exception {
        TopicActivity topics = Robolectric.buildActivity(TopicActivity.class, route("kankantv://topic", TopicActivity.class))
                .setup().get();
        click(shown(topics, "Harbour stories", "For the family"), "Harbour stories");
        Intent special = next(topics, VideoSpecialActivity.class);
        assertEquals("topic", special.getStringExtra("special_type"));
        assertEquals(1, special.getIntExtra("special_id", -1));

        VideoSpecialActivity videos = Robolectric.buildActivity(VideoSpecialActivity.class, special).setup().get();
        shown(videos, "Harbour Lights", "Silent Harbour", "Harbour Police");
    }

    @Test
    public void anUnknownStarOrTopicShowsTheErrorAndEnterAsksAgain() throws Exception {
        // A topic link with an id routes straight to VideoSpecialActivity; id 99 makes the load
        // fail.
        Intent topic = route("kankantv://topic/99", VideoSpecialActivity.class);
        VideoSpecialActivity special = Robolectric.buildActivity(VideoSpecialActivity.class, topic).setup().get();
        shown(special);
        retried(special);

        Intent star = route("kankantv://star_describe/99", StarDescribeActivity.class);
        StarDescribeActivity describe = Robolectric.buildActivity(StarDescribeActivity.class, star).setup().get();
        shown(describe);
        retried(describe);
    }
}
