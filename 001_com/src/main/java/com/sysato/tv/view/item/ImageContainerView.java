/*
 * Wraps a single AvatarImageView that fills exactly the size the parent measures, pinned to the
 * top-left corner, and mirrors the container's selected state into the image's selectedState
 * field.
 */
package com.sysato.tv.view.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sysato.tv.view.AvatarImageView;

public class ImageContainerView extends ViewGroup {

    public AvatarImageView imageView;

    public ImageContainerView(Context context) {
        this(context, null);
    }

    public ImageContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initImage(context);
    }


    private void initImage(Context context) {
        imageView = new AvatarImageView(context, 8);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imageView);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        imageView.layout(0, 0, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the size part of each spec whatever its mode, and gives that same size to the
        // image and to the container.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        imageView.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        setMeasuredDimension(w, h);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Stores 1 or 0 and then invalidates so the image redraws with the new state.
        this.imageView.selectedState = selected ? 1 : 0;
        this.imageView.invalidate();
    }
}
