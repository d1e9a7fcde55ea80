/*
 * Groups the three roles of a login screen. The action starts a login from four text fields, and
 * the view shows per-field errors, loading and the outcome. The model validates the fields and
 * performs the login, reporting through its nested callback. The view also receives the action
 * object through ResultCallback, which is how it gets something to call startLogin on.
 */
package com.sysato.tv.tvsdk.truecolor.callback.login;

import com.sysato.tv.tvsdk.truecolor.callback.ResultCallback;
import com.sysato.tv.tvsdk.truecolor.modules.ApiUserLogin;

public class LoginContract {
    public interface LoginAction{
        void startLogin(String name,String account,String ps1,String ps2);
    }

    public interface LoginView extends ResultCallback<LoginAction>{
        void showFirstFieldEmpty();
        void showSecondFieldEmpty();
        void showThirdFieldEmpty();
        void showFourthFieldInvalid();
        void showLoading();
        void hideLoading();
        void onLoginSuccess(ApiUserLogin login);
        void showError(String msg);
    }

    public interface LoginModel{
        interface LoginModelCallback{
            void onFirstFieldEmpty();
            void onSecondFieldEmpty();
            void onThirdFieldEmpty();
            void onFourthFieldInvalid();
            void onLoginSuccess(ApiUserLogin login);
            void onLoginError(String error);
        }
        void login(String name,String account,String ps1,String ps2,LoginModelCallback callback);
    }
}
