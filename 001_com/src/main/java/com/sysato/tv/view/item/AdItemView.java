/*
 * Shows a banner ad inside a focus frame whose size comes from the screen width. The constructor
 * reads sizes, builds the banner and a stroked frame that starts hidden, and adds the frame first
 * so the banner draws above it. onMeasure fixes the width at 980/1920 of the screen and takes the
 * height from the parent. onLayout gives the frame that full size and insets the banner by the
 * stroke width, so the stroke shows as a border around it. setSelected only shows or hides the
 * frame.
 */
package com.sysato.tv.view.item;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sysato.tvbox.R;
import com.bravovio.ad.AdBannerView;
import com.bravovio.ad.AdListener2;

public class AdItemView extends ViewGroup {
    private int width;
    private AdBannerView adView;
    private Context context;
    private int screenWidth;
    private int screenHeight;
    private ImageView focusView;
    private Rect outerRect;
    private Rect innerRect;
    private int strokeWidth;
    private GradientDrawable strokeBackground;
    private int frameWidth;
    private int frameHeight;

    public AdItemView(Context context) {
        this(context, null);
    }

    public AdItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initSizes has to run before createViews, because createViews reads the context field and
        // strokeWidth when it builds the banner and the frame's stroke.
        initSizes(context);
        createViews();
        // Children draw in the order they are added, so the frame goes in first and the banner
        // covers all of it except the stroke band.
        addView(focusView);
        addView(adView);
    }

    private void createViews() {
        adView = new AdBannerView(context);
        adView.setAutoFocus(false);
        adView.setFocusable(false);

        focusView = new ImageView(context);
        focusView.setScaleType(ImageView.ScaleType.CENTER);
        strokeBackground = new GradientDrawable();
        strokeBackground.setColor(getResources().getColor(R.color.launcher_top_item_bg_color));
        strokeBackground.setStroke(strokeWidth, getResources().getColor(R.color.launcher_top_item_stroke_color));
        focusView.setBackgroundDrawable(strokeBackground);
        // The frame stays hidden until setSelected(true) shows it.
        focusView.setVisibility(INVISIBLE);
    }

    private void initSizes(Context context) {
        this.context = context;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        strokeWidth = (int) getResources().getDimension(R.dimen.launcher_top_item_stroke);

        innerRect = new Rect();
        outerRect = new Rect();
    }


    protected void measureView(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    protected void layoutView(View view, Rect rect) {
        view.layout(rect.left, rect.top, rect.right, rect.bottom);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        outerRect.left = 0;
        outerRect.top = 0;
        outerRect.right = outerRect.left + frameWidth;
        outerRect.bottom = outerRect.top + frameHeight;
        layoutView(focusView, outerRect);

        // The banner sits inside the frame by strokeWidth on every side: a 980x300 frame with a
        // 4px stroke gives the banner (4,4)-(976,296).
        innerRect.left = strokeWidth;
        innerRect.top = strokeWidth;
        innerRect.right = outerRect.right - strokeWidth;
        innerRect.bottom = outerRect.bottom - strokeWidth;
        layoutView(adView, innerRect);
    }

    private int height;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        height = MeasureSpec.getSize(heightMeasureSpec);

        // This first pass lets the banner take its natural width at the parent's height; the
        // measureView call below measures it again at the fixed width, and that later pass sets
        // its final size.
        adView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        // The width ignores widthMeasureSpec and scales 980 of 1920 pixels to the screen: 1920
        // gives 980, and 1280 gives 653 after integer division.
        width = screenWidth * 980 / 1920;
        measureView(adView, width, height);

        frameWidth = width;
        frameHeight = height;
        measureView(focusView, frameWidth, frameHeight);

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean performClick() {
        // A click moves focus to the banner as if it were touched and reports the click handled,
        // so super.performClick is skipped whenever the banner exists.
        if (adView != null) {
            adView.requestFocusFromTouch();
            return true;
        }
        return super.performClick();
    }

    public void setListener(AdListener2 listener) {
        if (adView != null) {
            adView.setListener(listener);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        if (selected) {
            focusView.setVisibility(VISIBLE);
        } else {
            focusView.setVisibility(INVISIBLE);
        }
    }
}
