/*
 * Sits between the VIP view and the model. loadServices shows loading and asks the model for
 * services. onServicesLoaded copies them into its list, gives that list to the view and hides
 * loading. Login results from the model become a user-info fetch with the access token, a
 * scan-failure dialog when no user comes back, or a QR shown from a URL.
 */
package com.sysato.tv.vip;

import android.app.Activity;

import com.sysato.tv.models.api.user.ApiUserServices;
import com.sysato.tv.tvsdk.truecolor.modules.ApiUserLogin;

import java.util.ArrayList;
import java.util.Collections;

public class VipAccountPresenter implements VipAccountContract.LoginCallback,
        VipAccountContract.VipAccountPresenterContract {

    private VipAccountContract.VipAccountModel model;
    private VipAccountContract.VipAccountView view;
    private ArrayList<ApiUserServices.ServicesBean> services = new ArrayList<>();

    VipAccountPresenter(VipAccountContract.VipAccountView view) {
        // The view receives this presenter before the view and model fields are set.
        view.onResult(this);
        this.view = view;
        model = new VipAccountModelImpl();
    }

    @Override
    public void onDone() {

    }

    @Override
    public void showPay(Activity actvity) {
        model.showLogin(actvity);
    }

    @Override
    public void onLoginSuccess(ApiUserLogin user) {
        if (user != null) {
            view.onLoginRequired(user.accessToken);
        } else {
            view.showScanFailure();
        }
    }

    @Override
    public void onLoginFailure(String url) {
        view.showQr(url);
    }

    @Override
    public void onServicesLoaded(ApiUserServices.ServicesBean[] serviceInfo) {
        // A null or empty result leaves the view unchanged and never calls showNextTitle, so
        // loading stays shown.
        if (serviceInfo != null && serviceInfo.length > 0) {
            // The same list object is refilled each time and shared with the view.
            services.clear();
            Collections.addAll(services, serviceInfo);
            view.onDataLoaded(services);
            view.showNextTitle();
        }
    }

    @Override
    public void loadServices() {
        view.showPrevTitle();
        model.requestServices(this);
    }

    @Override
    public void checkLogin(Activity activity) {
        model.checkLogin(activity);
    }

    @Override
    public void release() {
        model.release();
    }
}
