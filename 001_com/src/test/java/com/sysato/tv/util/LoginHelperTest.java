/*
 * Drives the VIP screen's QR login against the server rule: a user is registered over HTTP,
 * LoginHelper.login reports a QR URL through onLoginFailure, and once the test confirms that QR
 * for the account, the helper's repeated poll delivers onLoginSuccess. Both callbacks push into
 * one queue, so the test tells the QR URL from the finished login by the object's type.
 * LoginHelper.reset() is called after each test.
 */
package com.sysato.tv.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.bravovio.util.PrefsUtil;
import com.sysato.tv.ScreenTexts;
import com.sysato.tv.StandIn;
import com.sysato.tv.models.api.user.ApiUserServices;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.tvsdk.truecolor.modules.ApiUserLogin;
import com.sysato.tv.vip.VipAccountContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;

import standin.server.AccountHandler;

/** The VIP screen's QR login: shown, confirmed by the phone (the stand-in's own call), polled. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginHelperTest {
    @Rule
    public final StandIn server = new StandIn();
    /**
     * Filled by the callback: a String is a QR URL handed to onLoginFailure, an ApiUserLogin a
     * completed login.
     */
    private final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();

    private final VipAccountContract.LoginCallback callback = new VipAccountContract.LoginCallback() {
        @Override
        public void onLoginSuccess(ApiUserLogin user) {
            results.add(user);
        }

        @Override
        public void onLoginFailure(String url) {
            results.add(url);
        }

        // Service lists are not under test and are ignored.
        @Override
        public void onServicesLoaded(ApiUserServices.ServicesBean[] serviceInfo) {
        }
    };

    @Before
    public void setUp() throws Exception {
        // PrefsUtil needs the application before the login stores the token read back at the end.
        PrefsUtil.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        LoginHelper.reset();
    }

    /** Runs the main looper, its clock going on so that the login poll repeats, until a result arrives. */
    private Object await() throws Exception {
        return ScreenTexts.next(results, Duration.ofMillis(100));
    }

    private String call(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes next() return the whole body as one token.
            return s.useDelimiter("\\A").next();
        }
    }

    @Test
    public void aQrLoginConfirmedOnThePhoneLogsIn() throws Exception {
        // Registers the account the QR is later confirmed with; the reply itself is not needed.
        call(server.baseUrl() + "/api/users/register?email=qr%40example.org&nickname=Qr&password=pw1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        LoginHelper.login(activity, callback);
        // The QR URL arrives through onLoginFailure, which is why it is read as a String.
        String qrUrl = (String) await();
        assertTrue(qrUrl.startsWith(server.baseUrl() + "/api/users/qrConfirm?search_key="));

        // Not confirmed yet: the screen keeps polling and nothing logs in.
        LoginHelper.resume(activity, callback);
        // idle() runs only tasks already due without moving the clock, so no later poll can run
        // and nothing may arrive yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
        // Plays the phone's part: AccountHandler turns the QR URL into a confirm call with the
        // account's email and password.
        assertTrue(call(AccountHandler.confirmQrUrl(qrUrl, "qr@example.org", "pw1")).contains("success"));

        // await() moves the clock on, so the poll repeats until it sees the confirmation.
        ApiUserLogin login = (ApiUserLogin) await();
        // The token handed to the callback is the one Preferences now holds for the user.
        assertEquals(login.accessToken, Preferences.getUserToken(activity));
        assertTrue(Integer.parseInt(login.userInfo.userId) > 0);
    }
}
