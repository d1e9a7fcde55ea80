package com.sysato.tv.tvsdk.truecolor.listener;

import android.app.Activity;

/**
 * Login result listener. A success carries the user id (int) and ends in onCodeReceived; a failure
 * or message carries a String (null when cancelled) and ends in onTokenReceived.
 */
public abstract class LoginListener {

    public void onCodeReceived(int code) {
    }

    public void onTokenReceived(String message) {
    }

    public void attach(Activity activity) {
    }

    public void onSuccess(int userId) {
        onCodeReceived(userId);
    }

    public void onResult(int userId) {
        onCodeReceived(userId);
    }

    public void onLoginStatus(int userId) {
        onCodeReceived(userId);
    }

    public void onResult(String message) {
        onTokenReceived(message);
    }

    public void onLoginResult(String message) {
        onTokenReceived(message);
    }
}
