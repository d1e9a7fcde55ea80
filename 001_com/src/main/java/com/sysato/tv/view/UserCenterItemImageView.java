/*
 * Shows a single image tile inflated from a layout resource, with a background container that
 * fills the view and an animated selection state. measureChildren copies the view size into the
 * image size, and layoutChildren builds a rect from it. onMeasure and onLayout then apply that
 * size and rect to the background container. Selecting scales the tile to 1.2 and raises the card
 * elevation, and deselecting runs the same ranges backwards.
 */
package com.sysato.tv.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sysato.tv.util.AnimatorHelper;
import com.sysato.tvbox.R;

public class UserCenterItemImageView extends BaseTvItemView{
    /**
     * Public so callers can load images into it directly; the center-crop set in the constructor
     * fills the tile and trims any overflow.
     */
    public ImageView image;

    private LinearLayout bgLayout;
    private CardView cardView;
    private Rect imageRect;
    private int imageWidth, imageHeight;

    public UserCenterItemImageView(Context context) {
        this(context, null);
    }

    public UserCenterItemImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.user_center_item_image_view, this);
        bgLayout = (LinearLayout)findViewById(R.id.view_bg);
        cardView = (CardView)findViewById(R.id.card_view_img);
        image = (ImageView) findViewById(R.id.user_center_img);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    public void measureChildren() {
        imageWidth = viewWidth;
        imageHeight = viewHeight;
    }

    @Override
    public void setupViews(Context context) {
    }

    @Override
    public void layoutChildren(boolean changed, int l, int t, int r, int b) {
        // Requires createRects first. The rect is spacing pixels taller than the height measured
        // in onMeasure, so the container is laid out past its measured bottom by that amount.
        imageRect.left = 0;
        imageRect.right = imageRect.left + imageWidth;
        imageRect.top = 0;
        imageRect.bottom = imageRect.top + imageHeight + spacing;
    }

    @Override
    public void createRects() {
        imageRect = new Rect();
    }

    @Override
    public void onRelease(Context context) {
    }

    @Override
    public void onDetach() {
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        layoutChild(bgLayout, imageRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measureChildSize(bgLayout, imageWidth, imageHeight);
    }

    @Override public void setSelected(boolean selected) {

        if (selected) {
            // Elevation goes from 0 to the padding_xxx_large dimension while both scales go from 1
            // to 1.2, all played together. The else branch mirrors these values, so a select
            // followed by a deselect returns to scale 1 and elevation 0.
            ObjectAnimator elevation = (ObjectAnimator) AnimatorHelper.createAnimator(cardView, "cardElevation", 0, getResources().getDimensionPixelSize(R.dimen.padding_xxx_large));
            ObjectAnimator scaleX = (ObjectAnimator) AnimatorHelper.createAnimator(this, "scaleX", 1f, 1.2f);
            ObjectAnimator scaleY = (ObjectAnimator) AnimatorHelper.createAnimator(this, "scaleY", 1f, 1.2f);
            AnimatorHelper.playTogether(elevation, scaleX, scaleY);
            // Raises the tile in drawing order so the enlarged card overlaps its neighbours
            // instead of being hidden under them.
            bringToFront();
        } else {
            ObjectAnimator elevation = (ObjectAnimator) AnimatorHelper.createAnimator(cardView, "cardElevation", getResources().getDimensionPixelSize(R.dimen.padding_xxx_large), 0);
            ObjectAnimator scaleX = (ObjectAnimator) AnimatorHelper.createAnimator(this, "scaleX", 1.2f, 1f);
            ObjectAnimator scaleY = (ObjectAnimator) AnimatorHelper.createAnimator(this, "scaleY", 1.2f, 1f);
            AnimatorHelper.playTogether(elevation, scaleX, scaleY);
        }
        super.setSelected(selected);
    }
}
