/*
 * Lays out a search result card by hand: a poster image, a following badge in its top-right corner
 * and a one-line title below, all sized from viewHeight, which the base view supplies. initSize
 * computes the sizes and computeLayout turns them into the rects that initRects creates. onMeasure
 * and onLayout then apply them, so the rects must exist and the sizes be set before layout runs.
 */
package com.sysato.tv.view.item;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tv.view.BaseItemView;
import com.sysato.tvbox.R;

public class SearchResultItem extends BaseItemView
{
    public ImageView imageView;
    public ImageView followingView;
    public TextView titleView;

    private Rect imageRect;
    private Rect followingRect;
    private Rect titleRect;

    private int padding;
    private int followingSize;
    private int titleHeight;
    private int titleWidth;
    private int itemWidth;
    private int imageWidth;
    private int imageHeight;
    private int leftMargin;

    public void setFollowing(boolean is) {
        followingView.setVisibility(is ? View.VISIBLE : View.GONE);
    }

    public SearchResultItem(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.search_result_item, this);
        imageView = (ImageView) findViewById(R.id.img);
        followingView = (ImageView) findViewById(R.id.following);
        titleView = (TextView) findViewById(R.id.title);
    }

    @Override
    public void initSize() {
        // For viewHeight 320 with a 40 px line height: padding 10, leftMargin 2, imageHeight 320 -
        // 30 - 40 = 250, imageWidth 208, followingSize 208 * 178 / 556 = 66, itemWidth 228 and
        // titleWidth 224.
        padding = viewHeight / 32;
        leftMargin = padding / 4;
        titleHeight = titleView.getLineHeight();
        // Three paddings are reserved: above the image, between the image and the title, and below
        // the title.
        imageHeight = viewHeight - padding * 3 - titleHeight;
        // The image keeps a 5:6 width-to-height shape.
        imageWidth = imageHeight * 5 / 6;
        followingSize = imageWidth * 178 / 556;
        itemWidth = imageWidth + padding * 2;
        titleWidth = itemWidth - leftMargin * 2;
    }

    @Override
    public void onInit(Context context) {

    }

    @Override
    public void computeLayout(boolean changed, int left, int top, int right, int bottom) {
        imageRect.left = padding;
        imageRect.right = imageRect.left + imageWidth;
        imageRect.top = padding;
        imageRect.bottom = imageRect.top + imageHeight;

        // The badge is a square that shares the image's top-right corner.
        followingRect.right = imageRect.right;
        followingRect.left = followingRect.right - followingSize;
        followingRect.top = imageRect.top;
        followingRect.bottom = followingRect.top + followingSize;

        // The title spans nearly the whole item, inset by leftMargin on each side, so it is wider
        // than the image.
        titleRect.left = leftMargin;
        titleRect.right = titleRect.left + titleWidth;
        titleRect.top = imageRect.bottom + padding;
        titleRect.bottom = titleRect.top + titleHeight;
    }

    @Override
    public void initRects() {
        imageRect = new Rect();
        followingRect = new Rect();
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
        followingView.layout(followingRect.left, followingRect.top, followingRect.right, followingRect.bottom);
        titleView.layout(titleRect.left, titleRect.top, titleRect.right, titleRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the title is measured with exact sizes; the item itself reports itemWidth by
        // viewHeight, whatever the parent offers.
        titleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(itemWidth, viewHeight);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Selected cards show shape_search_result_item behind them; unselected cards get a
        // transparent background.
        if(selected){
            setBackgroundResource(R.drawable.shape_search_result_item);
        }else{
            setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
