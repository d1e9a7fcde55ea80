/*
 * Shows a looping GIF loading animation in a ViewGroup with a single GifView child. The
 * one-argument constructor builds that child from the "loading" GIF stream and starts it.
 * onMeasure sizes the child and the group to a fraction of the offered space, and onLayout pins
 * the child to the top-left corner.
 */
package com.sysato.tv.tvsdk.truecolor.login;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import com.sysato.tv.tvsdk.truecolor.appinfo.TcResources;
import com.sysato.tv.tvsdk.truecolor.widget.GifView;

/**
 *   Loading图动画
 */
public class LoadingView extends ViewGroup {
    private int itemWidth, itemHeight;

    private GifView loadingView;

    public LoadingView(Context context) {
        this(context, null);

        loadingView = new GifView(context);
        loadingView.setGif(TcResources.openGifStream(context, "loading"));
        loadingView.setMode(1);
        loadingView.start();
        addView(loadingView);
    }
    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);


    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        loadingView.layout(0, 0, itemWidth, itemHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // With a 1920×1080 spec, integer division gives 1920/13 = 147 wide and 1080/96 = 11 high.
        // The group reports that same size as its own instead of the size it was offered.
        itemWidth = width / 13;
        itemHeight = height / 96;

        loadingView.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));

        setMeasuredDimension(itemWidth, itemHeight);
    }
}
