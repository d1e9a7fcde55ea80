/*
 * Drives a sign-in through TvSdkManager and, once a code arrives, fetches the user profile, saves
 * the account, starts favourite sync and restarts the check service. Each sync call sets the
 * listener and favourite callback as instance fields before starting TvSdkManager, and
 * profileCallback and userInfoCallback read them when the SDK or the profile request answers, so
 * one manager serves one sync at a time. appContext is static and set by create, which must run
 * before any callback uses it.
 */
package com.sysato.tv.helper;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;

import com.sysato.tv.listener.ActionListener;
import com.sysato.tv.models.api.user.ApiUserProfile;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.LogUtil;
import com.sysato.tv.util.TvSdkManager;
import com.bravovio.SdkApplication;
import com.bravovio.account.AccountHelper;

public class ProfileSyncManager {
    private static String TAG = ProfileSyncManager.class.getCanonicalName();

    private static Context appContext;
    private ProfileSyncListener listener;
    private ActionListener favouriteCallback;

    private static int pendingCount = 0;
    private static SparseArray<Object> cache = new SparseArray<Object>();

    private TvSdkManager.TvSdkLoginListener profileCallback = new TvSdkManager.TvSdkLoginListener() {
        // Reports completion first, then clears the stored user state and stops the check service.
        @Override
        public void onLoggedIn() {
            listener.onComplete();
            UserInfoSyncService.clearUserState(SdkApplication.getInstance());
            UserInfoSyncService.stopCheckService(appContext);
        }

        @Override
        public void onCodeReceived(int code) {
            if (favouriteCallback != null) {
                favouriteCallback.onDone();
            }
            UserInfoSyncService.fetchUserInfo(appContext, userInfoCallback);
        }

        @Override
        public void onTokenReceived(String token) {
            // The token string is passed to onFailed as its message.
            listener.onFailed(token);
        }
    };

    public static ProfileSyncManager create(Context context) {
        appContext = context;
        return new ProfileSyncManager();
    }

    public void syncProfile(Activity activity, ProfileSyncListener listener) {
        this.listener = listener;
        this.favouriteCallback = null;
        TvSdkManager.init(activity, profileCallback);
    }

    public void syncProfileWithFavourites(final Activity activity, ProfileSyncListener listener, ActionListener callback) {
        this.listener = listener;
        this.favouriteCallback = callback;
        TvSdkManager.init(activity, profileCallback);
    }

    /**
     * Unlike the two sync methods, this calls TvSdkManager.login instead of init, and with no
     * favourite callback.
     */
    public void cancelSync(Activity activity, ProfileSyncListener listener) {
        this.listener = listener;
        this.favouriteCallback = null;
        TvSdkManager.login(activity, profileCallback);
    }


    private UserInfoSyncService.UserInfoCallback userInfoCallback = new UserInfoSyncService.UserInfoCallback() {
        @Override
        public void onSuccess(ApiUserProfile.UserInfo userInfo) {
            // Integer.parseInt throws NumberFormatException if userId is not a decimal int, and
            // then none of the steps below run.
            int uid = Integer.parseInt(userInfo.userId);
            LogUtil.logMessage(TAG, "onUserProfileSuccess: 同步收藏");
            // sync favourites
            FavouriteSyncHelper.syncFavourites(appContext);

            AccountHelper.saveAccount(appContext, userInfo.userId, userInfo.nickname, userInfo.imageUrl, Preferences.getUserToken(appContext));
            if(listener != null) listener.onSuccess(uid);

            UserInfoSyncService.startCheckService(appContext);
        }

        @Override
        public void onFailed(String msg) {
            if (listener != null) {
                LogUtil.logMessage(TAG, "onUserProfileFailed ...");
                listener.onFailed(msg);
            }
            UserInfoSyncService.startCheckService(appContext);
        }
    };

    public interface ProfileSyncListener {
        public void onSuccess(int userId);
        public void onFailed(String msg);
        public void onComplete();
    }

}
