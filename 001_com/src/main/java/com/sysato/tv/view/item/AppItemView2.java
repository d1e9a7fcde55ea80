/*
 * Builds a recommended-app card as an icon beside a column of three single-line texts, all sized
 * from the screen width against a 1920-pixel design. setViewDate fills the texts from an AppInfo
 * and starts the icon load. The views are public, so callers may also reach them directly. The
 * background drawable supplies the selection frame.
 */
package com.sysato.tv.view.item;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravovio.imagecache.ImageLoader;
import com.sysato.tv.models.api.InstallNecessaryResult;
import com.sysato.tvbox.R;

/**
 * A recommended app: its icon beside its name, version and score. The frame shows the selection.
 */
public class AppItemView2 extends LinearLayout {
    public ImageView iconView;
    public TextView nameView;
    public TextView versionView;
    public TextView scoreView;

    public AppItemView2(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.launcher_item_select_bg);
        int w = context.getResources().getDisplayMetrics().widthPixels;
        // 20 design pixels: on a 1280-wide screen, 20 * 1280 / 1920 = 13 after integer division.
        int pad = 20 * w / 1920;
        setPadding(pad, pad, pad, pad);

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A square icon of 110 design pixels, which is 73 on a 1280-wide screen.
        addView(iconView, new LayoutParams(110 * w / 1920, 110 * w / 1920));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        // Zero width with weight 1 lets the text column take the width the icon leaves.
        LayoutParams textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = pad;
        addView(texts, textParams);
        // The name uses 30 design pixels; the version and score use 22 and are grey.
        nameView = addText(texts, 30 * w / 1920, Color.WHITE);
        versionView = addText(texts, 22 * w / 1920, Color.LTGRAY);
        scoreView = addText(texts, 22 * w / 1920, Color.LTGRAY);
    }

    private TextView addText(LinearLayout parent, int size, int color) {
        TextView view = new TextView(getContext());
        view.setSingleLine(true);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        view.setTextColor(color);
        parent.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return view;
    }

    public void setViewDate(InstallNecessaryResult.AppInfo info) {
        nameView.setText(info.name);
        // The version is formatted through a string resource that takes it as its one argument.
        versionView.setText(getResources().getString(R.string.version, info.version));
        // Converted to text first, so even an int score is shown as a number rather than read by
        // setText as a resource id.
        scoreView.setText(String.valueOf(info.score));
        ImageLoader.loadImage(info.iconImage, iconView, -1);
    }
}
