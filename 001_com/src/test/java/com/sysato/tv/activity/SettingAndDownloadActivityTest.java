/*
 * Opens the app manager through its deep link and walks its pages with D-pad keys. setUp registers
 * a package with a launcher activity labelled Chess Club in the shadow package manager, which
 * gives the installed list an entry to show and launch. press sends only the key-down event and
 * then idles the main looper, so work the key posts runs before the next check. shown fails and
 * lists the texts it saw if any wanted text is missing.
 */
package com.sysato.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sysato.tv.StandIn;
import com.sysato.tv.util.ActionLauncher;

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

/** The app manager opened by its deep link, walking its lists with the remote's keys. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class SettingAndDownloadActivityTest {
    private static final String CHESS = "org.example.chess";
    @Rule
    public final StandIn server = new StandIn();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ComponentName main = new ComponentName(CHESS, CHESS + ".Main");
        // addActivityIfNotPresent returns the activity's info; its nonLocalizedLabel is the text
        // the installed list is expected to show.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main).nonLocalizedLabel = "Chess Club";
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter makes the activity resolvable as a launchable app, not just a
        // registered component.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** Runs the main looper until the screen shows all the texts; returns what it shows. */
    private List<String> shown(Activity activity, String... wanted) throws Exception {
        List<String> texts = ScreenTexts.shown(activity, wanted);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(wanted)));
        return texts;
    }

    private static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDeepLinkOpensTheInstalledListAndTheKeysWalkTheOtherLists() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActionLauncher.handleUri(host, "kankantv://download_game", null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(SettingAndDownloadActivity.class.getName(), intent.getComponent().getClassName());
        // Extra value 1 selects the installed list, which is why Chess Club is the first text
        // waited for.
        assertEquals(1, intent.getIntExtra("type_select_item", 0));

        Activity screen = Robolectric.buildActivity(SettingAndDownloadActivity.class, intent).setup().get();
        shown(screen, "Chess Club");
        // Right moves focus from the page menu into the list, and Enter then launches the app's
        // Main activity.
        press(screen, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(screen, KeyEvent.KEYCODE_ENTER);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(CHESS + ".Main", started.getComponent().getClassName());

        // Left returns to the menu, and Down moves to the next page, whose list holds Notes and
        // Weather.
        press(screen, KeyEvent.KEYCODE_DPAD_LEFT);
        press(screen, KeyEvent.KEYCODE_DPAD_DOWN);
        shown(screen, "Notes", "Weather");
        // Quick presses pass pages that are still loading their lists: the screen lives on and shows the chosen page alone.
        press(screen, KeyEvent.KEYCODE_DPAD_UP);
        press(screen, KeyEvent.KEYCODE_DPAD_UP);
        press(screen, KeyEvent.KEYCODE_DPAD_DOWN);
        press(screen, KeyEvent.KEYCODE_DPAD_DOWN);
        // Up, up, down, down ends on the same page as before, so the installed list's entry must
        // not be on screen.
        assertFalse(shown(screen, "Notes", "Weather").contains("Chess Club"));
        press(screen, KeyEvent.KEYCODE_DPAD_UP);
        press(screen, KeyEvent.KEYCODE_DPAD_UP);
        // Two ups from there reach the installed page again, and the other page's Notes must be
        // gone.
        assertFalse(shown(screen, "Chess Club").contains("Notes"));
    }
}
