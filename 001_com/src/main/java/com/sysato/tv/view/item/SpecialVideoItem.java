/*
 * Lays out a video card: an image, a following badge inside its top-right corner and a title
 * below, sized from viewHeight on a 1080-pixel design. type picks the image shape (1 wide, 0
 * portrait) and initSize reads it, so it must be set before the sizes are computed to take effect.
 * computeLayout fills the rects from initRects in the order image, title, badge, because the title
 * and the badge are placed from the image rect. onMeasure and onLayout then apply the sizes and
 * rects.
 */
package com.sysato.tv.view.item;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tv.view.BaseItemView;
import com.sysato.tvbox.R;

public class SpecialVideoItem extends BaseItemView {
    private int follingSize;
    private int imageHeight;
    private int imageWidth;
    private int padding;
    private int titleHeight;
    public ImageView followingView;
    public ImageView imageView;
    private Rect followingRect;
    private Rect imageRect;
    public TextView titleView;
    private Rect titleRect;
    private int titleWidth;
    private int topMargin;
    public int totalHeight;
    public int totalWidth;
    private int type = 0;

    public SpecialVideoItem(Context context) {
        this(context, null);
    }

    public SpecialVideoItem(Context context, AttributeSet attr) {
        super(context, attr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.special_video_item, this);
        this.imageView = (ImageView) findViewById(R.id.video_img);
        this.followingView = (ImageView) findViewById(R.id.following);
        this.titleView = (TextView) findViewById(R.id.title);
        Rect temp = new Rect();
        // The left padding of the image background becomes padding. The image rect grows by it on
        // every side, so that padding lies outside the imageWidth by imageHeight content area.
        this.imageView.getBackground().getPadding(temp);
        this.padding = temp.left;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setFollowing(boolean is) {
        this.followingView.setVisibility(is ? VISIBLE : GONE);
    }

    private void layoutImage() {
        // The image rect starts one padding above topMargin, so its content begins exactly at
        // topMargin.
        this.imageRect.top = this.topMargin - this.padding;
        this.imageRect.bottom = this.imageRect.top + this.imageHeight + (this.padding * 2);
        this.imageRect.left = 0;
        this.imageRect.right = this.imageRect.left + this.imageWidth + (this.padding * 2);
    }

    private void layoutTitle() {
        // The title starts at the bottom of the image content, inside the lower padding band of
        // the image rect.
        this.titleRect.top = this.topMargin + this.imageHeight;
        this.titleRect.bottom = this.titleRect.top + this.titleHeight;
        this.titleRect.left = this.imageRect.left;
        this.titleRect.right = this.titleRect.left + this.titleWidth;
    }

    private void layoutFollowing() {
        // The badge is inset by padding from the rect's top-right corner, which puts it at the
        // top-right corner of the content.
        this.followingRect.top = this.imageRect.top + this.padding;
        this.followingRect.bottom = this.followingRect.top + this.follingSize;
        this.followingRect.right = this.imageRect.right - this.padding;
        this.followingRect.left = this.followingRect.right - this.follingSize;
    }

    @Override
    public boolean KeyLeft() {
        return super.KeyLeft();
    }

    @Override
    public boolean KeyRight() {
        return super.KeyRight();
    }

    @Override
    public boolean KeyTop() {
        return super.KeyTop();
    }

    @Override
    public boolean KeyBottom() {
        return super.KeyBottom();
    }

    @Override
    public void initSize() {
        // At viewHeight 1080, topMargin is 40 and imageHeight 371. Type 1 gives imageWidth 371 *
        // 520 / 292 = 660 and type 0 gives 371 * 5 / 6 = 309; any other type leaves imageWidth at
        // its previous value.
        this.topMargin = (viewHeight * 40) / 1080;
        this.imageHeight = (viewHeight * 371) / 1080;
        if (this.type == 1) {
            this.imageWidth = (this.imageHeight * 520) / 292;
        } else if (this.type == 0) {
            this.imageWidth = (this.imageHeight * 5) / 6;
        }
        // The text is 36 px at 1080.
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (viewHeight * 36) / 1080.0F);
        this.titleWidth = this.imageWidth + (this.padding * 2);
        this.titleHeight = (viewHeight * 75) / 1080;
        // For type 0 at 1080 the badge is a square of 309 * 178 / 556 = 98 px.
        this.follingSize = (this.imageWidth * 178) / 556;
        this.totalWidth = this.imageWidth + (this.padding * 2);
        // At 1080, totalHeight is 40 + 371 + 75 = 486. The image rect's bottom padding is not
        // added, because the title overlaps it.
        this.totalHeight = (this.topMargin + this.imageHeight) + this.titleHeight;
    }

    @Override
    public void onInit(Context context) {
    }

    @Override
    public void computeLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutImage();
        layoutTitle();
        layoutFollowing();
    }

    @Override
    public void initRects() {
        this.imageRect = new Rect();
        this.followingRect = new Rect();
        this.titleRect = new Rect();
    }

    @Override
    public void onPostInit(Context context) {
    }

    @Override
    public void onFinishInit() {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.imageView.layout(this.imageRect.left, this.imageRect.top, this.imageRect.right, this.imageRect.bottom);
        this.titleView.layout(this.titleRect.left, this.titleRect.top, this.titleRect.right, this.titleRect.bottom);
        this.followingView.layout(this.followingRect.left, this.followingRect.top, this.followingRect.right, this.followingRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.titleView.measure(MeasureSpec.makeMeasureSpec(this.titleWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(this.titleHeight, MeasureSpec.EXACTLY));
        // The incoming specs are ignored and the item always reports totalWidth by totalHeight.
        setMeasuredDimension(this.totalWidth, this.totalHeight);
    }
}
