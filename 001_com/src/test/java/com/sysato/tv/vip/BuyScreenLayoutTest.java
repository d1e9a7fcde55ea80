/*
 * Opens the pay-center screen as a logged-in user on a 960x540 screen and checks that the QR code,
 * the first pay-way view, the service text and each pay item's name and price show whole without
 * overlapping the QR or the view checked before them. An account is registered on the server rule
 * and its token and a user saved, the host activity handles the pay-center URI, and the buy screen
 * is built from the intent the host started. Native graphics mode is used, and setUp prepares
 * bitmap support on the test thread before the QR is drawn elsewhere.
 */
package com.sysato.tv.vip;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import com.bravovio.ClientInfo;
import com.sysato.tv.ScreenTexts;
import com.sysato.tv.StandIn;
import com.sysato.tv.models.api.user.ApiUserProfile;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.ActionLauncher;
import com.sysato.tv.vip.purchaseservice.BuyTipsActivity;
import com.sysato.tvbox.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Scanner;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The buy screen of a logged-in user on a 960x540 TV: the QR, its hint, the service text and all three pay items show whole, apart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class BuyScreenLayoutTest {
    @Rule
    public final StandIn server = new StandIn();

    @Before
    public void setUp() throws Exception {
        // As the start command does: the native graphics constants are set up on this thread
        // before the QR image thread needs them.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
    }

    @After
    public void tearDown() {
        // Clears the access token on ClientInfo after each test.
        ClientInfo.setAccessToken(null);
    }

    // Where the view shows on screen, if it shows whole (a focused pay item is drawn larger).
    private static Rect whole(View view) {
        Rect rect = new Rect();
        boolean shown = view.getGlobalVisibleRect(rect);
        // Visible and at least its own size; >= allows a focused pay item drawn larger than its
        // bounds.
        assertTrue(view + " shows " + rect, shown && rect.width() >= view.getWidth() && rect.height() >= view.getHeight());
        return rect;
    }

    @Test
    public void theQrTheTextsAndEveryPayItemShowWholeWithoutOverlapping() throws Exception {
        // Logged in: the server lists the pay items to an account.
        try (InputStream in = new URL(server.baseUrl() + "/api/users/register?email=buy%40example.org&nickname=Buy&password=pw").openStream()) {
            JSONObject login = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            // The register reply carries the access_token, stored as the user's token.
            Preferences.setUserToken(RuntimeEnvironment.getApplication(), login.getString("access_token"));
        }
        ApiUserProfile.UserInfo user = new ApiUserProfile.UserInfo();
        user.userId = "1";
        Preferences.saveUserInfo(RuntimeEnvironment.getApplication(), user);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActionLauncher.handleUri(host, "kankantv://tv_pay_center/vip", null);
        // The buy screen is built from the intent the host started for the URI.
        BuyTipsActivity screen = Robolectric.buildActivity(BuyTipsActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        String[] items = { "1 month", "3 months", "12 months" };
        // Waits until the three item names appear, which needs the server's item list.
        assertTrue(ScreenTexts.shown(screen, items).containsAll(Arrays.asList(items)));

        Rect qr = whole(screen.findViewById(R.id.buy_tip_qrcode));
        java.util.List<View> shown = new java.util.ArrayList<View>();
        shown.add(screen.findViewById(R.id.pay_way_first));
        shown.add(screen.findViewById(R.id.service_content_describe));
        // Names and prices of the three items; each text found once gives six views.
        for (String item : new String[] { "1 month", "4.99 USD/month", "3 months", "12.99 USD/month", "12 months", "44.99 USD/month" }) {
            for (TextView view : ScreenTexts.all(screen.getWindow().getDecorView(), TextView.class)) {
                if (item.equals(view.getText().toString())) {
                    shown.add(view);
                }
            }
        }
        // Two fixed views plus six texts: a missing or repeated text changes the count of eight.
        assertTrue(shown.toString(), shown.size() == 8);
        Rect last = null;
        // Each view is checked against the QR and against the one before it in list order, not
        // against all the others.
        for (View view : shown) {
            Rect rect = whole(view);
            assertFalse(view + " under the QR", Rect.intersects(rect, qr));
            assertFalse(view + " over the one before", last != null && Rect.intersects(rect, last));
            last = rect;
        }
    }
}
