/*
 * Shows a splash ad of ad type 4. Attaching to a window loads an item from the default config and
 * starts a timeout. If a vendor's adapter builds no ad, the next untried vendor is used. Load
 * results reach the base view through onReceiveAd and onReceiveAdFailed, and a failed vendor leads
 * to loadNextAd. When the timeout fires it stops the vendor ad and reports failure. Detaching
 * cancels the timeout and releases the ad.
 */
package com.bravovio.ad;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bravovio.ad.modules.ApiSitesResult;

public class AdSplashView extends AdBaseView {
    /**
     * Defaults to 10 s. An item with a positive timeout, given in seconds, replaces it.
     */
    private int    timeoutMillis = 10000;
    /**
     * When true, only the vendor index 0 item is used, and a vendor that builds nothing is not
     * retried.
     */
    private boolean isVip;

    /**
     * If the wait runs out first, the vendor ad is stopped and the load is reported as failed.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (adBase != null) {
                adBase.stop();
            }

            onLoadFailed();
        }
    };

    public AdSplashView(Context context) {
        this(context, null);
    }

    public AdSplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getAdViewType() {
        return 4;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The timeout is cancelled before release, so it cannot fire on a view that has been torn
        // down.
        removeCallbacks(timeoutRunnable);

        release();

        super.onDetachedFromWindow();
    }

    @Override
    public void onReceiveAd(int eventCode) {
        Log.i("qx_ad", "AdSplash onReceiveAd " + AdRegistry.getVendorName(eventCode));
        super.onReceiveAd(eventCode);
        onLoadSucceeded();
    }

    @Override
    public void onReceiveAdFailed(int eventCode, int reason) {
        Log.i("qx_ad", "AdSplash onReceiveAdFailed " + AdRegistry.getVendorName(eventCode));
        super.onReceiveAdFailed(eventCode, reason);
        onLoadFailed();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        loadSplashAd();

        // Posted after loadSplashAd, so a timeout read from the chosen item already applies. For
        // example, item.timeout 5 gives a 5000 ms wait. loadNextAd does not post it again.
        postDelayed(timeoutRunnable, timeoutMillis);
    }

    /**
     * Returns false when there is no activity or no item to load.
     */
    private boolean loadSplashAd() {
        if (activity == null) {
            return false;
        }

        onLoadStarted();

        removeAllViews();

        // VIP takes the item of vendor index 0 directly. Everyone else gets a weighted draw from
        // the default config with no flags, among the vendors not tried yet.
        ApiSitesResult.TCApiSitesResultVendorConfigItem item = isVip ? AdRegistry.selectItem(4, 0)
                : AdRegistry.selectItemExcluding(4, triedVendors);
        if (item == null) {
            Log.i("qx_ad", "AdSplash no available ad vendor");
            onLoadFailed();
            return false;
        }
        configItem = item;

        Log.i("qx_ad", "AdSplash load " + item.vendor);

        // A zero or negative timeout keeps whatever value was set before.
        if (item.timeout > 0) {
            timeoutMillis = item.timeout * 1000;
        }

        Bundle extras = new Bundle();
        if (isVip) {
            extras.putBoolean("is_vip", isVip);
        }
        extras.putString("extra_position", getPosition());
        AdVendor adapter = AdRegistry.getAdapterForItem(item);
        adBase = adapter.createAdView(4, item.key, extras, activity, this, this);
        // A non-VIP vendor that builds nothing is marked as tried, and the load recurses. It ends
        // when no untried item is left, which reports failure and returns false.
        if (adBase == null && !isVip) {
            triedVendors.add(item.vendor);
            return loadSplashAd();
        }
        // A null ad or a null view still returns true, with nothing added to the layout.
        if (adBase == null || adBase.getView() == null) {
            return true;
        }

        View view = adBase.getView();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        FrameLayout.LayoutParams params;
        // The vendor's own FrameLayout params are reused, otherwise the view wraps its content. It
        // is centred in both cases.
        if (lp != null && lp instanceof FrameLayout.LayoutParams) {
            params = (FrameLayout.LayoutParams) lp;
        } else {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        params.gravity = Gravity.CENTER;
        this.addView(view, params);
        return true;
    }

    /**
     * After a vendor failed, the next splash item among the vendors not tried yet is loaded.
     */
    @Override
    protected boolean loadNextAd() {
        release();
        return loadSplashAd();
    }
}
