/*
 * Drives login through the TrueColor SDK, then polls AccountApi until the cached token is
 * confirmed. login stores the callback and either reuses the cached user id or registers an SDK
 * listener that fills cachedUserId and cachedToken. resume records the activity, the callback and
 * a start time, then calls checkLogin. After each unsuccessful response, checkLogin schedules
 * another check through refreshHandler every 2.5 seconds until three minutes pass or pause is
 * called. All state is static, so one login flow is shared, and reset clears the cached
 * credentials and any pending check.
 */
package com.sysato.tv.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.sysato.tv.settings.Preferences;
import com.sysato.tv.tvsdk.truecolor.TrueColorSdk;
import com.sysato.tv.tvsdk.truecolor.api.AccountApi;
import com.sysato.tv.tvsdk.truecolor.listener.LoginInfoCallback;
import com.sysato.tv.tvsdk.truecolor.modules.ApiUserLogin;
import com.sysato.tv.tvsdk.truecolor.modules.ExtraStringHolder;
import com.sysato.tv.vip.VipAccountContract;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

public class LoginHelper {

    private static final String TAG = LoginHelper.class.getCanonicalName();
    private static String cachedUserId = "";
    private static String cachedToken = "";
    private static long lastRequestTime = 0;
    private static Activity activity;
    private static boolean paused = false;

    private static VipAccountContract.LoginCallback vipCallback;
    /**
     * Bound to the main looper, so every re-check starts on the UI thread; message 0 is the only
     * one it acts on.
     */
    private static Handler refreshHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Clears anything else queued, so repeated schedules do not pile up into several
                // parallel checks.
                refreshHandler.removeCallbacksAndMessages(null);

                // An empty token is filtered again inside checkLogin.
                if (cachedToken != null) {
                    checkLogin();
                }
            }
        }
    };

    public static void reset() {
        cachedUserId = "";
        cachedToken = "";

        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 登录功能的逻辑
     */
    private static void fetchUserInfo(Activity activity) {
        // An empty cached id means no SDK result has been kept yet, so a listener is registered;
        // otherwise the cached id goes straight to the callback without contacting the SDK.
        if (TextUtils.isEmpty(cachedUserId)) {
            TrueColorSdk.registerListener(activity, new LoginInfoCallback() {

                @Override
                public void onResult(ExtraStringHolder result) {
                    vipCallback.onLoginFailure(result.value1);
                    // Storing the token here lets a later checkLogin, started by resume or by the
                    // handler, query the server.
                    cachedUserId = result.value1;
                    cachedToken = result.value2;
                }
            });
        } else {
            vipCallback.onLoginFailure(cachedUserId);
        }
    }

    /**
     * 登录功能的入口
     */
    public static void login(Activity activity, VipAccountContract.LoginCallback callback) {
        vipCallback = callback;
        fetchUserInfo(activity);
    }

    /**
     * 停止登录状态轮询
     */
    public static void pause() {
        paused = true;
        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 登录状态监听
     */
    public static void resume(Activity activity, VipAccountContract.LoginCallback callback) {
        LoginHelper.activity = activity;
        vipCallback = callback;
        paused = false;
        lastRequestTime = System.currentTimeMillis();
        checkLogin();
    }


    /**
     * 获取到token 再请求登录检测接口
     **/
    private static void checkLogin() {
        // With no token nothing is requested and nothing is rescheduled, so polling begins only
        // once the SDK listener has filled cachedToken.
        if (!TextUtils.isEmpty(cachedToken)) {
            AccountApi.checkLoginStatus(cachedToken, new WebCallback() {

                @Override
                public void onResponse(WebResponse rsp) {
                    if (rsp != null) {
                        if (rsp.data instanceof ApiUserLogin) {
                            ApiUserLogin login = (ApiUserLogin) rsp.data;
                            String token = login.accessToken;
                            // A successful check ends polling: the new token is saved and reported
                            // when it is non-empty and an activity is set, and the return skips
                            // rescheduling in every case.
                            if (login.isSuccess()) {
                                if (!TextUtils.isEmpty(token) && activity != null) {
                                    Preferences.setUserToken(activity, token);
                                    vipCallback.onLoginSuccess(login);
                                }
                                return;
                            }
                        }
                    }
                    // 三分钟内未登录成功则继续轮询
                    if (System.currentTimeMillis() - lastRequestTime < 3 * 60 * 1000) {
                        // The window is measured from resume's lastRequestTime: 3*60*1000 =
                        // 180,000 ms at 2,500 ms per retry allows at most about 72 retries, fewer
                        // once request time is counted.
                        if (refreshHandler != null && !paused) {
                            refreshHandler.sendEmptyMessageDelayed(0, 2500);
                        }
                    } else {
                        // Once the window has passed, the success callback receives null instead
                        // of a login object.
                        vipCallback.onLoginSuccess((ApiUserLogin) null);
                    }

                }
            });
        }
    }
}
