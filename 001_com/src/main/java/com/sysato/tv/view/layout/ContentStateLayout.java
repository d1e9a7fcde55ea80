/*
 * Switches one screen area among a scrolling content pane, a loading view and an error view, and
 * each show method leaves exactly one of the three visible. initViews inflates the three children
 * from a layout resource. initSizes measures the loading and error views and derives the content
 * size from the layout and screen widths. initRects creates the Rects that computeRects fills, and
 * onMeasure and onLayout apply them. initViews must run before initSizes, and initRects before
 * computeRects, because those methods use the children and Rects without null checks.
 */
package com.sysato.tv.view.layout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;

import com.sysato.tv.view.BaseItemView;
import com.sysato.tv.view.StateErrorView;
import com.sysato.tv.view.StateLoadingView;
import com.sysato.tvbox.R;

public class ContentStateLayout extends BaseItemView {
    public StateLoadingView loadingView;
    public StateErrorView errorView;
    public ScrollView contentScroll;
    private int contentWidth, contentHeight, loadingWidth, loadingHeight, errorWidth, errorHeight;
    private Rect contentRect, loadingRect, errorRect;

    //构造函数
    public ContentStateLayout(Context context) {
        this(context, null);
    }

    //构造函数
    public ContentStateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initSizes() {
        // The loading and error views size to their content, capped at the layout size, and
        // computeRects centres them using these measured sizes.
        loadingView.measure(MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(layoutHeight, MeasureSpec.AT_MOST));
        loadingWidth = loadingView.getMeasuredWidth();
        loadingHeight = loadingView.getMeasuredHeight();
        errorView.measure(MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(layoutHeight, MeasureSpec.AT_MOST));
        errorWidth = errorView.getMeasuredWidth();
        errorHeight = errorView.getMeasuredHeight();
        // On a 1920-wide scale the content is 200 narrower than the layout. With screenWidth and
        // layoutWidth both 1920 that gives 1720, and the left offset of 100 in computeRects leaves
        // 100 on each side. The height loses 50 on the same width-based scale.
        contentWidth = layoutWidth - screenWidth * 200 / 1920;
        contentHeight = layoutHeight - screenWidth * 50 / 1920;
    }

    @Override
    public void initViews(Context ctx) {
        // Inflates with this view as the root, so the lookups below find the inflated children
        // under it.
        LayoutInflater.from(ctx).inflate(R.layout.activity_install_necessary, this);
        contentScroll = (ScrollView) findViewById(R.id.app_content);
        contentScroll.setVerticalScrollBarEnabled(false);
        loadingView = (StateLoadingView) findViewById(R.id.install_state_loading);
        errorView = (StateErrorView) findViewById(R.id.install_state_error);
    }

    @Override
    public void computeRects(boolean changed, int left, int top, int right, int bottom) {
        // The content starts 100 of 1920 from the left edge at the top, with the size computed in
        // initSizes.
        contentRect.left = screenWidth * 100 / 1920;
        contentRect.right = contentRect.left + contentWidth;
        contentRect.top = 0;
        contentRect.bottom = contentRect.top + contentHeight;
        // The loading and error views are centred in the layout. For example, layoutWidth 1920 and
        // loadingWidth 400 give left 760.
        loadingRect.left = (layoutWidth - loadingWidth) / 2;
        loadingRect.right = loadingRect.left + loadingWidth;
        loadingRect.top = (layoutHeight - loadingHeight) / 2;
        loadingRect.bottom = loadingRect.top + loadingHeight;
        errorRect.left = (layoutWidth - errorWidth) / 2;
        errorRect.right = errorRect.left + errorWidth;
        errorRect.top = (layoutHeight - errorHeight) / 2;
        errorRect.bottom = errorRect.top + errorHeight;
    }

    @Override
    public void initRects() {
        contentRect = new Rect();
        loadingRect = new Rect();
        errorRect = new Rect();
    }

    @Override
    public void initData(Context ctx) {
    }

    @Override
    public void release() {
    }

    //直接显示加载状态页
    public void showLoading() {
        // Each show method hides the other two views before showing its own, so only one state
        // view is visible after the call.
        contentScroll.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    //直接显示加载失败页
    public void showError() {
        contentScroll.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    //直接显示内容页
    public void showContent() {
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        contentScroll.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Each child is placed in its precomputed Rect on every layout pass, whichever state is
        // showing.
        layoutChild(contentScroll, contentRect);
        layoutChild(loadingView, loadingRect);
        layoutChild(errorView, errorRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only the scroll view is measured here, using the content size from initSizes. The layout
        // then reports its full layoutWidth by layoutHeight.
        measureBounded(contentScroll, contentWidth, contentHeight);
        setMeasuredDimension(layoutWidth, layoutHeight);
    }
}
