package com.bravovio.ad.watching;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Image splash ad of the house vendor. WelcomeActivity looks for it among the splash view's
 * children and clicks its first TextView on the confirm key.
 */
public class SplashImageView extends FrameLayout {

    public SplashImageView(Context context) {
        super(context);
    }
}
