package com.sysato.tv.tvsdk.truecolor.pay;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the billing module that would hand out the PayHandler. No billing service exists
 * here, so the handler it gives never takes a payment: every purchase fails and is dismissed,
 * and nothing is ever paid.
 */
public class PayHandlerLoader {

    public interface PayHandlerCallback {
        void onLoaded(PayHandler handler);
    }

    public static void load(PayHandlerCallback callback) {
        callback.onLoaded(new UnpaidHandler());
    }

    private static class UnpaidHandler implements PayHandler {

        @Override
        public void start(Activity activity, PayEventListener listener) {
            listener.onPayFailed("billing unavailable");
            listener.onPayDismissed();
        }

        @Override
        public void pay(Activity activity, int itemId, String extraData, PayEventListener listener) {
            start(activity, listener);
        }

        @Override
        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            return false;
        }

        @Override
        public void release() {
        }
    }
}
