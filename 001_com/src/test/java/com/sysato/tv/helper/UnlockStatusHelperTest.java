package com.sysato.tv.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.net.Uri;

import com.bravovio.util.PrefsUtil;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;
import com.sysato.tv.ScreenTexts;
import com.sysato.tv.StandIn;
import com.sysato.tv.helper.pay.PayInfoFetcher;
import com.sysato.tv.listener.BundleCallback;
import com.sysato.tv.models.api.unlock.ApiTvStatusResult;
import com.sysato.tv.models.api.unlock.ApiVideoResult;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.tvsdk.truecolor.api.AccountApi;
import com.sysato.tv.tvsdk.truecolor.modules.ApiCheckDataReset;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;

/** Unlock checks and pay QR codes against the stand-in, which never unlocks its VIP movie or takes a payment. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UnlockStatusHelperTest {
    @Rule
    public final StandIn server = new StandIn();
    private final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private final BundleCallback callback = new BundleCallback() {
        @Override
        public void onResult(Bundle data) {
            // LinkedBlockingQueue rejects null elements, so a null bundle is queued as an empty
            // one and shows up as missing keys instead of an exception on the callback thread.
            results.add(data == null ? new Bundle() : data);
        }
    };

    @Before
    public void setUp() throws Exception {
        PrefsUtil.init(RuntimeEnvironment.getApplication());
    }

    @SuppressWarnings("unchecked")
    private <T> T await() throws Exception {
        return (T) ScreenTexts.next(results, Duration.ZERO);
    }

    @Test
    public void aVipVideoStaysLockedWithATrialAndAPayLink() throws Exception {
        UnlockStatusHelper.loadVideoUnlockStatus(106, 1061, callback);
        Bundle bundle = await();
        assertEquals("extra_type_video", bundle.getString("extra_type_unlock_video_status"));
        ApiVideoResult.VideoStatus status = ((ApiVideoResult) bundle.getSerializable("extra_type_video_data")).videoStatus;
        assertFalse(status.status);
        assertTrue(status.url.startsWith(server.baseUrl() + "/api/payments/page?check_code="));
        // The trial time is given in seconds, here 300, which is five minutes.
        assertEquals(300, bundle.getInt("extra_player_try_see_time"));

        UnlockStatusHelper.loadTvUnlockStatus(106, callback);
        ApiTvStatusResult tv = (ApiTvStatusResult) this.<Bundle>await().getSerializable("extra_type_tv_data");
        // The whole series of video 106 reports unlock status 2 for its first entry.
        assertEquals(2, tv.tvStatuses[0].unlockStatus);
    }

    @Test
    public void thePayQrOfALoggedInUserLeadsToAnOrderThatStaysUnpaid() throws Exception {
        String reply;
        // The "@" in the email is sent as %40 so the query string stays valid.
        try (InputStream in = new URL(server.baseUrl()
                + "/api/users/register?email=pay%40example.org&nickname=Pay&password=pw").openStream()) {
            // The delimiter \A matches only at the start of input, so next() returns the whole
            // reply as one token.
            reply = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        Preferences.setUserToken(RuntimeEnvironment.getApplication(),
                reply.replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1"));

        PayInfoFetcher.fetchPayInfo("http://pay.example/vip", "vip", new PayInfoFetcher.PayInfoCallback() {
            @Override
            public void onPayInfoLoaded(Bundle payInfo) {
                results.add(payInfo);
            }
        });
        String payUrl = this.<Bundle>await().getString("pay_url");
        assertTrue(payUrl.startsWith(server.baseUrl() + "/api/payments/page?check_code="));

        // The order is looked up by the check_code query parameter taken from the pay link.
        AccountApi.checkOrder(Uri.parse(payUrl).getQueryParameter("check_code"), new WebCallback() {
            @Override
            public void onResponse(WebResponse response) {
                results.add(response.data);
            }
        });
        // An order status of "0" means the order was created but not paid.
        assertEquals("0", this.<ApiCheckDataReset>await().orderStatus);
    }
}
