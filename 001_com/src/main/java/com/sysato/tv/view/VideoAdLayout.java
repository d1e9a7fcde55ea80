package com.sysato.tv.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bravovio.ad.AdPreCinemaView;

/**
 * The full-screen content of the video ad screen: the ad on top, and the station view below it,
 * which the screen uses in its place while the ad view is hidden.
 */
public class VideoAdLayout extends FrameLayout {

    public final AdPreCinemaView adView;
    public final AdPreCinemaView stationView;

    public VideoAdLayout(Context context) {
        super(context);
        stationView = new AdPreCinemaView(context);
        addView(stationView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        adView = new AdPreCinemaView(context);
        addView(adView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
