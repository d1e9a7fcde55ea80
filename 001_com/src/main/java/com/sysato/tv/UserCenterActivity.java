/*
 * Shows the signed-in user's center screen, a grid of tiles that open other screens, the settings
 * menu, the login flow and logout. onCreate binds the tiles from UserCenterLayout to click
 * listeners and registers a broadcast receiver that refreshes the favorite badge. refreshUserInfo
 * reloads recommendations and redraws the profile and tiles; it runs on create, after login and
 * logout, and after the profile fetch that onResume starts. D-pad keys are sent to the layout's
 * own focus moves, and Enter clicks whichever view the layout reports as current. The login
 * progress dialog lives under id 116 through the managed-dialog API (showDialog, onCreateDialog,
 * removeDialog).
 */
package com.sysato.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.sysato.db.VideoDb.FavoriteStore;
import com.sysato.tv.f.AccountStateListener;
import com.sysato.tv.account.AccountManager;
import com.sysato.tv.account.LoginStateHelper;
import com.sysato.tv.account.RecommendsRequest;
import com.sysato.tv.account.SessionTracker;
import com.sysato.tv.models.api.ApiUsersUserRecommendsResult;
import com.sysato.tv.models.api.user.ApiUserProfile;
import com.sysato.tv.util.CatchPathManager;
import com.sysato.tv.util.PackageChecker;
import com.sysato.tv.util.ToastUtil;
import com.sysato.tv.view.UserCenterItemView;
import com.sysato.tv.view.UserCenterLayout;
import com.sysato.tvbox.R;
import com.bravovio.util.PrefsHelper;
import com.bravovio.web.Response;
import com.bravovio.web.ResponseCallback;

/**
 * Acts as its own listener for the login and logout callbacks, so AccountManager calls back into
 * loginStart, loginFailed, loginSuccess and logoutSuccess on this instance.
 */
public class UserCenterActivity extends BaseActivity implements AccountManager.AccountListener, AccountStateListener {

    /**
     * Set only when onCreateDialog builds dialog 116, so it stays null until the first login
     * attempt; the login callbacks check it before calling removeDialog.
     */
    private ProgressDialog loginProgressDialog;
    private UserCenterLayout contentLayout;
    private UserCenterItemView vipItem;
    private UserCenterItemView notifyItem;
    private UserCenterItemView settingsItem;
    private UserCenterItemView menuItem;
    private UserCenterItemView homeItem;
    private UserCenterItemView favoriteItem;
    /**
     * Favorite total read from FavoriteStore on the last badge update; it is saved as
     * "favorite_num" so the next update can tell how many favorites are new.
     */
    private int favoriteCount = 0;
    private UserCenterItemView purchasedItem;
    private ApiUsersUserRecommendsResult.RecommendsResult[] recommends;
    /**
     * Always this activity; the anonymous listeners use it wherever a Context or Activity is
     * needed.
     */
    private final Activity activity = this;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only gets the update-favorite
     * broadcast while the activity exists.
     */
    private BroadcastReceiver favoriteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sysato.tv.intent.action.update_favorite".equals(intent.getAction())) {
                updateFavoriteCount(true);
            }
        }
    };

    /**
     * Opens the URI string stored in the clicked view's tag, which must be a String or the cast
     * throws; it is bound to the layout's vipView.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            openUri((String) v.getTag());
        }
    };

    /**
     * Same behaviour as itemClickListener, bound to spreadView.
     */
    View.OnClickListener secondItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            openUri((String) v.getTag());
        }
    };

    /**
     * Answers the profile fetch that loadUserProfile starts: success redraws the screen, and
     * failure closes the activity.
     */
    LoginStateHelper.UserProfileCallback userProfileCallback = new LoginStateHelper.UserProfileCallback() {

        @Override
        public void onUserProfileSuccess(ApiUserProfile.UserInfo userInfo) {
            Log.e("UserCenterActivity", "onUserProfileSuccess: /////");
            refreshUserInfo();
        }

        @Override
        public void onUserProfileFailed(String msg) {
            // activity is initialised to this, so this check always passes.
            if (activity != null) {
                activity.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_center);

        contentLayout = (UserCenterLayout) findViewById(R.id.user_center_layout);
        // Items must be bound before refreshUserInfo and the field reads below, because those use
        // the layout's child views.
        contentLayout.bindItems();
        refreshUserInfo();

        notifyItem = contentLayout.systemNotifyView;
        vipItem = contentLayout.vipServiceView;
        menuItem = contentLayout.settingView;
        homeItem = contentLayout.historyView;
        favoriteItem = contentLayout.collectView;
        purchasedItem = contentLayout.purchasedView;
        settingsItem = contentLayout.downloadView;

        notifyItem.setOnClickListener(notifyClickListener);
        menuItem.setOnClickListener(menuClickListener);
        homeItem.setOnClickListener(homeClickListener);
        favoriteItem.setOnClickListener(favoriteClickListener);
        settingsItem.setOnClickListener(settingsClickListener);
        purchasedItem.setOnClickListener(purchasedClickListener);
        vipItem.setOnClickListener(vipClickListener);
        contentLayout.personInfoView.setOnClickListener(loginClickListener);

        contentLayout.vipView.setOnClickListener(itemClickListener);
        contentLayout.spreadView.setOnClickListener(secondItemClickListener);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sysato.tv.intent.action.update_favorite");
        // Pairs with unregisterReceiver in onDestroy; the receiver is only reached through this
        // registration.
        registerReceiver(favoriteReceiver, intentFilter);

    }

    /**
     * lastFavoriteCount is the stored total from the previous update, and newFavoriteCount is the
     * number the collect badge shows.
     */
    int lastFavoriteCount = 0;
    int newFavoriteCount = 0;

    /**
     * Badge numbers come from comparing the live favorite total to the total saved last time.
     * Example: stored 3, now 5, so the badge shows 2, "is_open_favorite" is cleared and 5 is
     * saved. When the count did not grow (stored 3, now 3 or 2), the badge shows the whole current
     * count. Nothing happens when logged out or when shouldUpdate is false.
     */
    private void updateFavoriteCount(boolean shouldUpdate) {

        if (shouldUpdate) {
            if (!PlayerSettings.isLoggedIn(activity)) {
                return;
            }

            lastFavoriteCount = PrefsHelper.getInt("favorite_num", 0);
            favoriteCount = FavoriteStore.getAll().size();
            if (favoriteCount > lastFavoriteCount) {
                PrefsHelper.putBoolean("is_open_favorite", false);
                newFavoriteCount = favoriteCount - lastFavoriteCount;
            } else {
                newFavoriteCount = favoriteCount;
            }

            // Saving the new total makes the next broadcast count only favorites added after this
            // one.
            PrefsHelper.putInt("favorite_num", favoriteCount);

            contentLayout.updateCollectBadge(newFavoriteCount);
        }

    }

    /**
     * The red dot on the notify tile depends only on whether a "most_new_msg_id" value has been
     * saved; the default of -1 hides it.
     */
    private void updateMessageBadge() {
        int id = PrefsHelper.getInt("most_new_msg_id", -1);
        if (id == -1) {
            notifyItem.redDot.setVisibility(View.INVISIBLE);
        } else {
            notifyItem.redDot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on every resume, but only when logged in; the result reaches userProfileCallback, which
     * either refreshes the screen or finishes the activity.
     */
    private void loadUserProfile() {
        if (PlayerSettings.isLoggedIn(activity)) {
            LoginStateHelper.fetchUserProfile(activity, userProfileCallback);
            SessionTracker.sync(activity);
        }
    }

    /**
     * The recommendation load is asynchronous and binds later, while the profile view and item
     * refresh run right away with the stored login state.
     */
    private void refreshUserInfo() {
        loadRecommends();
        contentLayout.personInfoView.setUserInfoData(activity);
        contentLayout.refreshItems();
    }

    private View.OnClickListener notifyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(UserCenterActivity.this, SystemNotifyActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Records that the favorites list was opened, the opposite of the false that
     * updateFavoriteCount writes when new favorites appear.
     */
    private void markFavoriteOpened() {
        PrefsHelper.putBoolean("is_open_favorite", true);
    }

    /**
     * Opens HomeActivity on type 0; favoriteClickListener uses the same activity with type 1.
     */
    private View.OnClickListener homeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(UserCenterActivity.this, HomeActivity.class);
            intent.putExtra("activity_current_type", 0);
            startActivity(intent);
        }
    };

    private View.OnClickListener favoriteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(UserCenterActivity.this, HomeActivity.class);
            intent.putExtra("activity_current_type", 1);
            startActivity(intent);

            // The opened flag is stored only for a signed-in user, matching updateFavoriteCount,
            // which skips logged-out users.
            if (PlayerSettings.isLoggedIn(activity)) {
                markFavoriteOpened();
            }
        }
    };

    /**
     * Tapping the profile area starts login when signed out and does nothing when signed in.
     */
    private View.OnClickListener loginClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (!PlayerSettings.isLoggedIn(activity)) {
                AccountManager.getInstance(activity).login(activity, UserCenterActivity.this, UserCenterActivity.this);
            }
        }
    };

    /**
     * Purchases need an account: a signed-in user goes to the purchase list, anyone else gets a
     * login request instead.
     */
    private View.OnClickListener purchasedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (PlayerSettings.isLoggedIn(activity)) {
                Intent intent = new Intent(UserCenterActivity.this, UserCenterPurchasedActivity.class);
                startActivity(intent);
            } else {
                AccountManager.getInstance(activity).requestLogin(activity, UserCenterActivity.this);
            }
        }
    };

    private View.OnClickListener settingsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(UserCenterActivity.this, SettingAndDownloadActivity.class);
            // Opens the combined settings and download screen with item 2 preselected.
            intent.putExtra("type_select_item", 2);
            startActivity(intent);
        }
    };

    private View.OnClickListener vipClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            openUri("truecolor-kankan://vip_service/0");
        }
    };

    /**
     * Builds the menu from the current login state. Signed in: system settings, cache path,
     * logout, feedback. Signed out: login, system settings, cache path, feedback.
     * onSettingsOptionSelected maps the chosen index back using the same order.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final String settingSystem = getString(R.string.normal_setting);
            final String settingPath = getString(R.string.setting_change_catch_path);
            final String settingFeedback = getString(R.string.top_assistant_feedback);
            final String actionLogout = getString(R.string.user_center_setting_logout);
            String[] items = new String[]{
                    settingSystem,
                    settingPath,
                    actionLogout,
                    settingFeedback
            };
            // Shifts entries down one place so that login comes first; the logout entry is dropped
            // because feedback overwrites slot 3.
            if (!PlayerSettings.isLoggedIn(activity)) {
                final String actionLogin = getString(R.string.user_center_setting_login);
                items[0] = actionLogin;
                items[1] = settingSystem;
                items[2] = settingPath;
                items[3] = settingFeedback;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(UserCenterActivity.this);
            builder.setCancelable(true);
            builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closed before acting, so a dialog or activity opened by the choice is not
                    // shown under this menu.
                    dialog.dismiss();
                    onSettingsOptionSelected(which);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    };

    /**
     * Handled keys are consumed only on ACTION_DOWN and return true; key-up events and all other
     * keys go to the default dispatch. Back finishes on key-down.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = true;
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    contentLayout.KeyTop();
                    break;
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    contentLayout.KeyBottom();
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    contentLayout.KeyLeft();
                    break;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // Enter and center click the view the layout reports as focused, so every
                    // tile's click listener also serves remote-control selection.
                    View view = contentLayout.getCurrentView();
                    if (view != null) {
                        view.callOnClick();
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    contentLayout.KeyRight();
                    break;
                default:
                    ret = super.dispatchKeyEvent(event);
                    break;
            }
        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    // The option order depends on the login state, see menuClickListener
    private void onSettingsOptionSelected(int which) {
        if (PlayerSettings.isLoggedIn(activity)) {
            if (which == 0) {
                // Tries the named external settings app first; it is launched only if installed,
                // and if it is missing or fails to start, the system settings screen is used, with
                // a toast when no activity can handle that either.
                if (!PackageChecker.isInstalled(getApplicationContext(), "com.mele.settings") || !PackageChecker.startApp(getApplicationContext(), "com.mele.settings")) {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_found_setting_pager, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (which == 1) {
                showCatchPathDialog();
            } else if (which == 2) {
                handleLoginToggle();
            } else if (which == 3) {
                openFeedback();
            }
        } else {
            if (which == 0) {
                handleLoginToggle();
            } else if (which == 1) {
                if (!PackageChecker.isInstalled(getApplicationContext(), "com.mele.settings") || !PackageChecker.startApp(getApplicationContext(), "com.mele.settings")) {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_found_setting_pager, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (which == 2) {
                showCatchPathDialog();
            } else if (which == 3) {
                openFeedback();
            }
        }
    }

    private void openFeedback() {
        Intent intent = new Intent(this, WebViewActivity.class);
        // The current package name is put into the feedback page query so the page knows which app
        // sent the user.
        String url = String.format("http://feedbacks.vendor.example/web/feedbacks/index?_package=%s", this.getPackageName());
        intent.putExtra("feed_back_uri", url);
        startActivity(intent);
    }

    /**
     * Logout asks for confirmation first, while login starts at once.
     */
    private void handleLoginToggle() {
        if (PlayerSettings.isLoggedIn(activity)) {
            showLogoutDialog();
        } else {
            AccountManager.getInstance(activity).login(activity, UserCenterActivity.this, this);
        }
    }

    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(getString(R.string.logout_prompt));
        builder.setNegativeButton(getString(R.string.dialog_cancel), null);
        builder.setPositiveButton(getString(R.string.dialog_accept), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On success AccountManager calls logoutSuccess on this activity, which clears the
                // profile and the favorite badge.
                AccountManager.getInstance(activity).logout(activity, UserCenterActivity.this);
            }
        });
        builder.show();
    }

    /**
     * Lists the storage locations from CatchPathManager and preselects the one marked selected; if
     * none is marked, the index stays -1 and no entry is checked.
     */
    private void showCatchPathDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.setting_change_catch_path);
        builder.setCancelable(true);
        final CatchPathManager.CatchPathItem[] paths = CatchPathManager.getPaths(this);
        int selectIndex = -1;

        String[] names = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            CatchPathManager.CatchPathItem item = paths[i];
            if (item.selected) {
                selectIndex = i;
            }
            names[i] = item.name;
        }

        builder.setSingleChoiceItems(names, selectIndex, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The range check keeps a bad index from reaching the paths array.
                if (which >= 0 && which < paths.length) {
                    CatchPathManager.setCurrent(paths[which]);
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void loginStart() {
        // The first call builds dialog 116 in onCreateDialog and sets loginProgressDialog; later
        // calls reuse or rebuild it through the managed-dialog API.
        showDialog(116);
    }

    @Override
    public void loginFailed(String msg) {
        Log.e("UserCenterActivity", "loginFailed: msg=" + msg);

        ToastUtil.show(UserCenterActivity.this, msg, Toast.LENGTH_SHORT);
        // removeDialog also drops the cached dialog, so the next login attempt creates a fresh
        // one.
        if (loginProgressDialog != null) {
            removeDialog(116);
        }
    }

    @Override
    public void loginSuccess(int accountId) {
        Log.e("UserCenterActivity", "loginSuccess: accountId=" + accountId);

        refreshUserInfo();
        if (loginProgressDialog != null) {
            removeDialog(116);
        }
    }

    @Override
    public void logoutSuccess() {
        LoginStateHelper.clearUserProfile(this);
        refreshUserInfo();
        // The badge is reset directly because updateFavoriteCount returns early for a logged-out
        // user.
        contentLayout.updateCollectBadge(0);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 116 is the login progress dialog; any other id is left to the superclass.
        Dialog dialog = null;
        switch (id) {
            case 116: {
                loginProgressDialog = new ProgressDialog(this);
                loginProgressDialog.setMessage(getResources().getString(R.string.login_loading));
                dialog = loginProgressDialog;
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is removed here to match the registration in onCreate.
        contentLayout.resetFocus();
        unregisterReceiver(favoriteReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadUserProfile();
        // Runs on each resume so the dot reflects any message id saved while the user was on
        // another screen.
        updateMessageBadge();
    }

    /**
     * 向服务器取推荐信息
     **/
    public void loadRecommends() {
        RecommendsRequest.fetch(new ResponseCallback() {
            @Override
            public void onResponse(Response resp) {
                // Only a success status replaces the stored recommendations and rebinds the
                // layout; a null response, another result type or any other status leaves the
                // current ones in place.
                if (resp != null && resp.result instanceof ApiUsersUserRecommendsResult) {
                    ApiUsersUserRecommendsResult result = (ApiUsersUserRecommendsResult) resp.result;
                    if (result.status.equals("success")) {
                        recommends = result.recommends;
                        contentLayout.bindRecommends(recommends);
                    }
                }
            }
        });
    }
}
