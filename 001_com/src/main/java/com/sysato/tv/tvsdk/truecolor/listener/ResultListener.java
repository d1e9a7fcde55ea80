/*
 * Two-method callback that reports only whether an operation succeeded or failed.
 */
package com.sysato.tv.tvsdk.truecolor.listener;

public interface ResultListener {
    void onSuccess();

    void onFailure();
}
