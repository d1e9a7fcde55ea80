/*
 * Headless fragment that settles the login state when its view is created. It looks up the
 * caller's LoginListener by the registered id from its arguments and reads a stored user token. It
 * then either reports to the listener directly or validates the token with the server. Server
 * validation shows a cancelable progress dialog, and loginState records whether a validation
 * response is still wanted. Most paths end by finishing the host activity, and the listener key is
 * unregistered when the view is destroyed.
 */
package com.sysato.tv.tvsdk.truecolor.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sysato.tv.tvsdk.truecolor.api.AccountApi;
import com.sysato.tv.tvsdk.truecolor.api.TrackUploader;
import com.sysato.tv.tvsdk.truecolor.appinfo.AppInfo;
import com.sysato.tv.tvsdk.truecolor.appinfo.TcResources;
import com.sysato.tv.tvsdk.truecolor.listener.LoginListener;
import com.sysato.tv.tvsdk.truecolor.modules.ApiUserValidation;
import com.bravovio.util.PrefsUtil;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

public class LoginFragment extends BaseDialogFragment {
    public LoginFragment() {
    }

    private Activity activity;
    private int listenerId;
    /**
     * Holds 5 while validation is awaited and 0 after a cancel; only the value 5 lets a validation
     * response be handled.
     */
    private int loginState;

    /**
     * Runs when the progress dialog is cancelled: it reports a null login result to the listener,
     * if still registered, and finishes the activity.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            loginState = 0;
            LoginListener listener = getLoginListener(listenerId);
            if (listener != null) {
                listener.onLoginResult((String) null);
            }
            activity.finish();
        }
    };
    private boolean shouldLogin = true;

    private void checkLoginState() {
        // Token 不为空，直接进行登录流程
        String token = PrefsUtil.get(activity, "user_token", null);
        if (token != null) {
            // With a token but no app key, no server check is made: the listener gets status 0 and
            // a success event is tracked.
            if (TextUtils.isEmpty(AppInfo.appKey)) {
                LoginListener listener = getLoginListener(listenerId);
                if (listener != null) {
                    listener.onLoginStatus(0);
                    TrackUploader.trackEvent(activity.getApplicationContext(), null, "sdk_login_success");
                }
                activity.finish();
                return;
            }
            requestUserValidation();
            // Token 为空，直接返回，需要再次登陆。
        } else {
            // Without a stored token, the listener gets a null result; this branch does not finish
            // the activity.
            LoginListener listener = getLoginListener(listenerId);
            if (listener != null) {
                listener.onLoginResult((String) null);
            }
        }
    }

    private void saveGameToken(String value) {
        PrefsUtil.put(activity, "game_user_token", value);
    }

    private void requestUserValidation() {
        loginState = 5;
        // When AppInfo.checkTabletDevice returns false, only a toast is shown; no request is sent
        // and loginState stays 5.
        if (!AppInfo.checkTabletDevice(activity)) {
            Toast.makeText(activity, TcResources.getLocalizedString(activity, "not_net_connected"), Toast.LENGTH_SHORT).show();
            return;
        }
        showProgress(TcResources.getLocalizedString(activity, "connect_server"), true, cancelListener);
        AccountApi.validateKankanLogin(activity, new WebCallback() {
            @Override
            public void onResponse(WebResponse webResponse) {
                dismissProgress();
                // a cancel resets the state, so late responses are ignored
                if (loginState == 5) {
                    Object data = webResponse.data;
                    String tip = null;
                    if (data != null && data instanceof ApiUserValidation) {
                        ApiUserValidation rv = (ApiUserValidation) data;
                        // A success with validation data passes the access token to the listener,
                        // stores the game token under game_user_token and finishes.
                        if (rv.isSuccess() && rv.validationData != null) {
                            LoginListener listener = getLoginListener(listenerId);
                            if (listener != null) {
                                listener.onLoginResult(rv.validationData.accessToken);
                                TrackUploader.trackEvent(activity.getApplicationContext(), null, "sdk_login_success");
                            }
                            saveGameToken(rv.validationData.gameToken);
                            activity.finish();
                            return;

                        } else {
                            // On failure, the stored game token is cleared and the server message
                            // becomes the result passed below. A response whose data is not
                            // ApiUserValidation yields a null result.
                            PrefsUtil.put(activity, "game_user_token", null);
                            tip = rv.message;
                        }
                    }
                    LoginListener listener = getLoginListener(listenerId);
                    if (listener != null) {
                        listener.onLoginResult(tip);
                    }
                    activity.finish();
                }
            }
        });
    }

    private LoginListener getLoginListener(int listenerId) {
        return (LoginListener) getPendingObject(listenerId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackUploader.trackEvent(activity.getApplicationContext(), null, "sdk_login_into");
        Bundle args = getArguments();
        if (args != null) {
            listenerId = args.getInt("listener_id", -1);
        }
        checkLoginState();
        return null;
    }

    @Override
    public void onDestroyView() {
        // Removes this fragment's listener from the shared registry, so later lookups with this
        // key return nothing.
        unregisterPending(listenerId);
        super.onDestroyView();
    }
}
