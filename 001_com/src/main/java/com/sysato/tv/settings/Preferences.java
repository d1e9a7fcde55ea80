/*
 * Wraps preference reads and writes under fixed keys for the app version, the login token and
 * account profile, and playback settings. lastUid, lastAccessToken and userLine are also mirrored
 * in static fields that init loads and their setters keep in step, so init must run before those
 * fields are read. The login token is pushed into ClientInfo both at init and on each setUserToken
 * call, and isLoggedIn combines the token with the stored user id.
 */
package com.sysato.tv.settings;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.sysato.tv.models.api.user.ApiUserProfile;
import com.sysato.tv.util.DownloadPathManager;
import com.bravovio.ClientInfo;
import com.bravovio.player.PlayerPreferences;
import com.bravovio.util.PrefsUtil;
import com.qx.youtube.quality.VideoSize;

public class Preferences {
    /**
     * Mirror of the user_line preference; init loads it with a fallback of 1.
     */
    public static int userLine;
    public static String lastUid;
    public static String lastAccessToken;

    /**
     * Returns the download path reported by DownloadPathManager.
     */
    public static String getDeviceInfo() {
        String info;
        info = DownloadPathManager.getDownloadPath();
        return info;
    }

    public static void init(Context context) {
        String lastVer = getLastVersion(context);

        // On a fresh install the stored version is null, equals returns false, and the current
        // version is saved.
        if (!ClientInfo.appVersion.equals(lastVer))
            saveVersion(context, ClientInfo.appVersion);

        lastUid = getLastUid(context);
        lastAccessToken = getLastAccessToken(context);
        userLine = PrefsUtil.getInt(context, "user_line", 1);

        // SDK levels above 18 select player mode 2, and lower levels select mode 3.
        PlayerPreferences.getInstance().setPlayerMode(Build.VERSION.SDK_INT > 18 ? 2 : 3);
        PlayerPreferences.getInstance().setDebugMode(false);
        // Passes the saved token to ClientInfo at startup; the value is an empty string when no
        // user has logged in.
        ClientInfo.setAccessToken(getUserToken(context));
    }

    private static void saveVersion(Context context, String version) {
        PrefsUtil.putString("last_version", version);
    }

    private static String getLastVersion(Context context) {
        return PrefsUtil.getString(context, "last_version", null);
    }

    public static void setPromptFavorite(Context context, boolean flag) {
        PrefsUtil.putBoolean(context, "IS_PROMPT_FAVORITE", flag);
    }

    public static boolean isPromptFavorite(Context context) {
        return PrefsUtil.getBoolean(context, "IS_PROMPT_FAVORITE", false);
    }

    public static void setHasLiveTrySee(boolean tryed) {
        PrefsUtil.putBoolean("HAS_LIVE_TRY_SEE", tryed);
    }

    public static void setUserAccount(Context context, String account) {
        PrefsUtil.putString(context, "user_account", account);
    }

    public static void setLastUid(Context context, String uid) {
        lastUid = uid;
        PrefsUtil.putString(context, "last_uid", lastUid);
    }

    public static String getLastUid(Context context) {
        return PrefsUtil.getString(context, "last_uid", null);
    }

    /**
     * Keeps a space-separated list under one key. Adding c to "a b" stores "a b c", while adding b
     * again returns early and leaves the list unchanged.
     */
    public static void addGamePackage(Context context, String packageName) {
        String gameStr = getGamePackageArray(context);
        if (TextUtils.isEmpty(gameStr)) {
            PrefsUtil.putString(context, "game_package_array", packageName);
        } else {
            String[] packageNames = gameStr.split(" ");

            for (String name : packageNames) {
                if (name.equals(packageName)) {
                    return;
                }
            }

            PrefsUtil.putString(context, "game_package_array", gameStr + " " + packageName);
        }
    }

    public static String getGamePackageArray(Context context) {
        return PrefsUtil.getString(context, "game_package_array", "");
    }

    /**
     * Updates the static mirror before persisting, so readers of lastAccessToken see the new value
     * right away.
     */
    public static void setLastAccessToken(Context context, String accessToken) {
        lastAccessToken = accessToken;
        PrefsUtil.putString(context, "last_access_token", lastAccessToken);
    }

    public static String getLastAccessToken(Context context) {
        return PrefsUtil.getString(context, "last_access_token", null);
    }

    public static void setLastBrightness(Context context, float brightness) {
        PrefsUtil.putFloat(context, "last_brightness", brightness);
    }

    public static float getLastBrightness(Context context) {
        // Falls back to 0.4 for brightness and, in getLastVolume, to 6.0 for volume when nothing
        // has been saved yet.
        return PrefsUtil.getFloat(context, "last_brightness", 0.4f);
    }

    public static void setLastVolume(Context context, float volume) {
        PrefsUtil.putFloat(context, "last_volume", volume);
    }

    public static float getLastVolume(Context context) {
        return PrefsUtil.getFloat(context, "last_volume", 6.0f);
    }

    /**
     * Both conditions must hold: the token must be non-empty and getUserInfo must return non-null,
     * which requires a non-empty user_id.
     */
    public static boolean isLoggedIn(Context context) {
        if (!TextUtils.isEmpty(getUserToken(context)) && getUserInfo(context) != null) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Rebuilds a UserInfo from separate keys each time it is called; the strings fall back to
     * empty and the expiry times fall back to 0.
     */
    public static ApiUserProfile.UserInfo getUserInfo(Context context) {
        if (TextUtils.isEmpty(PrefsUtil.getString(context, "user_id", ""))) {
            return null;
        }

        ApiUserProfile.UserInfo userInfo = new ApiUserProfile.UserInfo();
        userInfo.userId = PrefsUtil.getString(context, "user_id", "");
        userInfo.nickname = PrefsUtil.getString(context, "user_nickname", "");
        userInfo.imageUrl = PrefsUtil.getString(context, "user_image_url", "");
        userInfo.qxcoinBalance = PrefsUtil.getString(context, "user_qxcoin_balance", "");
        userInfo.vipExpireTime = PrefsUtil.getLong(context, "vip_expire_time", 0L);
        userInfo.cibnExpireTime = PrefsUtil.getLong(context, "cibn_expire_time", 0L);
        userInfo.cstvExpireTime = PrefsUtil.getLong(context, "cstv_expire_time", 0L);
        userInfo.ugirlsExpireTime = PrefsUtil.getLong(context, "ugirls_expire_time", 0L);
        userInfo.jpVideosExpireTime = PrefsUtil.getLong(context, "jp_videos_expire_time", 0L);
        userInfo.bangtvExpireTime = PrefsUtil.getLong(context, "bangtv_expire_time", 0L);
        userInfo.liveExpireTime = PrefsUtil.getLong(context, "live_expire_time", 0L);

        return userInfo;
    }

    public static void saveUserInfo(Context context, ApiUserProfile.UserInfo userInfo) {
        // A null profile is ignored entirely; otherwise each save also sets is_children_refresh to
        // true.
        if (userInfo != null) {
            PrefsUtil.putBoolean(context, "is_children_refresh", true);
            PrefsUtil.putString(context, "user_id", userInfo.userId);
            PrefsUtil.putString(context, "user_image_url", userInfo.imageUrl);
            PrefsUtil.putString(context, "user_nickname", userInfo.nickname);
            PrefsUtil.putString(context, "user_qxcoin_balance", userInfo.qxcoinBalance);
            PrefsUtil.putLong(context, "vip_expire_time", userInfo.vipExpireTime);
            PrefsUtil.putLong(context, "cibn_expire_time", userInfo.cibnExpireTime);
            PrefsUtil.putLong(context, "cstv_expire_time", userInfo.cstvExpireTime);
            PrefsUtil.putLong(context, "ugirls_expire_time", userInfo.ugirlsExpireTime);
            PrefsUtil.putLong(context, "jp_videos_expire_time", userInfo.jpVideosExpireTime);
            PrefsUtil.putLong(context, "bangtv_expire_time", userInfo.bangtvExpireTime);
            PrefsUtil.putLong(context, "live_expire_time", userInfo.liveExpireTime);
        }
    }

    /**
     * Overwrites the profile keys with a fresh UserInfo's values and empties the token, which
     * alone makes isLoggedIn false and clears the token in ClientInfo.
     */
    public static void clearUser(Context context) {
        PrefsUtil.putBoolean(context, "is_children_refresh", true);
        saveUserInfo(context, new ApiUserProfile.UserInfo());
        setUserAccount(context, "");
        setUserToken(context, "");
    }


    public static String getUserToken(Context context) {
        return PrefsUtil.getString(context, "user_token", "");
    }

    /**
     * Persists the token and updates ClientInfo in the same call, so requests use the new token
     * without calling init again.
     */
    public static void setUserToken(Context context, String value) {
        PrefsUtil.putString(context, "user_token", value);
        ClientInfo.setAccessToken(value);

    }

    public static void setUserLine(Context context, int value) {
        userLine = value;
        PrefsUtil.putInt(context, "user_line", value);
    }

    /**
     * Falls back to the name of VideoSize.medium when no quality has been stored.
     */
    public static String getYoutubeQuality(Context context) {
        return PrefsUtil.getString(context, "youtube_quality", VideoSize.medium.name());
    }

    public static void setYoutubeQuality(Context context, String value) {
        PrefsUtil.putString(context, "youtube_quality", value);
    }

    public static void setMediaPlayerType(Context context, int type) {
        PrefsUtil.putInt(context, "media_player_type", type);
    }

    public static int getMediaPlayerType(Context context) {
        // Returns 0 when no media player type has been stored.
        return PrefsUtil.getInt(context, "media_player_type", 0);
    }
}
