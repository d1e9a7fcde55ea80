/*
 * Mediates between a login view and LoginModelImpl. startLogin shows loading and passes the four
 * fields to the model. Each model callback hides loading before forwarding the matching outcome to
 * the view. The constructor hands itself to the view as its LoginAction before the view and model
 * fields are stored.
 */
package com.sysato.tv.tvsdk.truecolor.callback.login;

import com.sysato.tv.tvsdk.truecolor.modules.ApiUserLogin;

public class LoginController implements LoginContract.LoginAction {
    LoginContract.LoginView view;
    LoginContract.LoginModel model;

    public LoginController(LoginContract.LoginView view) {
        // Gives the controller to the view as its LoginAction; the view and model fields are
        // assigned only after this call returns.
        view.onResult(this);
        this.view=view;
        model=new LoginModelImpl();
    }

    @Override
    public void startLogin(String name, String account, String ps1, String ps2) {
        view.showLoading();
        model.login(name, account, ps1, ps2, modelCallback);
    }

    /**
     * Every branch hides loading first, so the indicator shown by startLogin is cleared whatever
     * the outcome.
     */
    private LoginContract.LoginModel.LoginModelCallback modelCallback=new LoginContract.LoginModel.LoginModelCallback() {
        @Override
        public void onFirstFieldEmpty() {
            view.hideLoading();
            view.showFirstFieldEmpty();
        }

        @Override
        public void onSecondFieldEmpty() {
            view.hideLoading();
            view.showSecondFieldEmpty();
        }

        @Override
        public void onThirdFieldEmpty() {
            view.hideLoading();
            view.showThirdFieldEmpty();
        }

        @Override
        public void onFourthFieldInvalid() {
            view.hideLoading();
            view.showFourthFieldInvalid();
        }

        @Override
        public void onLoginSuccess(ApiUserLogin webResponse) {
            view.hideLoading();
            view.onLoginSuccess(webResponse);
        }

        @Override
        public void onLoginError(String error) {
            view.hideLoading();
            view.showError(error);

        }


    };
}
