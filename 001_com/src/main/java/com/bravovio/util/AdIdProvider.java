package com.bravovio.util;

import android.content.Context;

/**
 * The advertising id of the device. It comes from an outside ad-id service that this build does
 * not have, so there is never an id: getAdIdInfo answers null (callers handle null).
 */
public class AdIdProvider {

    public static AdIdInfo getAdIdInfo(Context context) throws Exception {
        return null;
    }

    public static class AdIdInfo {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public AdIdInfo(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
