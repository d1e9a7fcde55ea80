/*
 * Defines how the VIP screen's parts talk to each other. The view gets its presenter through
 * ResultCallback and receives data, QR and login events. The presenter forwards the view's
 * requests to the model. The model reports back through LoginCallback, which the presenter
 * implements.
 */
package com.sysato.tv.vip;

import android.app.Activity;

import com.sysato.tv.activity.base.Callback;
import com.sysato.tv.activity.base.ResultCallback;
import com.sysato.tv.models.api.user.ApiUserServices;
import com.sysato.tv.tvsdk.truecolor.modules.ApiUserLogin;

import java.util.ArrayList;

public interface VipAccountContract {
    interface VipAccountPresenterContract extends Callback {
        void showPay(Activity activity);

        void loadServices();

        void checkLogin(Activity activity);

        void release();
    }

    interface VipAccountView extends ResultCallback<VipAccountContract.VipAccountPresenterContract> {
        void onDataLoaded(ArrayList title);

        void showQr(String url);

        void onLoginRequired(String url);

        void showPrevTitle();

        void showNextTitle();

        void showScanFailure();
    }

    interface VipAccountModel {
        void release();

        void showLogin(Activity activity);

        void requestServices(LoginCallback callback);

        void checkLogin(Activity activity);
    }

    interface LoginCallback {
        void onLoginSuccess(ApiUserLogin user);

        void onLoginFailure(String url);

        /**
         * The implementation passes null when the request fails or the response is not a success.
         */
        void onServicesLoaded(ApiUserServices.ServicesBean[] serviceInfo);
    }

}
