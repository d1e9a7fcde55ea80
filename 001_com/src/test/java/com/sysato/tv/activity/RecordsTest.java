/*
 * Checks the screens that show a user's saved data against the rule's local server. These are the
 * watch history and favourites written through VideoDao, the user centre's person block and its
 * VIP cards logged out and in, the purchase list after an unpaid order, and an announcement listed
 * as a system message. A login is made by registering through the server's API with call and
 * storing the returned token in Preferences. tearDown clears the token that ClientInfo holds, so a
 * login does not carry into the next test.
 */
package com.sysato.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravovio.ClientInfo;
import com.sysato.db.VideoDb.VideoDao;
import com.sysato.tv.helper.AnnouncementHelper;
import com.sysato.tv.models.api.user.ApiUserProfile;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.ActionLauncher;
import com.sysato.tv.view.UserCenterPersonContent;
import com.sysato.tv.view.item.VipItemView;
import com.sysato.tvbox.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import com.sysato.tv.ScreenTexts;
import com.sysato.tv.StandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** My records (history, favourites), the purchase list and the system messages, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class RecordsTest {
    @Rule
    public final StandIn server = new StandIn();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        ClientInfo.setAccessToken(null);
    }

    /** Runs the main looper until the screen shows all the texts (or a toast appears); returns what it shows. */
    private List<String> shown(Activity activity, String... wanted) throws Exception {
        List<String> texts = new ArrayList<String>();
        ScreenTexts.until(100, Duration.ofMillis(250), () -> {
            texts.clear();
            ScreenTexts.collect(activity.getWindow().getDecorView(), texts);
            // With no texts asked for, the wait ends on any toast instead, because containsAll of
            // an empty list is true and would end it at once.
            return wanted.length == 0 ? ShadowToast.getTextOfLatestToast() != null : texts.containsAll(Arrays.asList(wanted));
        });
        return texts;
    }

    private String call(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes next return the whole body; an empty body makes next throw
            // NoSuchElementException.
            return s.useDelimiter("\\A").next();
        }
    }

    @Test
    public void myRecordsShowTheWatchHistoryAndFavouritesAcrossARestart() throws Exception {
        // Video 101 is saved as watched to 5*60*1000 = 300000 ms, that is, five minutes in.
        VideoDao.saveWatchHistory(101, 2, "web", "", "Night Train", 5 * 60 * 1000, 0, 0);
        VideoDao.saveFavorite(102, "", "Harbour Lights", 1, false);
        // the title followed by the minute watched to
        String history = "Night Train" + app.getString(R.string.play_history_min, 6);

        Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
        ActionLauncher.handleUri(menu, "kankantv://myqianxun", null);
        Intent records = shadowOf(menu).getNextStartedActivity();
        // The records link opens HomeActivity rather than a screen of its own.
        assertEquals(HomeActivity.class.getName(), records.getComponent().getClassName());

        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class, records).setup();
        List<String> texts = shown(first.get(), history, "Harbour Lights");
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(history, "Harbour Lights")));
        first.pause().stop().destroy();

        // A fresh activity from the same intent, built after the first was destroyed, must show
        // the same rows. So the rows come back from what was saved, not from the first screen's
        // views.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class, records).setup().get();
        texts = shown(again, history, "Harbour Lights");
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(history, "Harbour Lights")));
    }

    @Test
    public void theUserCentreOpensOnItsSelectedPersonBlock() throws Exception {
        UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        // Runs posted work, such as the initial selection, before the block is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // The person block is the first child of the scroll view's single content group.
        View person = ((ViewGroup) ((ScrollView) centre.findViewById(R.id.user_center_content_scroll)).getChildAt(0)).getChildAt(0);
        assertTrue(person instanceof UserCenterPersonContent && person.isSelected());
        int[] at = new int[2];
        person.getLocationOnScreen(at);
        // Its bottom edge, top plus height, must lie within the decor view, so the selected block
        // is fully visible without scrolling.
        assertTrue(at[1] + person.getHeight() <= centre.getWindow().getDecorView().getHeight());
    }

    /** Runs the main looper until the user centre's three VIP cards have their pictures; returns their count. */
    private int vipCardsWithPictures(Activity centre) throws Exception {
        // If the wait runs out, the count returned below is lower than 3, and the caller's
        // assertEquals reports the real number.
        ScreenTexts.until(100, Duration.ofMillis(250), () -> vipCardPictures(centre) == 3);
        // Exactly three VipItemView instances must exist, so a count of 3 cannot come from extra
        // cards.
        assertEquals(3, ScreenTexts.all(centre.getWindow().getDecorView(), VipItemView.class).size());
        return vipCardPictures(centre);
    }

    private static int vipCardPictures(Activity centre) {
        int drawn = 0;
        for (VipItemView card : ScreenTexts.all(centre.getWindow().getDecorView(), VipItemView.class)) {
            // A card counts only once its vip_item_bg image has a drawable.
            drawn += ((ImageView) card.findViewById(R.id.vip_item_bg)).getDrawable() != null ? 1 : 0;
        }
        return drawn;
    }

    @Test
    public void theUserCentresVipCardsShowTheirPicturesLoggedOutAndIn() throws Exception {
        assertEquals(3, vipCardsWithPictures(Robolectric.buildActivity(UserCenterActivity.class).setup().get()));
        JSONObject login = new JSONObject(call(server.baseUrl() + "/api/users/register?email=v%40example.org&nickname=V&password=pw"));
        Preferences.setUserToken(app, login.getString("access_token"));
        ApiUserProfile.UserInfo user = new ApiUserProfile.UserInfo();
        // A user id is stored with the token. isLoggedIn is then asserted, so the second screen is
        // known to open logged in.
        user.userId = "1";
        Preferences.saveUserInfo(app, user);
        assertTrue(Preferences.isLoggedIn(app));
        assertEquals(3, vipCardsWithPictures(Robolectric.buildActivity(UserCenterActivity.class).setup().get()));
    }

    @Test
    public void unpaidOrdersAreNoPurchases() throws Exception {
        JSONObject login = new JSONObject(call(server.baseUrl() + "/api/users/register?email=p%40example.org&nickname=P&password=pw"));
        Preferences.setUserToken(app, login.getString("access_token"));
        // Places an order for the vip product without paying for it.
        call(server.baseUrl() + "/api/payments/trade?product_name=vip&access_token=" + login.getString("access_token"));

        UserCenterPurchasedActivity purchased = Robolectric.buildActivity(UserCenterPurchasedActivity.class).setup().get();
        // With no texts given, this waits for the toast that the empty list shows.
        shown(purchased);
        assertEquals(app.getString(R.string.purchased_no_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theServersAnnouncementIsListedAsASystemMessage() throws Exception {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        AnnouncementHelper.saveAnnouncements(launcher, 0);
        // The wait ends on the first broadcast the app sends, which the test takes as the sign
        // that saving has finished.
        ScreenTexts.until(100, Duration.ofMillis(250), () -> !shadowOf(app).getBroadcastIntents().isEmpty());

        SystemNotifyActivity notify = Robolectric.buildActivity(SystemNotifyActivity.class).setup().get();
        List<String> texts = shown(notify, "Welcome to the stand-in catalogue.", "2023-11-14 22:13");
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Welcome to the stand-in catalogue.", "2023-11-14 22:13")));
    }
}
