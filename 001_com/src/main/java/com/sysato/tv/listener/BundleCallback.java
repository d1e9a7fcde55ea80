/*
 * Declares one callback that passes a Bundle to the listener.
 */
package com.sysato.tv.listener;

import android.os.Bundle;

public interface BundleCallback {
    void onResult(Bundle data);
}
