package com.bravovio.account;

import android.app.Activity;

import com.bravovio.account.model.ApiUsersAuthorizationResult;

/**
 * Stand-in for the account-authorization service, which would hand over an account already
 * signed in through another app of the same maker. There is no such service here: every check
 * answers unauthorized, so the login screen always asks the user to sign in.
 */
public class AccountAuthorization {

    public interface AuthorizationCallback {
        void onUnauthorized();

        void onAuthorized(ApiUsersAuthorizationResult.AccountInfo account);

        void onCancelled();
    }

    public static void checkAuthorization(Activity activity, AuthorizationCallback callback) {
        if (callback != null) {
            callback.onUnauthorized();
        }
    }
}
