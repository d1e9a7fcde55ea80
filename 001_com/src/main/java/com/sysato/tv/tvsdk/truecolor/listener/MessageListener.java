/*
 * Single-method callback that is handed one message string.
 */
package com.sysato.tv.tvsdk.truecolor.listener;

public interface MessageListener {
    void onMessage(String message);
}
