/*
 * Lays out a star card as an image with a title below it, both sized from viewHeight on a
 * 419-pixel design. initSize computes the sizes and computeLayout places them in the rects made by
 * initRects, so those rects must exist before computeLayout runs. onMeasure and onLayout then
 * apply the sizes and rects.
 */
package com.sysato.tv.view.item;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tv.view.BaseItemView;
import com.sysato.tvbox.R;

public class StarItem extends BaseItemView {
    private int imageSize;
    public ImageView imageView;
    private Rect imageRect;
    private int itemWidth;
    private int padding;
    public TextView titleView;
    private Rect titleRect;
    private int titleWidth;
    private int topOffset;
    private int titleHeight;


    public StarItem(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.star_item, this);
        this.imageView = (ImageView) findViewById(R.id.img);
        this.titleView = (TextView) findViewById(R.id.title);
        Rect temp = new Rect();
        this.imageView.getBackground().getPadding(temp);
        // The left padding of the image background is read once and then used on every side of the
        // image rect.
        this.padding = temp.left;
    }

    @Override
    public void initSize() {
        // At viewHeight 419 the image is 300 px, the title 80 px tall and the text 48 px.
        this.imageSize = (viewHeight * 300) / 419;
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (viewHeight * 48.0F) / 419.0F);
        this.titleWidth = this.imageSize;
        this.titleHeight = (viewHeight * 80) / 419;
        this.itemWidth = this.imageSize + (this.padding * 2);
        // Centres the image and title vertically by halving the height left over after the image,
        // the title and one padding. With padding 10 that is (419 - 300 - 80 - 10) / 2 = 14.
        this.topOffset = ((viewHeight - this.imageSize) - this.titleHeight) - this.padding;
        this.topOffset /= 2;
    }

    @Override
    public void onInit(Context context) {

    }

    @Override
    public void computeLayout(boolean changed, int left, int top, int right, int bottom) {
        this.imageRect.left = 0;
        // The image rect is square: imageSize plus padding on each side.
        this.imageRect.right = this.imageRect.left + this.imageSize + (this.padding * 2);
        this.imageRect.top = this.topOffset;
        this.imageRect.bottom = this.imageRect.top + this.imageSize + (this.padding * 2);
        // The title sits under the image content, matching its left edge and width, and starts one
        // padding above the bottom of the image rect.
        this.titleRect.left = this.imageRect.left + this.padding;
        this.titleRect.right = this.titleRect.left + this.titleWidth;
        this.titleRect.top = this.imageRect.bottom - this.padding;
        this.titleRect.bottom = this.titleRect.top + this.titleHeight;
    }

    @Override
    public void initRects() {
        this.imageRect = new Rect();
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
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.titleView.measure(MeasureSpec.makeMeasureSpec(this.titleWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(this.titleHeight, MeasureSpec.EXACTLY));
        // The width is fixed at itemWidth and the height at viewHeight, whatever the parent
        // offers.
        setMeasuredDimension(this.itemWidth, viewHeight);
    }
}
