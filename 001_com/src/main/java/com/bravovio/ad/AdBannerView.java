/*
 * Banner slot that picks a vendor item from AdRegistry for its key, builds that vendor's view and
 * adds it centred at full width. loadAd starts from the whole config. Each vendor that cannot
 * build a view, or later reports a failure through the base class, goes into triedVendors, and
 * loadNextAd draws again without it. The outside listener hears a failure only when no vendor is
 * left.
 */
package com.bravovio.ad;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Banner view (type 1). With auto load set, it draws a banner item when it is attached to a window
 * and releases it when detached.
 */
public class AdBannerView extends AdBaseView {
    private boolean autoLoad;
    private boolean autoFocus;

    public AdBannerView(Context context) {
        this(context, null);
    }

    public AdBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getAdViewType() {
        return 1;
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    /**
     * With auto focus, the banner takes the focus once its ad is shown.
     */
    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoLoad) {
            loadAd();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releasing before the super call destroys the adapter and removes its view while the
        // banner is still attached.
        release();
        super.onDetachedFromWindow();
    }

    public void loadAd() {
        // A fresh load forgets the vendors that failed before, so every vendor of the config gets
        // another chance.
        triedVendors.clear();
        // Vendor -1 in the failure tells the listener that no adapter was involved, because no
        // item could be drawn at all.
        if (!loadNextAd() && getListener() != null) {
            getListener().onReceiveAdFailed(-1, -1);
        }
    }

    @Override
    protected boolean loadNextAd() {
        // Each attempt first destroys the previous adapter and removes its view, so at most one
        // vendor view sits in the banner.
        release();
        if (activity == null) {
            return false;
        }

        // Type 1 is the banner type; triedVendors keeps vendors that already failed in this view
        // out of the draw.
        configItem = AdRegistry.selectItemForKeyExcluding(key, 1, triedVendors, 0);
        if (configItem == null) {
            Log.i("qx_ad", "AdBanner no available ad vendor");
            onLoadFailed();
            return false;
        }

        Log.i("qx_ad", "AdBanner load " + configItem.vendor);
        onLoadStarted();
        Bundle extras = new Bundle();
        extras.putString("extra_position", getPosition());
        adBase = AdRegistry.getAdapterForItem(configItem)
                .createAdView(1, configItem.key, extras, activity, this, this);
        // A vendor whose adapter returns no ad is excluded and the next one is tried at once, so
        // each recursive pass adds one vendor to the excluded list.
        if (adBase == null) {
            triedVendors.add(configItem.vendor);
            return loadNextAd();
        }
        View view = adBase != null ? adBase.getView() : null;
        if (view != null) {
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            addView(view, params);
        }
        return true;
    }

    @Override
    public void onReceiveAd(int vendor) {
        super.onReceiveAd(vendor);
        onLoadSucceeded();
    }

    @Override
    public void onAdShow(int vendor) {
        super.onAdShow(vendor);
        if (autoFocus) {
            requestFocus();
        }
    }
}
