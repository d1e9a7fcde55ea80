/*
 * A bottom-bar settings entry that shows an icon and a label side by side over a rounded, stroked
 * highlight. The highlight appears only while the entry is selected. measureContent derives the
 * text, icon and highlight sizes from screenWidth, and onMeasure applies them. layoutChildren
 * centers the three rects in the view, and onLayout places the children into those rects. So
 * createRects and measureContent must run before measuring and laying out.
 */
package com.sysato.tv.view.item;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tv.view.BaseItemView;
import com.sysato.tv.view.LauncherTopItem;
import com.sysato.tvbox.R;

public class SettingBottomItemView extends BaseItemView {

    private static String launcherTopItemName = LauncherTopItem.class.getCanonicalName();
    public ImageView icon;
    public TextView text;
    public ImageView background;
    public int totalWidth;
    public int bgHeight;
    private int iconWidth;
    private int iconHeight;
    private int textWidth;
    private int textHeight;
    private Rect iconRect;
    private Rect textRect;
    private Rect bgRect;
    private int layoutWidth;
    private int layoutHeight;

    public SettingBottomItemView(Context context) {
        this(context, null);
    }

    @SuppressLint("NewApi")
    public SettingBottomItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_top_item, this);
        icon = (ImageView) findViewById(R.id.top_icon);
        text = (TextView) findViewById(R.id.top_text);
        text.setVisibility(View.VISIBLE);
        text.setTextColor(getResources().getColor(R.color.setting_bottom_item_text_normal_color));
        background = (ImageView) findViewById(R.id.bg_top);
        background.setScaleType(ImageView.ScaleType.CENTER);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(getResources().getColor(R.color.setting_function_item_selected_color));
        // The corner radius grows with the screen width and with the base margin.
        gd.setCornerRadius(screenWidth * 32 / 1080 + margin * 3 / 2);
        gd.setStroke((int) getResources().getDimension(R.dimen.launcher_top_item_stroke), getResources().getColor(R.color.launcher_top_item_stroke_color));
        background.setBackgroundDrawable(gd);
    }

    @Override
    public void measureContent() {
        text.setIncludeFontPadding(false);
        // Text size and line height scale from a 1080 reference: on a 1920-wide screen the text is
        // 53 pixels in an 80-pixel line.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * 30 / 1080);
        textHeight = screenWidth * 45 / 1080;
        text.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(textHeight, View.MeasureSpec.EXACTLY));
        textWidth = text.getMeasuredWidth();
        // The icon is a square matching the text line height.
        iconHeight = iconWidth = textHeight;

        // The highlight width covers the icon, the text and one margin; on a 1920-wide screen its
        // height is 124.
        totalWidth = textWidth + iconWidth + margin;
        bgHeight = screenWidth * 70 / 1080;

        layoutWidth = viewWidth;
        // The height is the icon plus three margins, and the width is the viewWidth the base class
        // holds.
        layoutHeight = iconHeight + margin * 3;
    }

    @Override
    public void createRects() {
        iconRect = new Rect();
        textRect = new Rect();
        bgRect = new Rect();
    }

    public void setContent(int resId, int titleId) {
        icon.setImageResource(resId);
        text.setText(titleId);
    }

    @Override
    public void layoutChildren(boolean change, int l, int t, int r, int b) {
        // The icon, gap and label are centered horizontally as one group, and each is centered
        // vertically on its own.
        iconRect.left = (viewWidth - iconWidth - textWidth - iconTextGap) / 2;
        iconRect.right = iconRect.left + iconWidth;
        iconRect.top = (viewHeight - iconHeight) / 2;
        iconRect.bottom = iconRect.top + iconHeight;

        textRect.left = iconRect.right + iconTextGap;
        textRect.right = textRect.left + textWidth;
        textRect.top = (viewHeight - textHeight) / 2;
        textRect.bottom = textRect.top + textHeight;

        // The highlight is centered on its own totalWidth, separately from the icon and label
        // group.
        bgRect.left = (viewWidth - totalWidth) / 2;
        bgRect.right = bgRect.left + totalWidth;
        bgRect.top = (viewHeight - bgHeight) / 2;
        bgRect.bottom = bgRect.top + bgHeight;
    }

    @Override
    protected void onLayout(boolean change, int l, int t, int r, int b) {
        super.onLayout(change, l, t, r, b);
        // Positions come from the rects filled by layoutChildren.
        layoutView(background, bgRect);
        layoutView(icon, iconRect);
        layoutView(text, textRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Child sizes come from measureContent rather than from the incoming specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureView(icon, iconWidth, iconHeight);
        measureView(text, textWidth, textHeight);
        measureView(background, totalWidth, bgHeight);
        setMeasuredDimension(layoutWidth, layoutHeight);
    }

    @Override
    @SuppressLint("NewApi")
    public void setSelected(boolean s) {
        super.setSelected(s);
        if (s) {
            text.setTextColor(getResources().getColor(R.color.white));
            // Only the selected state shows the highlight and white label text.
            background.setVisibility(View.VISIBLE);
        } else {
            text.setTextColor(getResources().getColor(R.color.setting_bottom_item_text_normal_color));
            background.setVisibility(View.INVISIBLE);
        }
        refreshSelectState();
    }

    @Override
    public void onAttach(Context context) {

    }

    @Override
    public void onDetach(Context context) {

    }

    @Override
    public void onReset() {

    }
}
