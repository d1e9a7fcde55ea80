/*
 * Fetches the signed-in user's profile, stores it in Preferences and reports the outcome to a
 * UserInfoCallback. It also clears stored user state and starts or stops CheckUserInfoService. The
 * intent used to start the service is kept in a static field so a later stop can reuse it.
 */
package com.sysato.tv.helper;

import android.content.Context;
import android.content.Intent;

import com.sysato.tv.models.api.user.ApiUserProfile;
import com.sysato.tv.network.TvApi;
import com.sysato.tv.services.CheckUserInfoService;
import com.sysato.tv.settings.Preferences;
import com.bravovio.util.PrefsUtil;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

public class UserInfoSyncService {
    private static String TAG = UserInfoSyncService.class.getCanonicalName();

    private static Intent checkServiceIntent;

    /**
     * Clears the user record and the video cache, turns off the favourite flag, resets the
     * favourite count to 0, and writes a null token last.
     */
    public static void clearUserState(Context context) {
        Preferences.clearUser(context);
        VideoRepository.clearVideoCache(context);
        PrefsUtil.putBoolean("is_open_favorite", false);
        PrefsUtil.putInt("favorite_num", 0);
        Preferences.setUserToken(context, null);
    }

    public static void fetchUserInfo(final Context context, final UserInfoCallback callback) {
        TvApi.loadUserProfile(new WebCallback() {

            @Override
            public void onResponse(WebResponse response) {
                // A null context or a response with no data falls through to onFailed(null).
                // Success also needs a non-null userInfo, which is saved before the callback runs.
                if (context != null && response != null && response.data != null) {
                    ApiUserProfile profile = (ApiUserProfile) response.data;
                    if (profile.isSuccess() && profile.userInfo != null) {
                        saveUserInfo(context, profile.userInfo);
                        if (callback != null) {
                            callback.onSuccess(profile.userInfo);
                        }
                        return;
                    } else {
                        // The server's message is passed on when present, otherwise null.
                        String message = null;
                        if (profile.message != null) {
                            message = profile.message;
                        }
                        if (callback != null) {
                            callback.onFailed(message);
                        }
                        return;
                    }
                }
                if (callback != null) {
                    callback.onFailed((String) null);
                }
            }
        });
    }

    public static void startCheckService(Context context) {
        checkServiceIntent = new Intent(context, CheckUserInfoService.class);
        context.startService(checkServiceIntent);
    }

    private static void saveUserInfo(Context context, ApiUserProfile.UserInfo userInfo) {
        if (userInfo != null) {
            Preferences.saveUserInfo(context, userInfo);
        }
    }

    public static void stopCheckService(Context context) {
        // If startCheckService never ran in this process, there is no intent and nothing is
        // stopped.
        if (checkServiceIntent != null) {
            context.stopService(checkServiceIntent);
        }
    }

    public interface UserInfoCallback {
        public void onSuccess(ApiUserProfile.UserInfo userInfo);

        public void onFailed(String msg);
    }
}
