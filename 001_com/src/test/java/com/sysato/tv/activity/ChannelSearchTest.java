/*
 * Opens ChannelActivity and SearchActivity as the router does and checks the titles they show from
 * the local server's answers. The cases cover a category's first sub-type and a second one, the
 * area and year filter, a search with results, one with none, and typed suggestions. Before each
 * test every permission the package requests is granted and a connectivity broadcast is delivered.
 * The route helper returns the intent a URI leads to, each test builds its activity from that
 * intent, and ScreenTexts waits drive the main looper while requests answer.
 */
package com.sysato.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.sysato.tv.StandIn;
import com.sysato.tv.util.ActionLauncher;
import com.sysato.tv.view.layout.SearchLayout;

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

/** Category browsing and search, each opened by its router action, showing the stand-in server's videos. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class ChannelSearchTest {
    @Rule
    public final StandIn server = new StandIn();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Grants every permission listed as requested in the app's package info.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The app reads the network state again on each connectivity broadcast, now with the permission.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the main looper until idle, so the connectivity broadcast is handled before any
        // test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the router from a blank activity and returns the intent the shadow recorded; this is
     * null if the URI started nothing.
     */
    private Intent route(String uri) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActionLauncher.handleUri(from, uri, null);
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void aCategoryActionShowsItsFirstSubTypeAndAnotherSubTypeShowsOtherVideos() throws Exception {
        // The category URI must reach ChannelActivity; its first sub-type shows three titles and
        // must not show "Night Train".
        Intent category = route("kankantv://category/movie/1");
        assertEquals(ChannelActivity.class.getName(), category.getComponent().getClassName());
        ChannelActivity channel = Robolectric.buildActivity(ChannelActivity.class, category).setup().get();
        List<String> texts = ScreenTexts.shown(channel, "Harbour Lights", "Mountain Song", "Silent Harbour");
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Harbour Lights", "Mountain Song", "Silent Harbour")));
        assertFalse(texts.toString(), texts.contains("Night Train"));

        ScreenTexts.withText(channel.getWindow().getDecorView(), "New").performClick();
        texts = ScreenTexts.shown(channel, "Night Train", "Blue River", "Paper Moon");
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Night Train", "Blue River", "Paper Moon")));
        assertFalse(texts.toString(), texts.contains("Harbour Lights"));
    }

    @Test
    public void theAreaAndYearChosenInTheFilterShowOnlyTheCategorysVideosOfBoth() throws Exception {
        ChannelActivity channel = Robolectric.buildActivity(ChannelActivity.class, route("kankantv://category/movie/1")).setup().get();
        ScreenTexts.shown(channel, "Harbour Lights");
        // The filter opens as a popup window, read through the application shadow's latest popup,
        // so the test waits until "Europe" appears in it.
        ScreenTexts.withText(channel.getWindow().getDecorView(), "Filter").performClick();
        ScreenTexts.until(100, Duration.ofMillis(250),
                () -> ScreenTexts.withText(shadowOf(app).getLatestPopupWindow().getContentView(), "Europe") != null);
        ScreenTexts.withText(shadowOf(app).getLatestPopupWindow().getContentView(), "Europe").performClick();
        List<String> texts = ScreenTexts.shown(channel, "Night Train", "Silent Harbour");
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Night Train", "Silent Harbour")));
        assertFalse(texts.toString(), texts.contains("Harbour Lights"));

        // Adding the year 2020 to Europe must keep the same two titles.
        ScreenTexts.withText(shadowOf(app).getLatestPopupWindow().getContentView(), "2020").performClick();
        texts = ScreenTexts.shown(channel, "Night Train", "Silent Harbour");
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Night Train", "Silent Harbour")));
    }

    @Test
    public void aSearchActionShowsTheServersResultsForTheWord() throws Exception {
        Intent search = route("kankantv://search/Harbour");
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        List<String> texts = ScreenTexts.shown(activity, "Harbour Lights", "Harbour Police");
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Harbour Lights", "Harbour Police")));
    }

    @Test
    public void aWordTheServerFindsNothingForShowsNoDataRatherThanAnError() throws Exception {
        // A word with no matches must show "No results", not the search-failed text.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, route("kankantv://search/Zebra")).setup().get();
        List<String> texts = ScreenTexts.shown(activity, "No results");
        assertTrue(texts.toString(), texts.contains("No results"));
        assertFalse(texts.toString(), texts.contains("Search failed. Please try again."));
    }

    @Test
    public void typingAWordListsTheServersSuggestionsForIt() throws Exception {
        // Built with no intent, so the word comes only from typing.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SearchLayout layout = ScreenTexts.first(activity.getWindow().getDecorView(), SearchLayout.class);
        // OK on the input opens the keyboard, then the word is typed.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // Runs the pending main-looper work, so the keyboard opened by OK is up before the text is
        // set.
        shadowOf(Looper.getMainLooper()).idle();
        layout.inputView.setText("harbour");
        List<String> texts = new ArrayList<String>();
        // Collects only from the suggestion list, in rounds of 100 ms sleep and 250 ms looper
        // time, until it holds at least three texts.
        ScreenTexts.until(100, Duration.ofMillis(250), () -> {
            texts.clear();
            ScreenTexts.collect(layout.suggestionList, texts);
            return texts.size() >= 3;
        });
        // The list must match exactly, in this order, so a fourth suggestion or a different order
        // fails.
        assertEquals(Arrays.asList("Harbour Lights", "Silent Harbour", "Harbour Police"), texts);
    }
}
