package com.bravovio.ad;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.bravovio.ad.modules.ApiSitesResult;

import java.util.ArrayList;

/**
 * Base of the ad views of one ad type. It holds the AdBase built for the chosen config item and
 * passes the adapter's events on to the outside listener.
 */
public abstract class AdBaseView extends FrameLayout implements AdListener2 {
    protected Activity activity;
    protected AdBase adBase;
    protected ApiSitesResult.TCApiSitesResultVendorConfigItem configItem;
    /** The config key for AdRegistry.getConfig; null reads the default config. */
    protected String key;
    /** Vendors that failed in this view; the next draw leaves them out. */
    protected final ArrayList<String> triedVendors = new ArrayList<>();

    private AdListener2 listener;
    private String position;
    private boolean loading;
    private boolean loaded;

    public AdBaseView(Context context) {
        this(context, null);
    }

    public AdBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = findActivity(context);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    protected abstract int getAdViewType();

    protected boolean isPreCinema() {
        return false;
    }

    public void setListener(AdListener2 listener) {
        this.listener = listener;
    }

    public AdListener2 getListener() {
        return listener;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getPosition() {
        return position;
    }

    protected void onLoadStarted() {
        loading = true;
        loaded = false;
    }

    protected void onLoadSucceeded() {
        loading = false;
        loaded = true;
    }

    protected void onLoadFailed() {
        loading = false;
        loaded = false;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Loads the ad of the next vendor after the current one failed. Returns false when the view
     * has no next vendor to try; the failure then goes to the listener.
     */
    protected boolean loadNextAd() {
        return false;
    }

    public void release() {
        if (adBase != null) {
            adBase.onDestroy();
            adBase = null;
        }
        removeAllViews();
    }

    public void stop() {
        if (adBase != null) {
            adBase.stop();
        }
    }

    public void skip() {
        if (adBase != null) {
            adBase.skip();
        }
    }

    public void pause() {
        if (adBase != null) {
            adBase.pause();
        }
    }

    public void resume() {
        if (adBase != null) {
            adBase.resume();
        }
    }

    public void destroy() {
        release();
        listener = null;
    }

    public void handleEnter() {
        if (adBase != null && adBase.clickView != null) {
            adBase.clickView.performClick();
        } else {
            performClick();
        }
    }

    @Override
    public void onReceiveAd(int vendor) {
        if (listener != null) {
            listener.onReceiveAd(vendor);
        }
    }

    @Override
    public void onReceiveAdFailed(int vendor, int error) {
        // A vendor that fails hands over to the next one of the config.
        if (vendor >= 0 && configItem != null) {
            triedVendors.add(configItem.vendor);
            if (loadNextAd()) {
                return;
            }
        }
        if (listener != null) {
            listener.onReceiveAdFailed(vendor, error);
        }
    }

    @Override
    public void onAdShow(int vendor) {
        if (listener != null) {
            listener.onAdShow(vendor);
        }
    }

    @Override
    public void onAdClicked(int vendor) {
        if (listener != null) {
            listener.onAdClicked(vendor);
        }
    }

    @Override
    public void onAdClosed(int vendor) {
        if (listener != null) {
            listener.onAdClosed(vendor);
        }
    }

    @Override
    public void onAdMessage(String uri) {
        if (listener != null) {
            listener.onAdMessage(uri);
        }
    }
}
