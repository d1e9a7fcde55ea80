package com.sysato.tv.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.bravovio.util.PrefsUtil;
import com.bravovio.web.DnsCache;
import com.sysato.tv.listener.BundleCallback;
import com.sysato.tv.models.api.unlock.ApiTvStatusResult;
import com.sysato.tv.models.api.unlock.ApiVideoResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

/** The unlock checks against the stand-in, which never unlocks anything. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UnlockStatusHelperTest {
    private StandInServer server;
    private final LinkedBlockingQueue<Bundle> results = new LinkedBlockingQueue<>();
    private final BundleCallback callback = new BundleCallback() {
        @Override
        public void onResult(Bundle data) {
            results.add(data == null ? new Bundle() : data);
        }
    };

    @Before
    public void setUp() throws Exception {
        PrefsUtil.init(RuntimeEnvironment.getApplication());
        server = StandInServer.start(0);
        DnsCache.setOverride(server.address());
    }

    @After
    public void tearDown() {
        server.stop();
        DnsCache.setOverride(null);
    }

    private Bundle await() throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Bundle result = results.poll(20, TimeUnit.MILLISECONDS);
            if (result != null) {
                return result;
            }
        }
        throw new AssertionError("no result");
    }

    @Test
    public void aVideoStaysLockedWithATrialAndAPayLink() throws Exception {
        UnlockStatusHelper.loadVideoUnlockStatus(7, 1, callback);
        Bundle bundle = await();
        assertEquals("extra_type_video", bundle.getString("extra_type_unlock_video_status"));
        ApiVideoResult.VideoStatus status = ((ApiVideoResult) bundle.getSerializable("extra_type_video_data")).videoStatus;
        assertFalse(status.status);
        assertTrue(status.url.startsWith(server.baseUrl() + "/api/payments/page?check_code="));
        assertEquals(300, bundle.getInt("extra_player_try_see_time"));

        UnlockStatusHelper.loadTvUnlockStatus(7, callback);
        ApiTvStatusResult tv = (ApiTvStatusResult) await().getSerializable("extra_type_tv_data");
        assertEquals(0, tv.tvStatuses[0].unlockStatus);
    }
}
