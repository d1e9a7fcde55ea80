/*
 * Full-screen activity that puts one pre-cinema ad view into a bare FrameLayout as soon as it is
 * created. It closes itself when no ad is available, when the ad fails to load or when Back is
 * pressed. onCreate builds the container and calls startElmeFen, which calls loadAd. loadAd
 * releases and detaches any earlier ad view before building a new one, so at most one is attached.
 * Pause and resume are passed on to the current ad view, and dispatchKeyEvent swallows D-pad
 * key-downs so they never reach the ad view.
 */
package com.sysato.tv.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.sysato.tv.util.ActionLauncher;
import com.sysato.tv.util.LogUtil;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdPreCinemaView;

public class ScreenProtectionActivity extends BaseLoadingActivity {

    private AdPreCinemaView adView;
    private FrameLayout container;

    public static final String TAG = "ScreenProtectionActivity";

    /**
     * Set true when an ad load begins and false when the ad view reports no ad or the load fails.
     */
    private boolean adActive;

    private void startElmeFen() {
        adActive = true;
        loadAd("pixel", 0);
    }

    private void showAd() {
        adView.start();
    }

    private void closeActivity() {
        finish();
    }

    /**
     * Releases and detaches the old view first so its resources and slot in the container are
     * freed, then configures a new view with the given config key and video id. start() is called
     * before the view is attached so hasAdView() can be checked; if it reports no ad, the activity
     * finishes without adding the view.
     */
    public void loadAd(String adpositionId, int vieoId) {
        if (adView != null) {
            adView.release();
            container.removeView(adView);
            adView = null;
        }

        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        adView = new AdPreCinemaView(this);

        int width, height;

        // Skip-label sizes are given in dp and converted to pixels for this screen, e.g. at
        // density 2.0, 32 dp gives 64 px and 22 dp gives 44 px.
        width = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32.f, dm);
        height = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22.f, dm);

        adView.setConfigKey(adpositionId);
        adView.setVideoId(vieoId);
        adView.setPosition("player");
        adView.setSkipTextNormalSize(width);
        adView.setSkipTextSmallSize(height);

        adView.start();
        if (!adView.hasAdView()) {
            adActive = false;
            closeActivity();
            return;
        }
        container.addView(adView);
        // The listener is attached after start(). A failed load closes the activity, a message URL
        // is handed to ActionLauncher, and a close calls start() on the same view again.
        adView.setListener(new AdListener2() {

            @Override
            public void onReceiveAd(int adType) {
                LogUtil.logMessage("qx_ad", "onReceiveAd");
            }

            @Override
            public void onAdShow(int adType) {
                LogUtil.logMessage("qx_ad", "onAdShow");
            }

            @Override
            public void onAdMessage(String targetUrl) {
                ActionLauncher.handleUri(ScreenProtectionActivity.this, targetUrl, null);
            }

            @Override
            public void onReceiveAdFailed(int adType, int error) {
                // 广告预加载失败
                closeActivity();
                adActive = false;
                LogUtil.logMessage("qx_ad", "onReceiveAdFailed");
            }

            @Override
            public void onAdClicked(int adType) {
            }

            @Override
            public void onAdClosed(int adType) {
                LogUtil.logMessage("qx_ad", "onAdDismiss");
                // Restarts the same view rather than finishing, so the activity stays open until
                // Back or a load failure closes it.
                showAd();
            }
        });

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are intercepted. The four D-pad keys are consumed with no action,
        // so focus cannot move, and Back finishes. Key-up events and all other keys take the
        // default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    closeActivity();
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 保持屏幕开启
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        container = new FrameLayout(this);
        container.setLayoutParams(params);

        setContentView(container);

        // Must follow setContentView and the creation of container, because loadAd adds the ad
        // view into container.
        startElmeFen();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // adView is null until loadAd has run; otherwise the activity's pause and resume are
        // passed on to it.
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
