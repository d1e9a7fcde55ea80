package com.bravovio.ad.vendors;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.bravovio.ad.AdBase;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdRegistry;
import com.bravovio.ad.AdVendor;
import com.bravovio.ad.annotation.Marker;

/**
 * VAST video adapter for vendor 31 ("advast"), which serves every "<name>-vast-pre" item of the
 * config under the vendor name passed in the "vast_vendor" extra. It supports type 3 and the
 * video splash (type 4, which WelcomeActivity finds as a VastVideoView). It is the pre-roll VAST
 * adapter under another vendor: the key and the extras are parsed the same way, and the ad is
 * requested right away.
 */
@Marker
public class AdVast extends AdPixelPre {
    static {
        AdRegistry.registerAdapter(AdRegistry.getVendorName(31), new Factory());
    }

    private static class Factory extends AdVendor {

        @Override
        public AdBase createAdView(int adType, String adKey, Bundle args,
                                   Activity activity, ViewGroup parentLayout, AdListener2 adListener) {
            if (adType == 3 || adType == 4) {
                return new AdVast(adKey, args, activity, adListener);

            }
            return null;
        }
    }

    AdVast(String adKey, Bundle args, Activity activity, AdListener2 adListener) {
        super(31, vastVendor(args), adKey, args, activity, adListener);
    }

    private static String vastVendor(Bundle args) {
        String vastVendor = getBundleString(args, "vast_vendor");
        return vastVendor != null ? vastVendor : AdRegistry.getVendorName(31);
    }
}
