package com.sysato.tv.tvsdk.truecolor.pay;

import android.app.Activity;
import android.content.Intent;

/**
 * A billing method: start runs the whole purchase flow, pay buys one item.
 */
public interface PayHandler {
    void start(Activity activity, PayEventListener listener);

    void pay(Activity activity, int itemId, String extraData, PayEventListener listener);

    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    void release();
}
