/*
 * Keeps the signed-in account as four string entries of the "account" preferences file through
 * PrefsUtils, and blanks the same four keys on sign-out; logout does nothing beyond clearAccount.
 */
package com.bravovio.account;

import android.content.Context;

import com.bravovio.account.utils.PrefsUtils;

/**
 * The signed-in account (id, name, avatar, token), kept in its own preferences file.
 */
public class AccountHelper {
    private static final String PREFS_NAME = "account";

    public static void saveAccount(Context context, String userId, String name, String avatarUrl, String token) {
        PrefsUtils.putString(context, PREFS_NAME, "user_id", userId);
        PrefsUtils.putString(context, PREFS_NAME, "nickname", name);
        PrefsUtils.putString(context, PREFS_NAME, "avatar_url", avatarUrl);
        PrefsUtils.putString(context, PREFS_NAME, "token", token);
    }

    /**
     * Resets exactly the keys that saveAccount writes, so a key added to one method has to be
     * added to the other or it outlives the sign-out.
     */
    public static void clearAccount(Context context) {
        PrefsUtils.resetString(context, PREFS_NAME, "user_id");
        PrefsUtils.resetString(context, PREFS_NAME, "nickname");
        PrefsUtils.resetString(context, PREFS_NAME, "avatar_url");
        PrefsUtils.resetString(context, PREFS_NAME, "token");
    }

    public static void logout(Context context) {
        clearAccount(context);
    }
}
