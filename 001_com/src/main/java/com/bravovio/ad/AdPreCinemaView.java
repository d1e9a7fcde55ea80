/*
 * Shows a pre-roll video ad of ad type 3. It picks one vendor config item, asks that vendor's
 * adapter to build an AdBase with the video and skip settings passed as Bundle extras, and centres
 * the vendor's view inside this layout. The fluent setters must run before start(), which calls
 * requestAd(true) and builds the ad. The vendor's view is added when the view is attached to a
 * window, or in loadNextAd. Load results come back through onReceiveAd and onReceiveAdFailed,
 * which report success or failure to the base view. A failure makes loadNextAd try a vendor not
 * tried yet. Detaching from the window releases the vendor ad.
 */
package com.bravovio.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

@SuppressLint("ViewConstructor")
public class AdPreCinemaView extends AdBaseView {
    private int videoId;
    private int videoDuration;
    private String skipString;
    private String configKey;
    private boolean canSkip;
    private int skipTextNormalSize;
    private int skipTextSmallSize;

    public AdPreCinemaView(Context context) {
        super(context);

        // -1 marks a value that was never set. These values still go to the vendor as extras, so a
        // vendor receives -1 rather than a missing key.
        videoId = -1;
        videoDuration = -1;
        canSkip = false;
        skipTextNormalSize = -1;
        skipTextSmallSize = -1;

        setVisibility(VISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The vendor ad is released before the base class detaches, so it does not outlive its
        // place in the window.
        release();
        super.onDetachedFromWindow();
    }

    @Override
    protected int getAdViewType() {
        // Type 3 selects the interstitial lists in AdRegistry, for both item selection and the
        // interval check.
        return 3;
    }

    @Override
    public void onReceiveAd(int eventCode) {
        Log.i("qx_ad", "AdPreCinema onReceiveAd " + AdRegistry.getVendorName(eventCode));
        super.onReceiveAd(eventCode);
        // The base class sees the event first, then the view marks the load as succeeded.
        onLoadSucceeded();
    }

    @Override
    public void onReceiveAdFailed(int eventCode, int reason) {
        Log.i("qx_ad", "AdPreCinema onReceiveAdFailed " + AdRegistry.getVendorName(eventCode));
        super.onReceiveAdFailed(eventCode, reason);
        onLoadFailed();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Adds the vendor view that an earlier requestAd created. If no ad was fetched yet,
        // attachAdView clears the children and stops there.
        attachAdView();
    }

    public AdPreCinemaView setVideoId(int videoId) {
        this.videoId = videoId;

        return this;
    }

    public AdPreCinemaView setSkipTextNormalSize(int textSize) {
        skipTextNormalSize = textSize;

        return this;
    }

    public AdPreCinemaView setSkipTextSmallSize(int textSize) {
        skipTextSmallSize = textSize;

        return this;
    }

    /**
     * Fails at once only when there is no configKey, withFallback is true and the default config's
     * interstitial interval has not passed. For example, with configKey null, an interval of 60
     * and a last showing 30 s ago, shouldShowAd returns false and the listener gets (-1, -1)
     * without any vendor being fetched. A non-empty configKey always skips the interval check.
     */
    public void requestAd(boolean withFallback) {
        if (TextUtils.isEmpty(configKey) && withFallback
                && !AdRegistry.shouldShowAd(activity, null, 3)) {
            if (getListener() != null) {
                getListener().onReceiveAdFailed(-1, -1);
            }
        } else {
            fetchAdVendor();
            // This runs after fetchAdVendor, so it also runs when fetchAdVendor found no item and
            // has already reported failure.
            onLoadStarted();
        }
    }

    @Override
    protected boolean loadNextAd() {
        // The current vendor is released before the next pick. Since triedVendors is not empty by
        // then, fetchAdVendor takes the weighted, annotated-only path.
        release();
        fetchAdVendor();
        attachAdView();
        return true;
    }

    public boolean hasAdView() {
        return adBase != null;
    }

    public AdPreCinemaView setConfigKey(String configKey) {
        this.configKey = configKey;

        return this;
    }

    public void resumeAd() {
        if (adBase != null) {
            adBase.resume();
        }
    }

    @Override
    public void stop() {
        if (adBase != null) {
            adBase.stop();
        }
    }

    /**
     * A programmatic click goes to the vendor's own click view when it has one, so the ad
     * registers it.
     */
    @Override
    public boolean performClick() {
        if (adBase != null && adBase.clickView != null) {
            return adBase.clickView.performClick();
        } else {
            return super.performClick();
        }
    }

    public void start() {
        requestAd(true);
    }

    private void attachAdView() {
        if (activity == null) {
            return;
        }

        // Old children are removed before adBase is checked, so a stale vendor view goes away even
        // when no new one replaces it.
        removeAllViews();
        if (adBase == null || adBase.getView() == null) {
            return;
        }

        Log.i("qx_ad", "AdPreCinema load " + configItem.vendor);
        View view = adBase.getView();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        FrameLayout.LayoutParams params;
        // The vendor's existing FrameLayout params are kept, so its size is kept too. Otherwise
        // the view wraps its content. It is centred either way.
        if (lp != null && lp instanceof FrameLayout.LayoutParams) {
            params = (FrameLayout.LayoutParams) lp;
        } else {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        params.gravity = Gravity.CENTER;
        addView(view, params);
    }

    @Override
    protected boolean isPreCinema() {
        return true;
    }

    /**
     * A configKey that names a listed vendor selects that vendor's item by index. Anything else,
     * and every retry after a vendor failed, draws a weighted item with flags 16 among the vendors
     * not tried yet, so only annotated vendors qualify.
     */
    private void fetchAdVendor() {
        // Note that configKey only chooses the vendor index, while the config itself is looked up
        // with the inherited key.
        int index = AdRegistry.indexOfVendor(configKey);
        configItem = index >= 0 && triedVendors.isEmpty() ? AdRegistry.selectItemForKey(key, 3, index)
                : AdRegistry.selectItemForKeyExcluding(
                        key, 3, triedVendors, 16);
        if (configItem != null) {
            Log.i("qx_ad", "AdPreCinema init " + configItem.vendor);
            // These keys are the contract with the vendor adapters. Unset values go in as -1, or
            // as null for the string.
            Bundle extras = new Bundle();
            extras.putInt("video_id", videoId);
            extras.putInt("video_duration", videoDuration);
            extras.putString("skip_string", skipString);
            extras.putBoolean("can_skip", canSkip);
            extras.putString("extra_position", getPosition());
            extras.putInt("skip_text_normal_size", skipTextNormalSize);
            extras.putInt("skip_text_small_size", skipTextSmallSize);

            AdVendor adapter;
            // A vendor such as "abc-vast-pre" is not looked up by name. Its prefix "abc" is passed
            // as vast_vendor, and the adapter registered for vendor index 31 builds the ad.
            if (configItem.vendor.endsWith("-vast-pre")) {
                extras.putString(
                        "vast_vendor",
                        configItem.vendor.substring(
                                0, configItem.vendor.length() - "-vast-pre".length()
                        )
                );
                // index of "advast"
                adapter = AdRegistry.getAdapter(31);
            } else if (configItem.vendor.endsWith("-ima-pre")) {
                // The same pattern holds for "-ima-pre": "abc-ima-pre" becomes vast_vendor "abc",
                // built by the adapter for vendor index 38.
                extras.putString(
                        "vast_vendor",
                        configItem.vendor.substring(
                                0, configItem.vendor.length() - "-ima-pre".length()
                        )
                );
                // index of "ima-pre"
                adapter = AdRegistry.getAdapter(38);
            } else {
                // Any other vendor uses its registered adapter, or the AdQxun fallback when none
                // is registered.
                adapter = AdRegistry.getAdapterForItem(configItem);
            }
            // This view acts as both the parent and the listener, so the vendor's callbacks arrive
            // in onReceiveAd and onReceiveAdFailed. A null result is handled later by
            // attachAdView.
            adBase = adapter.createAdView(
                    3, configItem.key, extras, activity, this, this
            );
        } else {
            Log.i("qx_ad", "AdPreCinema no available ad vendor");
            // Failure is reported twice: to the base view through onLoadFailed, and straight to
            // the listener with (-1, -1).
            onLoadFailed();
            if (getListener() != null) {
                getListener().onReceiveAdFailed(-1, -1);
            }
        }
    }

    public AdPreCinemaView setIsCanAnyTimeSkip(boolean canSkip) {
        this.canSkip = canSkip;

        return this;
    }
}
