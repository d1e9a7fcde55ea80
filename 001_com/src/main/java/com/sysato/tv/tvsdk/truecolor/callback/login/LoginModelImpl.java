package com.sysato.tv.tvsdk.truecolor.callback.login;

import android.text.TextUtils;

import com.sysato.tv.tvsdk.truecolor.api.AccountApi;
import com.sysato.tv.tvsdk.truecolor.appinfo.AppInfo;
import com.sysato.tv.tvsdk.truecolor.modules.ApiUserLogin;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

public class LoginModelImpl implements LoginContract.LoginModel{
    /**
     * Replaced on every login call, so responses to an earlier request reach the latest callback.
     */
    private LoginModelCallback callback;

    /**
     * ps2 is not sent; it only has to match ps1 during validation.
     */
    private void requestLogin(String name,String account,String ps1){
        AccountApi.loginWithEmail(account, name, ps1, new WebCallback() {
            @Override
            public void onResponse(WebResponse webResponse) {
                String loginMsg = "";
                if(webResponse != null && webResponse.data instanceof ApiUserLogin){
                    ApiUserLogin apiUserLogin= (ApiUserLogin) webResponse.data;

                    // Success is reported only with a non-empty access token and when
                    // AppInfo.hasAppKey is false; a success without a token is reported as an error.
                    if(apiUserLogin.isSuccess()){
                        if(!TextUtils.isEmpty(apiUserLogin.accessToken)){
                            if(!AppInfo.hasAppKey){
                                callback.onLoginSuccess(apiUserLogin);
                            }
                            return;
                        }
                    }else{
                        loginMsg= apiUserLogin.message;
                    }
                }
                // Reached for a null or unexpected response, a success without a token and a
                // failure without a message; the fixed fallback text is used then.
                if(TextUtils.isEmpty(loginMsg))
                    loginMsg = "请求网络失败";
                callback.onLoginError(loginMsg);
            }
        });
    }


    @Override
    public void login(String name, String account, String ps1, String ps2, LoginModelCallback callback) {
        if(callback == null)
            return;
        this.callback = callback;
        // Checked in field order; only the first failing check is reported.
        if (TextUtils.isEmpty(name)) {
            callback.onFirstFieldEmpty();
            return;
        } else if (TextUtils.isEmpty(account)) {
            callback.onSecondFieldEmpty();
            return;
        } else if (TextUtils.isEmpty(ps1)) {
            callback.onThirdFieldEmpty();
            return;
        } else if (TextUtils.isEmpty(ps2)) {
            callback.onFourthFieldInvalid();
            return;
        } else if (!ps1.equals(ps2)) {
            callback.onFourthFieldInvalid();
            return;
        }
        requestLogin(name, account, ps1);
    }
}
