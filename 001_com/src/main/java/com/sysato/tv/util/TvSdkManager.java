/*
 * Bridges SDK login, payment and error callbacks to app-level listeners held in static fields.
 * init must run first: it stores the login listener and the application context that loginCallback
 * relies on, then starts the SDK if connected. Payment and error events are forwarded to the
 * static callback field. login, for a user already marked logged in, logs out of both the SDK and
 * the account helper.
 */
package com.sysato.tv.util;

import android.app.Activity;
import android.content.Context;

import com.sysato.tv.settings.Preferences;
import com.sysato.tv.tvsdk.truecolor.TrueColorAccount;
import com.sysato.tv.tvsdk.truecolor.TrueColorSdk;
import com.sysato.tv.tvsdk.truecolor.listener.ItemListener;
import com.sysato.tv.tvsdk.truecolor.listener.LoginListener;
import com.sysato.tv.tvsdk.truecolor.listener.PaymentItemsListener;
import com.bravovio.account.AccountHelper;

public class TvSdkManager {
	private static final String TAG = "y";


    /**
     * Holds the application context rather than the activity, so the static field keeps no
     * activity alive; it is null until init runs.
     */
    private static Context mContext;
    private static TvSdkLoginListener onTvSdkLoginListener;
    private static TvSdkCallback callback;

    public interface TvSdkLoginListener{

        void onTokenReceived(String token);
        void onCodeReceived(int code);
        void onLoggedIn();

    }
    public interface TvSdkCallback{
        void onReady();
        void onAccountsChanged(TrueColorAccount[] accounts);
        void onError(int code, String message);
        void onWarning(int code, String message);
    }


    /**
     * Both methods dereference mContext and onTvSdkLoginListener, so they must not fire before
     * init. A received token first clears the stored user and only then reaches the listener.
     */
    private static LoginListener loginCallback = new LoginListener() {
        @Override
        public void onCodeReceived(int code) {
            super.onCodeReceived(code);
            Preferences.setUserToken(mContext,Preferences.getUserToken(mContext));
            onTvSdkLoginListener.onCodeReceived(code);
        }

        @Override
        public void onTokenReceived(String token) {
            super.onTokenReceived(token);
            Preferences.clearUser(mContext.getApplicationContext());
            onTvSdkLoginListener.onTokenReceived(token);
        }
    };

    /**
     * Passes ready and account-change events to callback unchanged.
     */
    private static PaymentItemsListener sdkCallback = new PaymentItemsListener() {
        @Override
        public void onReady() {
            callback.onReady();
        }
        
        @Override
        public void onAccountsChanged(TrueColorAccount[] accounts) {
            callback.onAccountsChanged(accounts);
        }
    };

    /**
     * onMessage events are dropped; errors and warnings are passed to callback.
     */
    private static ItemListener sdkErrorCallback = new ItemListener() {
        @Override
        public void onError(int code, String message) {
            callback.onError(code, message);
        }
        
        @Override
        public void onMessage(int code, String message) {
        }
        
        @Override
        public void onWarning(int code, String message) {
            callback.onWarning(code, message);
        }
    };


    public static void init(Activity activity,TvSdkLoginListener loginListener){
        try {
            onTvSdkLoginListener = loginListener;
        } catch (Exception e) {
            throw new ClassCastException(" must implement OnTvSdkLoginListener");
        }
        mContext = activity.getApplicationContext();
        TrueColorSdk.startIfConnected(activity,loginCallback);
    }

    /**
     * Acts only when preferences say a user is logged in. It then logs out of the SDK, calls
     * onLoggedIn on the listener, and logs out the account helper, in that order.
     */
    public static void login(Activity activity,TvSdkLoginListener loginListener){
        if (!Preferences.isLoggedIn(activity)) return ;
        try {
            onTvSdkLoginListener = loginListener;
        } catch (Exception e) {
            throw new ClassCastException(" must implement OnTvSdkLoginListener");
        }
        TrueColorSdk.logout(activity);
        onTvSdkLoginListener.onLoggedIn();
        AccountHelper.logout(activity);
    }

}
