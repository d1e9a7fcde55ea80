/*
 * Checks AdRegistry's weighted vendor choice and its show throttling through its static methods.
 * The tests run under Robolectric so a real application Context is available. Each test loads a
 * small JSON config under its own keys, with an interstitial interval and three vendors that
 * differ in weight and landscape support.
 */
package com.bravovio.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.bravovio.ad.modules.ApiSitesResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdRegistryTest {

    /**
     * Vendors: a with weight 0 and landscape support, b with weight 3 and no landscape support, c
     * with weight 1 and landscape support; interval sets the interstitial interval.
     */
    private static ApiSitesResult config(int interval) {
        return new ApiSitesResult("{\"intervals\":{\"interstitial\":" + interval + "},"
                + "\"vendors\":{\"interstitial\":["
                + "{\"vendor\":\"a-vast-pre\",\"weight\":0,\"is_landscape_support\":true},"
                + "{\"vendor\":\"b-vast-pre\",\"weight\":3,\"is_landscape_support\":false},"
                + "{\"vendor\":\"c-vast-pre\",\"weight\":1,\"is_landscape_support\":true}]}}");
    }

    @Test
    public void weightedPickFollowsWeightsAndFilters() {
        AdRegistry.setConfig("pick", config(0));
        int b = 0;
        // 4000 draws keep the 2800..3200 window wide enough for random spread around 3000.
        for (int i = 0; i < 4000; i++) {
            String vendor = AdRegistry.selectItemForKeyExcluding("pick", 3, null, 0).vendor;
            assertFalse("a weight of 0 is never drawn", vendor.equals("a-vast-pre"));
            if (vendor.equals("b-vast-pre")) {
                b++;
            }
        }
        // weight 3 of 4: about 3000 of 4000 draws
        assertTrue("b drawn " + b + " times", b > 2800 && b < 3200);

        // Excluding b leaves c as the only vendor with a weight above zero.
        assertEquals("c-vast-pre", AdRegistry.selectItemForKeyExcluding("pick", 3,
                Collections.singletonList("b-vast-pre"), 0).vendor);
        // landscape only (flag 1) leaves c; VAST items are annotated, so flag 32 leaves nothing
        assertEquals("c-vast-pre", AdRegistry.selectItemForKeyExcluding("pick", 3, null, 1).vendor);
        assertNull(AdRegistry.selectItemForKeyExcluding("pick", 3, null, 32));
        // Type 1 yields nothing from this config, while type 3 draws from it.
        assertNull(AdRegistry.selectItemForKeyExcluding("pick", 1, null, 0));
    }

    @Test
    public void intervalThrottlesShowsPerKeyAndType() {
        Context context = RuntimeEnvironment.getApplication();
        AdRegistry.setConfig("throttle", config(60));
        // Nothing has been recorded yet for this key, so the first check allows a show.
        assertTrue(AdRegistry.shouldShowAd(context, "throttle", 3));

        AdRegistry.recordAdShown(context, "throttle", 3);
        assertFalse(AdRegistry.shouldShowAd(context, "throttle", 3));
        // another key keeps its own time
        AdRegistry.setConfig("other", config(60));
        assertTrue(AdRegistry.shouldShowAd(context, "other", 3));

        // The test expects an interval of -1 to turn showing off.
        AdRegistry.setConfig("off", config(-1));
        assertFalse(AdRegistry.shouldShowAd(context, "off", 3));
        // A different type on the throttled key is refused as well.
        assertFalse(AdRegistry.shouldShowAd(context, "throttle", 5));
    }
}
