/*
 * Declares a single no-argument callback, onDone, for use as a listener.
 */
package com.sysato.tv.listener;

public interface ActionListener {
    public void onDone();
}
