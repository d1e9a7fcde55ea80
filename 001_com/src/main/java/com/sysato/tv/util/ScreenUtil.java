package com.sysato.tv.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtil {

    /**
     * Converts dp to whole pixels of this screen.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A size given in pixels of the 1920-wide design, as dp for this screen, so it covers the
     * same part of the screen's width.
     */
    public static int scaleSize(Context context, float designPx) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = Math.max(dm.widthPixels, dm.heightPixels);
        return Math.round(designPx * width / 1920f / dm.density);
    }
}
