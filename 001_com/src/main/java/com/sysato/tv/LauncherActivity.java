/*
 * Builds the launcher home screen: a LauncherLayout whose pager shows pages created by reflection
 * from class names in a string-array resource. onCreate creates the pages, wires the title strip
 * and adapter, and starts the pager near the middle of the int range. It also registers a
 * connectivity receiver and a user-event listener and opens any "action_url" extra. onResume
 * re-runs each page's init, refreshes the children and game pages, and reloads user info when a
 * token exists but the user is not marked logged in. Key presses go to the layout, back opens exit
 * dialog 109, and onDestroy removes the receiver and the listener.
 */
package com.sysato.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.sysato.tv.api.ApiRequests;
import com.sysato.tv.launcher.BasePager;
import com.sysato.tv.launcher.ChildrenPager;
import com.sysato.tv.launcher.GamePager;
import com.sysato.tv.user.UserEvents;
import com.sysato.tv.user.UserRequests;
import com.sysato.tv.util.ActionUrlManager;
import com.sysato.tv.view.DirectionViewPager;
import com.sysato.tv.view.LauncherLayout;
import com.sysato.tv.view.LauncherViewPagerTitle;
import com.sysato.tvbox.R;
import com.bravovio.util.PreferenceUtils;
import com.bravovio.web.Listener;

import java.lang.reflect.Constructor;

public class LauncherActivity extends BaseActivity {
    public static final String CLASS_NAME = LauncherActivity.class.getCanonicalName();

    LauncherLayout launcherLayout;
    DirectionViewPager viewPager;
    LauncherViewPagerTitle viewPagerTitle;
    BasePager[] pagers;

    int pagerCount;

    int pendingIndex;

    ProgressDialog loadingDialog;

    boolean initialized = false;
    private boolean loggedIn = false;
    private ChildrenPager childrenPager;
    private GamePager gamePager;

    /* 从中间附近开始并对齐到页面数量，使页面可以向两侧循环滚动 */
    private static int centerPageIndex(int maxCount, int itemCount) {
        // Subtracting the remainder gives a multiple of itemCount, and adding 2 offsets it. For
        // example, with Integer.MAX_VALUE / 2 = 1073741823 and 4 pages, 1073741823 % 4 = 3, so the
        // result is 1073741820 + 2 = 1073741822. An itemCount of 0 throws ArithmeticException
        // here.
        return maxCount - (maxCount % itemCount) + 2;
    }

    /**
     * Field initializers run at construction, so this receiver and the other listener fields exist
     * before onCreate registers them, even when declared further down.
     */
    private BroadcastReceiver networkReceiver = new LauncherNetworkReceiver(this);

    /**
     * Called from onCreate only when there are more than 3 pages.
     */
    private void fetchLauncherData() {
        ApiRequests.requestLauncherData(new LauncherDataListener(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化界面
        this.launcherLayout = new LauncherLayout(this);
        setContentView(this.launcherLayout);

        // 初始化页面
        this.viewPager = this.launcherLayout.viewPager;
        this.viewPager.setOnPageChangeListener(pageChangeListener);

        // Array order fixes page indices, and onCreate later relies on index 1 and index 3 holding
        // particular page types.
        String[] pagerClasses = getResources().getStringArray(R.array.launcher_pager);
        this.pagerCount = pagerClasses.length;

        // 实例化页面
        this.pagers = new BasePager[this.pagerCount];
        String[] pagerTitles = new String[this.pagerCount];
        for (int i = 0; i < this.pagerCount; ++i) {
            try {
                Class<?> clazz = Class.forName(pagerClasses[i]);
                // Each page class needs a public constructor taking (Activity, DirectionViewPager,
                // LauncherLayout).
                Constructor<?> constructor = clazz.getConstructor(new Class[] {Activity.class, DirectionViewPager.class, LauncherLayout.class});
                this.pagers[i] = (BasePager) constructor.newInstance(this, this.viewPager, this.launcherLayout);
                pagerTitles[i] = this.pagers[i].getTitle();
            } catch (Exception e) {
                // Any failure leaves a null slot with an empty title, such as a missing class, a
                // missing constructor, an exception thrown inside it or a failed cast, which is
                // why every later loop skips null pages.
                this.pagers[i] = null;
                pagerTitles[i] = "";
            }
        }

        this.viewPagerTitle = this.launcherLayout.pagerTitle;
        this.viewPagerTitle.setLauncherLayout(this.launcherLayout);
        // 保存页面标题，并初始化适配器
        this.viewPagerTitle.setTitles(pagerTitles);
        LauncherPagerAdapter adapter = new LauncherPagerAdapter(this);
        this.viewPager.setAdapter(adapter);

        // 设置ViewPager的初始项
        this.viewPager.setCurrentItem(centerPageIndex(Integer.MAX_VALUE / 2, pagerCount));

        this.viewPagerTitle.setViewPager(this.viewPager);

        // 监听网络状态变化
        IntentFilter networkFilter = new IntentFilter();
        networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, networkFilter);
        
        // 初始化所有的页面
        for (int i = 0; i < this.pagerCount; ++i) {
            // Pages are initialized after the adapter and initial item are set, and again on every
            // onResume, so each page's init has to tolerate repeated calls.
            if (this.pagers[i] != null) {
                this.pagers[i].init();
            }
        }

        if (this.pagerCount > 3) {
            // These casts assume slot 3 is a ChildrenPager and slot 1 a GamePager; a page of
            // another type throws ClassCastException. A null slot casts to null, and onResume then
            // skips that page.
            this.childrenPager = (ChildrenPager) this.pagers[3];
            this.gamePager = (GamePager) this.pagers[1];
            fetchLauncherData();
        }

        Intent intent = getIntent();
        // onNewIntent repeats this handling for intents delivered to an existing instance.
        if (intent != null) {
            String action_url = intent.getStringExtra("action_url");
            if (!TextUtils.isEmpty(action_url)) {
                ActionUrlManager.openActionUrl(this, action_url);
            }
        }
        
        // requestHomeData shows this dialog, so it must exist before onResume can call that
        // method. Since it cannot be cancelled, the back key cannot dismiss it.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.launcher_loading));
        // dataListener is declared below but is already set by field initialization when this
        // runs.
        UserEvents.addListener(dataListener);
    }
    
    private Listener dataListener = new LauncherUserListener(this);
    
    private void requestHomeData() {
        // The token is read again on each call, so this uses whatever is stored at the time, not
        // the value checked in onResume.
        final String tokenString = AppSettings.getToken(this);
        loadingDialog.show();
        UserRequests.loadUserInfo(tokenString, new LauncherUserInfoListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatch is on resultCode, not requestCode: only results 1000 and 1001 reach the pages,
        // each forwarded to every non-null page, and all others are dropped.
        switch (resultCode) {
            case 1000:
            case 1001:
                for (int i = 0; i < this.pagerCount; ++i) {
                    if (this.pagers[i] != null) {
                        this.pagers[i].onActivityResult(requestCode, resultCode, data);
                    }
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        window.getDecorView().setSystemUiVisibility(10);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            String action_url = intent.getStringExtra("action_url");
            if (!TextUtils.isEmpty(action_url)) {
                ActionUrlManager.openActionUrl(this, action_url);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.loggedIn = AppSettings.isLoggedIn(this);
        // User info is requested only when the activity is not marked logged in but a token is
        // stored.
        if (!this.loggedIn && !TextUtils.isEmpty(AppSettings.getToken(this))) {
            requestHomeData();
        }

        // The children page reloads only when the "is_children_refresh" preference is true, while
        // the game page is asked for data on every resume.
        boolean isChildrenRefresh = PreferenceUtils.getBoolean(this, "is_children_refresh", false);
        if (isChildrenRefresh && this.childrenPager != null) {
            this.childrenPager.getData();
        }

        if (this.gamePager != null) {
            this.gamePager.getData();
        }
        for (int i = 0; i < this.pagerCount; ++i) {
            if (this.pagers[i] != null) {
                this.pagers[i].init();
            }
        }

        if (this.launcherLayout != null) {
            this.launcherLayout.refreshStatus();
        }
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // onKeyInput runs for every event, key-up included, before filtering.
        super.onKeyInput();
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN) {
            // super.dispatchKeyEvent is never called, so events take no default dispatch path;
            // key-up events and unlisted keys simply return false.
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    this.launcherLayout.onMenuKey();
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    // Back never finishes directly: it opens dialog 109, built in onCreateDialog.
                    showDialog(109);
                    return true;
                // Volume and play/pause key-downs are swallowed without action.
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    this.launcherLayout.KeyLeft();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    this.launcherLayout.KeyRight();
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    this.launcherLayout.KeyTop();
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    this.launcherLayout.KeyBottom();
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    View v = this.launcherLayout.getCurrentView();
                    if (v != null) {
                        v.performClick();
                    }
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog alertDialog = null;

        // One builder serves every case; ids other than 109 and 106 fall through to
        // super.onCreateDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case 109:
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.confirm_exit);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.dialog_ok, new ExitConfirmClickListener(this));
                builder.setNegativeButton(R.string.dialog_cancel, new ExitCancelClickListener(this));
                alertDialog = builder.create();
                break;
            case 106:
                builder.setTitle(R.string.setting_change_user_line);
                builder.setCancelable(true);
                // The checked item is the AppSettings.userLine index into this two-entry array: 0
                // selects the domestic line and 1 the overseas line.
                builder.setSingleChoiceItems(new String[] {getString(R.string.setting_domestic_line), getString(R.string.setting_oversea_line)},
                        AppSettings.userLine, new LineChoiceClickListener(this));
                alertDialog = builder.create();
                break;
            default:
                alertDialog = super.onCreateDialog(id);
                break;
        }
        return alertDialog;
    }

    @Override
    protected void onDestroy() {
        // Undoes the receiver registration and the listener registration made in onCreate, before
        // the superclass tears down.
        unregisterReceiverSafely(this.networkReceiver);
        UserEvents.removeListener(dataListener);
        super.onDestroy();
    }

    @Override
    public void refreshStatus() {
        this.launcherLayout.refreshStatus();
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new LauncherPageChangeListener(this);
}
