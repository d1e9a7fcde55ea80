/*
 * Base container holding a set of row layouts plus centred content, loading and error views, with
 * key navigation that moves a selection between rows. initItemViews creates the state views and
 * the scroller, initRects allocates their rects, measureViews sizes them, and layoutChildren
 * centres them before onLayout places them. Navigation keeps rowIndex and columnIndex into
 * rowViews and the selected child in currentView. A row change picks the item nearest the previous
 * view horizontally and scrolls smoothly to that row's rowScrollY value, which computeScroll
 * drives frame by frame. Item clicks pass through itemClickDispatcher, which forwards them and
 * reports menu clicks.
 */
package com.sysato.tv.view.grid;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Scroller;
import android.widget.Toast;

import com.sysato.tv.helper.stats.report.TrackReporter;
import com.sysato.tv.util.ToastUtil;
import com.sysato.tv.view.BaseItemView;
import com.sysato.tv.view.EmptyInfoView;
import com.sysato.tv.view.HomeExpandLayout;
import com.sysato.tv.view.KeyNavigationListener;
import com.sysato.tv.view.StateErrorView;
import com.sysato.tv.view.StateLoadingView;
import com.sysato.tv.view.item.BaseMenuItemView;
import com.sysato.tv.view.layout.LauncherLayout;
import com.sysato.tvbox.R;

public abstract class RowContainerView extends BaseItemView implements KeyNavigationListener {

    /**
     * 首次下拉到底部提示
     */
    private boolean isSetText = false ;
    /**
     * 用以记录行view,注意row view是否顺序排列
     */
    protected HomeExpandLayout rowViews[];
    /**
     * 记录每个row view在页面上的布局信息
     */
    protected Rect rowBounds[];
    /**
     * 记录每个row view的left和width
     */
    protected int rowLefts[], rowWidths[];
    /**
     * 记录每一个rowview的滑动信息
     */
    protected int rowScrollY[];
    /**
     * 记录当前一共用多少个item
     */
    protected int itemCount;
    /**
     * 用以记录当前应该获取焦点的选项的列位置
     */
    protected int columnIndex;
    /**
     * 用以记录当前应该获取焦点的选项的行位置
     */
    protected int rowIndex = -1;
    /**
     * 当前行的子item数量
     */
    protected int childItemCount;
    /**
     * 记录子View的信息
     */
    public EmptyInfoView contentView;
    /**
     * Created without being hidden in initItemViews, unlike contentView and errorView, so a new
     * container starts in the loading state.
     */
    public StateLoadingView loadingView;
    public StateErrorView errorView;
    /**
     * The selected child within the rows. moveLeft, moveRight and both row moves replace it, and
     * findClosestColumn measures from it, so it must be set before a row change.
     */
    public View currentView;
    /**
     * Measured sizes taken in measureViews and read by layoutChildren to centre each state view.
     */
    protected int contentWidth, contentHeight, loadingWidth, loadingHeight, errorWidth, errorHeight;
    protected Rect contentRect, loadingRect, errorRect;
    /**
     * smoothScrollTo only starts this scroller; computeScroll advances it each frame.
     */
    protected android.widget.Scroller scroller;

    protected LauncherLayout launcherLayout;

    /**
     * view滑动状态的标志
     */
    protected boolean atTop = false;


    private View.OnClickListener itemClickListener;
    /**
     * Only stored and returned by setPosition and getPosition here.
     */
    private int position;


    public static void openChildMenu(Context context, int menuId) {
        // A negative id means there is no child menu, so nothing is reported.
        if (menuId < 0)
            return;
        // Builds an id JSON for the menu and uploads it as a homepage menu click.
        String element = TrackReporter.buildIdJson(context, menuId);
        TrackReporter.uploadHomepageMenuClick(element);
    }

    /**
     * Shared click handler: the external listener from setItemClickListener runs first, then a
     * BaseMenuItemView whose child menu id is 0 or more is reported through openChildMenu.
     */
    protected View.OnClickListener itemClickDispatcher = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 分发事件
            if (itemClickListener != null)
                itemClickListener.onClick(v);
            // 打开下级目录
            if (v instanceof BaseMenuItemView) {
                int menuId = ((BaseMenuItemView) v).getChildMenuId();
                if (menuId < 0)
                    return;
                openChildMenu(context, menuId);
            }
        }
    };

    public RowContainerView(Context context) {
        super(context);
    }

    public RowContainerView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public void measureViews() {
        // AT_MOST lets each state view choose its own size but never beyond the container's width
        // and height fields.
        int w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        contentView.measure(w, h);
        contentWidth = contentView.getMeasuredWidth();
        contentHeight = contentView.getMeasuredHeight();

        loadingView.measure(w, h);
        loadingWidth = loadingView.getMeasuredWidth();
        loadingHeight = loadingView.getMeasuredHeight();

        errorView.measure(w, h);
        errorWidth = errorView.getMeasuredWidth();
        errorHeight = errorView.getMeasuredHeight();
    }


    /**
     * 按行数初始化各行数组
     */
    protected void initRows(int rowNum) {
        // All five arrays are parallel and indexed by row, so rowIndex addresses the same row in
        // each.
        rowViews = new HomeExpandLayout[rowNum];
        rowBounds = new Rect[rowNum];
        rowLefts = new int[rowNum];
        rowWidths = new int[rowNum];
        rowScrollY = new int[rowNum];
    }

    /**
     * 刷新列表数据
     */
    public abstract void refreshData();

    /**
     * The arguments are a target scroll position, not a distance. The difference from the current
     * scroll is passed to startScroll over 1000 ms; for example, scrollY 300 and dy 800 scroll
     * down by 500.
     */
    protected void smoothScrollTo(int dx, int dy) {
        int sx = getScrollX();
        int sy = getScrollY();
        scroller.startScroll(sx, sy, dx - sx, dy - sy, 1000);
    }

    /**
     * Empty here; subclasses place their selection when focus arrives from src.
     */
    public void onFocusEnter(int direct, int srcArgs, RowContainerView src, boolean isMoving) {

    }

    @Override
    public void initItemViews(Context context) {
        contentView = new EmptyInfoView(context);
        contentView.setVisibility(View.GONE);
        loadingView = new StateLoadingView(context);
        errorView = new StateErrorView(context);
        errorView.setVisibility(View.GONE);
        scroller = new Scroller(context);
    }

    @Override
    public void layoutChildren(boolean changed, int left, int top, int right, int bottom) {
        // Each state view is centred in the container: width 1920 and contentWidth 400 give left
        // (1920 - 400) / 2 = 760 and right 1160.
        contentRect.left = (width - contentWidth) / 2;
        contentRect.right = contentRect.left + contentWidth;
        contentRect.top = (height - contentHeight) / 2;
        contentRect.bottom = contentRect.top + contentHeight;

        loadingRect.left = (width - loadingWidth) / 2;
        loadingRect.right = loadingRect.left + loadingWidth;
        loadingRect.top = (height - loadingHeight) / 2;
        loadingRect.bottom = loadingRect.top + loadingHeight;

        errorRect.left = (width - errorWidth) / 2;
        errorRect.right = errorRect.left + errorWidth;
        errorRect.top = (height - errorHeight) / 2;
        errorRect.bottom = errorRect.top + errorHeight;
    }

    @Override
    public void initRects() {
        contentRect = new Rect();
        loadingRect = new Rect();
        errorRect = new Rect();
    }

    @Override
    public void showEmptyState(Context context) {
        // Only sets the no-data text; the content view's visibility is changed elsewhere, by
        // showContentView.
        contentView.setEmptyInfo(R.string.search_no_data);
    }

    /**
     * Returns the index of the item in row rowIndex whose on-screen horizontal centre is nearest
     * the given view's, so rowIndex must already name the target row. Example: a view centre of
     * 500 and item centres of 200, 480 and 760 give distances of 300, 20 and 260, so 1 is
     * returned. Ties keep the lower index, because only a strictly smaller distance replaces the
     * minimum.
     */
    protected int findClosestColumn(View item) {
        Rect r = new Rect();
        item.getGlobalVisibleRect(r);
        int viewCentX = r.centerX();
        BaseMenuItemView childViews[] = rowViews[rowIndex].items;
        int itemDisX[] = new int[childViews.length];
        // An empty row yields column 0.
        if (itemDisX.length <= 0) {
            return 0;
        }
        for (int i = 0; i < childViews.length; i++) {
            Rect r2 = new Rect();
            // 获取child item的屏幕坐标，记录最小的
            childViews[i].getGlobalVisibleRect(r2);
            itemDisX[i] = Math.abs(r2.centerX() - viewCentX);
        }
        int minIndex = 0, min = itemDisX[minIndex];
        for (int i = 1; i < itemDisX.length; i++) {
            if (itemDisX[i] < min) {
                minIndex = i;
                min = itemDisX[i];
            }
        }
        return minIndex;
    }

    @Override
    public void addChildViews() {
        addView(contentView);
        addView(loadingView);
        addView(errorView);
    }

    @Override
    public void computeScroll() {
        // 处理滑动状态
        if (scroller.computeScrollOffset()) {
            // While the scroller is running, each frame jumps to its current position and posts
            // another invalidate so the next frame continues the animation.
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
        super.computeScroll();
    }

    /**
     * After showErrorView, showLoadingView or showContentView exactly one of the three state views
     * is visible; hideStateViews hides all three.
     */
    public void showErrorView() {
        contentView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    public void hideStateViews() {
        contentView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    /**
     * The base version reports row 0; GridContainerView overrides it, and its value is read by
     * onFocusEnter in the container gaining focus.
     */
    public int getCurrentRow() {
        return 0;
    }

    @Override
    public View getCurrentView() {
        return currentView;
    }

    public int getPosition() {
        return this.position;
    }

    public void showLoadingView() {
        contentView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
    }

    public void showContentView() {
        contentView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    public void resetRowIndex() {
        // -1 means no row is focused, the same state moveToPrevRow leaves after moving above the
        // first row.
        rowIndex = -1;
    }

    public boolean isScrollable() {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        contentView.layout(contentRect.left, contentRect.top, contentRect.right, contentRect.bottom);
        loadingView.layout(loadingRect.left, loadingRect.top, loadingRect.right, loadingRect.bottom);
        errorView.layout(errorRect.left, errorRect.top, errorRect.right, errorRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured size is always the width and height fields, whatever specs the parent
        // passes.
        setMeasuredDimension(width, height);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////     Key  Move  Management    ////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////

    public boolean moveLeft() {
        // Moves within the current row and clamps at its first item; rowIndex must point at an
        // existing row.
        childItemCount = rowViews[rowIndex].getChildItemCount();
        columnIndex--;
        if (columnIndex < 0) {
            columnIndex = 0;
        }
        currentView = rowViews[rowIndex].getChildItem(columnIndex);
        currentView.setSelected(true);
        return true;
    }

    public boolean moveRight() {
        childItemCount = rowViews[rowIndex].getChildItemCount();
        columnIndex++;
        // Clamped to the last item, childItemCount - 1.
        if (columnIndex >= childItemCount) {
            columnIndex = childItemCount - 1;
        }
        currentView = rowViews[rowIndex].getChildItem(columnIndex);
        currentView.setSelected(true);
        return true;
    }

    public boolean moveToPrevRow() {
        // Leaving row 0 scrolls back to the top and clears atTop. rowIndex then becomes -1 and
        // true is returned with no new item selected, leaving focus outside every row.
        if (rowIndex == 0) {
            atTop = false;
            smoothScrollTo(0, 0);

        }
        rowIndex--;
        if (rowIndex < 0) {
            rowIndex = -1;
            return true;
        }
        columnIndex = findClosestColumn(currentView);
        currentView = rowViews[rowIndex].getChildItem(columnIndex);
        currentView.setSelected(true);
        smoothScrollTo(0, rowScrollY[rowIndex]);
        return true;
    }

    public boolean moveToNextRow() {
        rowIndex++;
        // Arriving at the last row triggers the bottom tip, which showExpandTips limits to once
        // per instance.
        if (rowIndex == rowViews.length - 1) {
            showExpandTips();
        }

        // Moving past the last row keeps the index on it and selects the current item again.
        if (rowIndex >= rowViews.length) {
            rowIndex = rowViews.length - 1;
            currentView.setSelected(true);
            return true;
        }
        // At this point currentView still holds the item from the previous row, which is what
        // findClosestColumn measures from.
        columnIndex = findClosestColumn(currentView);
        currentView = rowViews[rowIndex].getChildItem(columnIndex);
        currentView.setSelected(true);
        smoothScrollTo(0, rowScrollY[rowIndex]);
        return true;
    }

    public final void setItemClickListener(View.OnClickListener l) {
        itemClickListener = l;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////     Key  Move  Management    ////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////

    public void setLauncherLayout(LauncherLayout launcherLayout) {
        this.launcherLayout = launcherLayout;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    protected void removeRows() {
        // Only the row views are detached from the container; the row arrays keep their
        // references, and itemCount drops to 0.
        if (rowViews != null) {
            for (HomeExpandLayout r : rowViews) {
                if (r != null) {
                    removeView(r);
                }
            }
        }
        itemCount = 0;
    }

    protected void showExpandTips() {
        // isSetText limits the toast to the first call on this instance.
        if (!isSetText) {
            ToastUtil.showText(context, getResources().getString(R.string.expand_bottom_tips), Toast.LENGTH_LONG);
            isSetText = true;
        }
    }
}
