/*
 * Loads the VIP service list through TvApi and runs login through LoginHelper. requestServices
 * stores the callback that showLogin and checkLogin later pass to LoginHelper, so it has to run
 * before them. Results arrive as an array, or as null on failure.
 */
package com.sysato.tv.vip;

import android.app.Activity;

import com.sysato.tv.models.api.user.ApiUserServices;
import com.sysato.tv.network.TvApi;
import com.sysato.tv.util.LoginHelper;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

public class VipAccountModelImpl implements VipAccountContract.VipAccountModel {

    private static String CLASS_NAME = VipAccountModelImpl.class.getCanonicalName();

    /**
     * Stays null until requestServices runs.
     */
    private VipAccountContract.LoginCallback callback;

    private ApiUserServices.ServicesBean[] services;

    @Override
    public void release() {
        LoginHelper.reset();
    }

    @Override
    public void showLogin(Activity activity) {
        LoginHelper.login(activity, callback);
    }

    @Override
    public void requestServices(VipAccountContract.LoginCallback callback) {
        this.callback = callback;
        TvApi.loadUserServices(new WebCallback() {
            @Override
            public void onResponse(WebResponse response) {
                // A missing response, missing data or unsuccessful result all report null.
                if (response != null && response.data != null) {
                    ApiUserServices apiUserServices = (ApiUserServices) response.data;
                    if (apiUserServices.isSuccess()) {
                        services = apiUserServices.services;
                        VipAccountModelImpl.this.callback.onServicesLoaded(services);
                        // The array is cleared after it is handed over, so the model keeps no
                        // copy.
                        services = null;
                        return;
                    }
                }
                VipAccountModelImpl.this.callback.onServicesLoaded(null);
            }
        });
    }

    @Override
    public void checkLogin(Activity activity) {
        LoginHelper.resume(activity, callback);
    }
}
