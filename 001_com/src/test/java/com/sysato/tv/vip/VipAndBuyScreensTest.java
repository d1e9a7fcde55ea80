/*
 * Opens the VIP account screen and the buy-tips screen through the app's URI router against a
 * local StandIn server, then decodes the QR code each screen draws back into text. Setup registers
 * one account on that server. Each test waits for a login QR, confirms it with that account's
 * credentials, and then waits for the same image view to show a payment QR whose order the server
 * reports as unpaid. LoginHelper is reset after every test.
 */
package com.sysato.tv.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.bravovio.util.PrefsUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sysato.db.VideoDb.VideoRecordDb;
import com.sysato.tv.ScreenTexts;
import com.sysato.tv.StandIn;
import com.sysato.tv.helper.UserInfoSyncService;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.ActionLauncher;
import com.sysato.tv.util.LoginHelper;
import com.sysato.tv.view.VipAccountDetailView;
import com.sysato.tv.vip.purchaseservice.BuyTipsActivity;
import com.sysato.tvbox.R;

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

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.Scanner;

import standin.server.AccountHandler;

/** The VIP and buy screens, opened by the router: the login QR, then the pay QR of an order that stays unpaid. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VipAndBuyScreensTest {
    /**
     * The server's baseUrl prefixes every relative path in call and every QR prefix the tests wait
     * for.
     */
    @Rule
    public final StandIn server = new StandIn();
    private Activity host;

    @Before
    public void setUp() throws Exception {
        PrefsUtil.init(RuntimeEnvironment.getApplication());
        // As OsApplication does: the favourites synced after login live there.
        VideoRecordDb.init(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // A bare activity serves as the router's starting context; its shadow records the intents
        // that open reads back.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Registers the account that later confirms each login QR; the @ of the address is
        // URL-encoded as %40.
        call("/api/users/register?email=vip%40example.org&nickname=Vip&password=pw");
    }

    @After
    public void tearDown() {
        LoginHelper.reset();
    }

    private String call(String path) throws Exception {
        // Absolute URLs, such as a decoded pay link, are fetched as they are; any other path is
        // appended to the server's base URL.
        try (InputStream in = new URL(path.startsWith("http") ? path : server.baseUrl() + path).openStream()) {
            // With the delimiter \A the whole body is read as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    // The text of the QR code the view shows, once it starts with prefix.
    private String awaitQr(ImageView view, String prefix) throws Exception {
        // A one-element array lets the lambda hand the decoded text back to this method.
        String[] text = new String[1];
        // If the condition never holds while ScreenTexts.until polls, the assertion fails and
        // names the prefix it waited for.
        assertTrue("no QR code starting with " + prefix, ScreenTexts.until(10, Duration.ofMillis(50), () -> {
            // Only a BitmapDrawable is decoded; with any other drawable or none, this round leaves
            // text unchanged.
            Bitmap b = view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
            if (b != null) {
                int[] px = new int[b.getWidth() * b.getHeight()];
                b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
                // The PURE_BARCODE hint has ZXing read the bitmap as a code with nothing else
                // around it.
                text[0] = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))),
                        Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
            }
            // A decoded QR with another prefix, such as the login QR while waiting for the pay QR,
            // fails this check, so polling goes on until the view switches images.
            return text[0] != null && text[0].startsWith(prefix);
        }));
        return text[0];
    }

    private <T extends Activity> ActivityController<T> open(String uri, Class<T> screen) {
        ActionLauncher.handleUri(host, uri, null);
        // The router must have started exactly the expected screen class; setup then runs that
        // screen through its start-up lifecycle with this intent.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    // The pay QR of the logged-in user that the screen shows: its order stays unpaid.
    private String payQr(ImageView qr) throws Exception {
        String pay = awaitQr(qr, server.baseUrl() + "/api/payments/page?check_code=");
        assertTrue(Preferences.isLoggedIn(host));
        // The pay link must carry a nonzero user; the link itself is printed if it contains
        // user=0.
        assertFalse(pay, pay.contains("&user=0&"));
        // Fetching the pay link must report the order as "unpaid".
        assertTrue(call(pay).contains("\"unpaid\""));
        return pay;
    }

    @Test
    public void vipScreenShowsTheLoginQrThenThePayQrOfTheLoggedInUser() throws Exception {
        Activity screen = open("kankantv://vip_service/vip", VipAccountActivity.class).get();
        ImageView qr = ScreenTexts.first(screen.getWindow().getDecorView(), VipAccountDetailView.class).qrContent;
        String login = awaitQr(qr, server.baseUrl() + "/api/users/qrConfirm?search_key=");
        // The login QR appears while the host still counts as logged out.
        assertFalse(Preferences.isLoggedIn(host));
        assertTrue(call(AccountHandler.confirmQrUrl(login, "vip@example.org", "pw")).contains("success"));
        assertTrue(payQr(qr).endsWith("&item=vip"));
    }

    @Test
    public void vipScreensLoginQrStillLogsInAfterTheScreenPausesAndResumes() throws Exception {
        ActivityController<VipAccountActivity> screen = open("kankantv://vip_service/vip", VipAccountActivity.class);
        ImageView qr = ScreenTexts.first(screen.get().getWindow().getDecorView(), VipAccountDetailView.class).qrContent;
        String login = awaitQr(qr, server.baseUrl() + "/api/users/qrConfirm?search_key=");
        // Pausing and resuming between showing the login QR and confirming it must not stop the
        // same view from switching to the pay QR.
        screen.pause().resume();
        assertTrue(call(AccountHandler.confirmQrUrl(login, "vip@example.org", "pw")).contains("success"));
        assertTrue(payQr(qr).endsWith("&item=vip"));
    }

    @Test
    public void buyScreenShowsTheLoginQrThenThePayQrOfAnUnpaidOrder() throws Exception {
        Activity screen = open("kankantv://tv_pay_center/vip/detail", BuyTipsActivity.class).get();
        ImageView qr = screen.findViewById(R.id.buy_tip_qrcode);
        String login = awaitQr(qr, server.baseUrl() + "/api/users/qrConfirm?search_key=");
        assertFalse(Preferences.isLoggedIn(host));
        assertTrue(call(AccountHandler.confirmQrUrl(login, "vip@example.org", "pw")).contains("success"));
        assertTrue(payQr(qr).endsWith("&item=vip"));
        // After login the buy screen must stay open rather than finish.
        assertFalse(screen.isFinishing());
    }
}
