/*
 * Hosts one RecyclerView from an inflated layout and sizes itself to a fixed share of the width it
 * is offered, 524 of every 1920 pixels, at full height. onMeasure stores the content size and
 * onLayout reuses it to place the list at the top-left corner.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.sysato.tvbox.R;

public class VideoInfoListView extends ViewGroup {

    private Context context;

    private RecyclerView dataInfoList;

    /**
     * Reused on each layout pass rather than allocated each time.
     */
    private Rect bounds;

    private int contentWidth;

    private int contentHeight;

    private int parentWidth;

    private int parentHeight;

    public VideoInfoListView(Context context) {
        this(context, null);
    }

    public VideoInfoListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoInfoListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        LayoutInflater.from(this.context).inflate(R.layout.player_data_info_list, this);

        dataInfoList = (RecyclerView) findViewById(R.id.data_info_list);
        bounds = new Rect();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        bounds.left = 0;
        bounds.top = 0;
        bounds.right = bounds.left + contentWidth;
        bounds.bottom = bounds.top + contentHeight;
        dataInfoList.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // For a 1280 px wide parent: 524 * 1280 / 1920 = 349 px, with the fraction dropped by
        // integer division.
        contentWidth = 524 * parentWidth / 1920;
        contentHeight = parentHeight;

        dataInfoList.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));

        // Reports the narrowed width, not the parent's, so the parent lays this view out at the
        // list's size.
        setMeasuredDimension(contentWidth, contentHeight);
    }
}
