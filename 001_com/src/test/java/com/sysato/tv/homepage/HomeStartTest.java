/*
 * Starts the app the way Android does, through the Application named in the manifest. It checks
 * three paths through the home screen: the launcher intent, a deep link routed via ViewActivity,
 * and the announcement shown after start. Screens are not opened automatically under Robolectric.
 * started() polls the intents an activity has launched, and each test then builds the next screen
 * from that intent itself. Every test grants all permissions the manifest requests first.
 */
package com.sysato.tv.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sysato.tv.StandIn;
import com.sysato.tv.activity.AnnouncementActivity;
import com.sysato.tv.activity.VideoDetailActivity;
import com.sysato.tv.activity.ViewActivity;
import com.sysato.tv.activity.WelcomeActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sysato.tv.ScreenTexts;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The start as Android runs it: the manifest's Application, then the LAUNCHER activity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class HomeStartTest {
    @Rule
    public final StandIn server = new StandIn();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Grants every permission the package declares, so no start step stops at a permission
        // check.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** Runs the main looper while background requests answer, until the screen is started. */
    private Intent started(Activity activity, Class<?> screen) throws Exception {
        // A one-element array lets the lambda hand the matching intent out, since lambdas can only
        // capture effectively final locals.
        Intent[] started = new Intent[1];
        assertTrue(screen.getName() + " not started", ScreenTexts.until(100, Duration.ofMillis(250), () -> {
            // Drains every intent started so far. Intents for other screens are consumed and
            // dropped, so a later call will not see them again.
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (screen.getName().equals(intent.getComponent().getClassName())) {
                    started[0] = intent;
                    return true;
                }
            }
            return false;
        }));
        return started[0];
    }

    @Test
    public void theLauncherIntentLeadsToTheHomeScreenWithTheServersTabsAndItems() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolving the launcher intent through the package manager checks the manifest's LAUNCHER
        // entry, not just the class.
        String first = app.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        assertEquals(WelcomeActivity.class.getName(), first);

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        Intent home = started(welcome, LauncherActivity.class);

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, home).setup().get();
        // Tab titles and an item title from the server must all be shown on the home screen.
        List<String> texts = ScreenTexts.shown(launcher, "Recommend", "Movies", "Children", "Apps", "Night Train");
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Recommend", "Movies", "Children", "Apps", "Night Train")));
    }

    @Test
    public void aDeepLinkOpensItsScreenThroughTheHomeScreen() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("kankantv://detail/102"));
        view.setPackage(app.getPackageName());
        assertEquals(ViewActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        ViewActivity viewActivity = Robolectric.buildActivity(ViewActivity.class, view).setup().get();
        // ViewActivity does not open the detail screen itself. It passes the link to the home
        // screen as action_url.
        Intent home = shadowOf(viewActivity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("kankantv://detail/102", home.getStringExtra("action_url"));

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, home).setup().get();
        Intent detail = started(launcher, VideoDetailActivity.class);
        // The home screen turns the link's path 102 into the video_id extra of the detail screen.
        assertEquals(102, detail.getIntExtra("video_id", -1));
    }

    @Test
    public void theAnnouncementAfterTheStartShowsItsButtons() throws Exception {
        // Built with no intent, as a plain start of the home screen with no deep link.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent notice = started(launcher, AnnouncementActivity.class);
        AnnouncementActivity announcement = Robolectric.buildActivity(AnnouncementActivity.class, notice).setup().get();
        List<String> texts = ScreenTexts.shown(announcement, "OK", "Go and see");
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("OK", "Go and see")));
    }
}
