/*
 * Runs the splash screen: a logo with an ad splash view and a skip button on top, followed by a
 * single hand-off to LauncherActivity. onCreate starts a background thread that refreshes network
 * config on wifi and queues launchRunnable on the static main-thread handler for 5000 ms. The ad
 * callbacks can then cancel, delay or speed up that launch. launchRunnable uses the launched flag
 * so the launcher starts at most once per instance, passing on any action an ad supplied. onCreate
 * also loads saved downloads and, for a logged-in user, checks the account profile and either
 * saves the account or clears user state.
 */
package com.sysato.tv.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.download.task.DownloadManager;
import com.sysato.tv.helper.AccountProfileRequest;
import com.sysato.tv.helper.FavouriteSyncHelper;
import com.sysato.tv.helper.UserInfoSyncService;
import com.sysato.tv.homepage.LauncherActivity;
import com.sysato.tv.models.api.ApiAccountInfo;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.DomainConfig;
import com.sysato.tv.util.WebLinesConfLoader;
import com.sysato.tv.view.widget.SkipView;
import com.sysato.tvbox.R;
import com.bravovio.ClientInfo;
import com.bravovio.account.AccountHelper;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdSplashView;
import com.bravovio.ad.watching.SplashImageView;
import com.bravovio.ad.watching.VastVideoView;
import com.bravovio.tcclick.TCClickTracker;
import com.bravovio.util.AppTagHolder;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

public class WelcomeActivity extends Activity {
    private static final String TAG;
    private AdSplashView adView;
    private boolean adLoaded;
    /**
     * Static and bound to the main looper, so every instance posts to the same queue; onAdMessage
     * clears that whole queue, not just this activity's runnables.
     */
    private static Handler handler;
    private boolean adShowing = false;
    private WelcomeLayout layout;
    /**
     * Largest width and height seen in any measure pass; the logo is sized from them on the first
     * pass.
     */
    private int maxHeight;
    private int maxWidth;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (WelcomeActivity.this.adView != null) {
                WelcomeActivity.this.adView.skip();
            }
        }
    };
    /**
     * Runs on the thread started in onCreate, so the network config calls stay off the main
     * thread; without wifi nothing is refreshed.
     */
    private Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            if (ClientInfo.wifiConnected) {
                WelcomeActivity.this.initServices();
            }
        }
    };
    /**
     * Set both by the first run of launchRunnable and by onDestroy, so a launch already queued
     * when the page is destroyed does nothing.
     */
    private boolean launched = false;
    private Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            // Any run after the first returns at once; the first also removes queued copies of
            // itself before finishing.
            if (!WelcomeActivity.this.launched) {
                WelcomeActivity.this.launched = true;
                Intent intent = new Intent(WelcomeActivity.this, LauncherActivity.class);
                // The ad's action is handed over once as "welcome_ad_action" and cleared so it is
                // not reused.
                if (!TextUtils.isEmpty(WelcomeActivity.this.pendingAction)) {
                    intent.putExtra("welcome_ad_action", WelcomeActivity.this.pendingAction);
                    WelcomeActivity.this.pendingAction = null;
                }
                WelcomeActivity.this.startActivity(intent);
                WelcomeActivity.handler.removeCallbacks(WelcomeActivity.this.launchRunnable);
                WelcomeActivity.this.finish();
            }
        }
    };
    private String pendingAction;

    private class WelcomeLayout extends FrameLayout {
        private ImageView logoView;
        private boolean logoSized;

        public WelcomeLayout(Context context) {
            super(context);
            TCClickTracker.init(WelcomeActivity.this);
            LayoutInflater.from(context).inflate(R.layout.activity_welcome, this);
            this.logoView = (ImageView) findViewById(R.id.welcome_logo);
            this.logoView.setScaleType(ImageView.ScaleType.FIT_XY);
            this.logoView.setImageResource(R.drawable.welcome_icon_bg);
            this.logoSized = false;
            setBackgroundResource(R.drawable.welcome_bg);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
            if (WelcomeActivity.this.maxHeight < measuredHeight) {
                WelcomeActivity.this.maxHeight = measuredHeight;
            }
            if (WelcomeActivity.this.maxWidth < measuredWidth) {
                WelcomeActivity.this.maxWidth = measuredWidth;
            }
            // Layout params are set only on the first measure; gravity 17 is Gravity.CENTER. For
            // example, a first pass of 1920 by 1080 gives a centered 1920 by 1080 logo, and later
            // larger passes raise maxWidth and maxHeight without resizing it.
            if (!this.logoSized) {
                this.logoSized = true;
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(WelcomeActivity.this.maxWidth, WelcomeActivity.this.maxHeight, 17);
                this.logoView.setLayoutParams(lp);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    static {
        TAG = WelcomeActivity.class.getName();
        handler = new Handler(Looper.getMainLooper());
    }

    private void initServices() {
        DomainConfig.refreshDomainAsync(this);
        WebLinesConfLoader.fetchRemoteWebLines();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            // Center or enter while an ad shows clicks the first TextView inside the
            // first splash image or VAST video child. The event still goes to the default dispatch
            // afterwards.
            if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && this.adShowing) {
                // adShowing is set only in onAdShow, after adView has been created in onCreate, so
                // adView is non-null here.
                int count = this.adView.getChildCount();
                // click the first text child of the first ad view found
                for (int i = 0; i < count; i++) {
                    View view = this.adView.getChildAt(i);
                    Log.e("view_click", "dispatchKeyEvent: view = " + view);
                    if ((view instanceof SplashImageView) || (view instanceof VastVideoView)) {
                        int subCount = ((ViewGroup) view).getChildCount();
                        int j = 0;
                        while (j < subCount) {
                            if (((ViewGroup) view).getChildAt(j) instanceof TextView) {
                                ((ViewGroup) view).getChildAt(j).performClick();
                                break;
                            }
                            j++;
                        }
                        // The scan stops at the first splash image or VAST child even when that
                        // child has no TextView.
                        break;
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device id is set on ClientInfo before this method starts any thread or request.
        ClientInfo.setUdid(AppTagHolder.getInstance(getApplicationContext()).getUdid());
        this.layout = new WelcomeLayout(this);
        setContentView(this.layout);
        new Thread(this.initRunnable).start();
        final SkipView skipView = new SkipView(this);
        skipView.setOnClickListener(this.clickListener);
        this.adView = new AdSplashView(this);
        this.adView.setVisibility(View.VISIBLE);
        this.layout.addView(this.adView);
        // Added after the ad view so the skip button draws above it in the frame.
        this.layout.addView(skipView);
        this.adLoaded = false;
        this.adView.setListener(new AdListener2() {
            @Override
            public void onReceiveAd(int vendor) {
                // Once an ad arrives the fallback launch is cancelled, so the launch then waits on
                // onAdClosed, onAdMessage or another callback.
                WelcomeActivity.handler.removeCallbacks(WelcomeActivity.this.launchRunnable);
            }

            @Override
            public void onAdShow(int vendor) {
                WelcomeActivity.handler.removeCallbacks(WelcomeActivity.this.launchRunnable);
                WelcomeActivity.this.layout.logoView.setVisibility(View.GONE);
                WelcomeActivity.this.adShowing = true;
                Log.e(WelcomeActivity.TAG, "onAdShow: vendor=" + vendor);
                // Only for vendor 38 does the skip button get a message and start a countdown,
                // with 5 as its skip interval and 10 as its duration.
                if (vendor == 38) {
                    skipView.setSkipString(WelcomeActivity.this.getResources().getString(R.string.ad_skip_tips));
                    skipView.setSkipInterval(5);
                    skipView.setDuration(10);
                    skipView.start();
                }
            }

            @Override
            public void onAdClosed(int vendor) {
                // adLoaded is set only by onReceiveAdFailed. After a failure, dismissal does not launch
                // at once; the 2000 ms delayed launch stands.
                if (!WelcomeActivity.this.adLoaded) {
                    WelcomeActivity.handler.removeCallbacks(WelcomeActivity.this.launchRunnable);
                    // Removing before posting keeps a single queued copy, so closing an ad
                    // launches on the next main-thread turn.
                    WelcomeActivity.handler.post(WelcomeActivity.this.launchRunnable);
                }
            }

            @Override
            public void onAdMessage(String action) {
                WelcomeActivity.this.pendingAction = action;
                // Clearing every callback and message on the shared handler drops the pending
                // delayed launch before the immediate one is posted.
                WelcomeActivity.handler.removeCallbacksAndMessages(null);
                WelcomeActivity.handler.post(WelcomeActivity.this.launchRunnable);
            }

            @Override
            public void onAdClicked(int vendor) {
            }

            @Override
            public void onReceiveAdFailed(int vendor, int errCode) {
                WelcomeActivity.this.adLoaded = true;
                WelcomeActivity.handler.removeCallbacks(WelcomeActivity.this.launchRunnable);
                // A failed ad replaces any pending launch with one 2000 ms away.
                WelcomeActivity.handler.postDelayed(WelcomeActivity.this.launchRunnable, 2000);
            }
        });
        // Fallback launch for when no ad callback cancels it within 5000 ms.
        handler.postDelayed(this.launchRunnable, 5000);
        DownloadManager.loadDownloads(this);
        // For a logged-in user the token is checked against the profile. A failed result, or one
        // without a user id, clears user state and broadcasts the too_many_login action; a valid
        // one syncs favourites and saves the account with the stored token. Data of any other type
        // changes nothing. Logged-out users have their stored account cleared.
        if (Preferences.isLoggedIn(this)) {
            AccountProfileRequest.fetchProfile(Preferences.getUserToken(this), new WebCallback() {
                @Override
                public void onResponse(WebResponse response) {
                    if (response.data != null && (response.data instanceof ApiAccountInfo)) {
                        ApiAccountInfo result = (ApiAccountInfo) response.data;
                        if (!result.isSuccess() || result.userInfo == null || TextUtils.isEmpty(result.userInfo.userId)) {
                            UserInfoSyncService.clearUserState(WelcomeActivity.this);
                            WelcomeActivity.this.sendBroadcast(new Intent("com.sysato.tv.intent.action.too_many_login"));
                            return;
                        }
                        FavouriteSyncHelper.syncFavourites(WelcomeActivity.this);
                        AccountHelper.saveAccount(WelcomeActivity.this, result.userInfo.userId, result.userInfo.nickname, result.userInfo.imageUrl, Preferences.getUserToken(WelcomeActivity.this));
                    }
                }
            });
            return;
        }
        AccountHelper.clearAccount(this);
    }

    @Override
    public void onDestroy() {
        // Setting launched first stops a run of launchRunnable that is still queued from starting
        // the launcher after destroy.
        this.launched = true;
        handler.removeCallbacks(this.launchRunnable);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.adView != null) {
            // The splash ad is resumed whenever the activity returns to the foreground.
            this.adView.resume();
        }
    }
}
