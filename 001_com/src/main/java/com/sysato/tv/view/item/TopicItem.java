/*
 * Lays out a topic card whose image fills the item height less a margin, with a title bar over the
 * bottom of the image; the title is made invisible at construction. initSize derives the sizes
 * from viewHeight and computeLayout fills the rects made by initRects. onMeasure and onLayout then
 * apply them.
 */
package com.sysato.tv.view.item;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tv.view.BaseItemView;
import com.sysato.tvbox.R;

public class TopicItem extends BaseItemView
{
    public ImageView imageView;
    public TextView titleView;

    private Rect imageRect;
    private Rect titleRect;

    private int margin;
    private int padding;
    private int imageHeight;
    private int imageWidth;
    private int titleHeight;
    private int titleWidth;
    private int itemWidth;

    public TopicItem(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.topic_item, this);
        imageView = (ImageView) findViewById(R.id.img);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setVisibility(View.INVISIBLE);
        Rect temp = new Rect();
        imageView.getBackground().getPadding(temp);
        padding = temp.left;
    }

    @Override
    public void initSize() {
        // At viewHeight 320, with padding 10 and a 40 px line height: margin 10, titleHeight 40 +
        // 2 * 5 = 50, imageHeight 300, imageWidth (300 - 20) * 5 / 3 + 20 = 486, itemWidth 506 and
        // titleWidth 466.
        margin = viewHeight / 32;
        int tempPadding = viewHeight / 64;
        titleHeight = titleView.getLineHeight() + tempPadding * 2;
        imageHeight = viewHeight - margin * 2;
        // The 5:3 shape applies to the content inside the background padding, and that padding is
        // then added back to give the image width.
        imageWidth = (imageHeight - padding * 2) * 5 / 3 + padding * 2;
        itemWidth = imageWidth + margin * 2;
        titleWidth = imageWidth - padding * 2;
    }

    @Override
    public void onInit(Context context) {

    }

    @Override
    public void computeLayout(boolean changed, int left, int top, int right, int bottom) {
        imageRect.left = margin;
        imageRect.right = imageRect.left + imageWidth;
        imageRect.top = margin;
        imageRect.bottom = imageRect.top + imageHeight;

        // The title is inset by padding and anchored to the bottom edge of the content, so it
        // overlays the lower part of the image.
        titleRect.left = imageRect.left + padding;
        titleRect.right = titleRect.left + titleWidth;
        titleRect.bottom = imageRect.bottom - padding;
        titleRect.top = titleRect.bottom - titleHeight;
    }

    @Override
    public void initRects() {
        imageRect = new Rect();
        titleRect = new Rect();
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
        imageView.layout(imageRect.left, imageRect.top, imageRect.right, imageRect.bottom);
        titleView.layout(titleRect.left, titleRect.top, titleRect.right, titleRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        titleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY));
        // The width is fixed at itemWidth, one margin on each side of the image, and the height at
        // viewHeight.
        setMeasuredDimension(itemWidth, viewHeight);
    }


}
