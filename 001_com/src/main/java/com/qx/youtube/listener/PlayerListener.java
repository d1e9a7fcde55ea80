/*
 * Callbacks for player events. JsBridge calls every one except onPlayerRestart, passing time as
 * whole seconds and the other values as strings.
 */
package com.qx.youtube.listener;

public interface PlayerListener {

    void onTimeUpdate(double seconds);
    
    void onStateChange(String state);

    void onQualityChange(String quality);

    void onRateChange(String rate);

    void onPlayerError(String error);

    void onPlayerRestart();

    void onApiChange(String apiChange);
    
    void onReady(String data);
    
    void onLog(String data);
}
