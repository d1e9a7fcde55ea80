/*
 * Builds one Wi-Fi list row in code: a name that takes the spare width, a status text and a signal
 * icon, all sized from the screen height against a 1080-pixel reference. setScanResult fills the
 * row and stores the result as its tag for callers to read back. setStatus changes only the status
 * text.
 */
package com.sysato.tv.view.wifilist;

import android.content.Context;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.tvbox.R;

/**
 * One row of the Wi-Fi list: the network name, a status text and the signal icon. The row is
 * tagged with its ScanResult.
 */
public class WifiListItemView extends LinearLayout {
    /**
     * Four icons, indexed 0..3 by the clamped level.
     */
    private static final int[] LEVEL_ICONS = {R.drawable.wifi_level_1, R.drawable.wifi_level_2,
            R.drawable.wifi_level_3, R.drawable.wifi_level_4};

    public TextView nameView;
    public TextView statusView;
    public ImageView levelView;

    public WifiListItemView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.launcher_item_select_bg);
        int h = context.getResources().getDisplayMetrics().heightPixels;
        nameView = new TextView(context);
        nameView.setSingleLine(true);
        nameView.setTextColor(Color.WHITE);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 34 / 1080);
        addView(nameView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        statusView = new TextView(context);
        statusView.setTextColor(Color.LTGRAY);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 26 / 1080);
        addView(statusView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        levelView = new ImageView(context);
        LayoutParams iconParams = new LayoutParams(h * 48 / 1080, h * 48 / 1080);
        iconParams.leftMargin = h * 20 / 1080;
        addView(levelView, iconParams);
    }

    /**
     * The result's level is the 0..3 bucket WifiActivity stores in it. null empties the row.
     */
    public void setScanResult(ScanResult result) {
        // The tag is set even for null, so an emptied row carries no stale result.
        setTag(result);
        if (result == null) {
            // INVISIBLE rather than GONE keeps the row's height, so the list keeps its positions.
            setVisibility(INVISIBLE);
            return;
        }
        setVisibility(VISIBLE);
        nameView.setText(result.SSID);
        // The status is cleared for the new network; a caller sets it again with setStatus.
        statusView.setText(null);
        // Levels outside 0..3 are clamped: 5 gives the last icon and -1 the first.
        levelView.setImageResource(LEVEL_ICONS[Math.max(0, Math.min(3, result.level))]);
    }

    public void setStatus(CharSequence status) {
        statusView.setText(status);
    }
}
