/*
 * Gets either pay info strings with extra data, or an error message.
 */
package com.sysato.tv.tvsdk.truecolor.listener;

import com.sysato.tv.tvsdk.truecolor.modules.ExtraStringHolder;

public interface PayListener {
    void onPayInfo(ExtraStringHolder strings, String extraData);

    void onPayError(String message);
}
