/*
 * ViewPager for launcher rows that turns pages with a slower, overshooting scroller and routes
 * remote-key navigation to its pages. Page views carry ids equal to their page index, so
 * findViewById(getCurrentItem()) reaches the current RowContainerView. Up and down go to that row
 * alone. Left and right are offered to the row first and turn the page only when the row returns
 * false and a neighbor exists. Both rows are then notified through onFocusEnter before
 * arrowScroll. The remaining public methods forward resets, data refreshes and the loading display
 * to the current row.
 */
package com.sysato.tv.view.pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.sysato.tv.view.KeyNavigationListener;
import com.sysato.tv.view.RecyclingPagerAdapter;
import com.sysato.tv.view.grid.RowContainerView;
import com.sysato.tv.view.layout.LauncherLayout;

import java.lang.reflect.Field;

/**
 * 方向左右滑动的ViewPager
 */
public class DirectionViewPager extends ViewPager implements KeyNavigationListener {

    /**
     * Optional; when set, selecting this pager reports position 1 to it.
     */
    private LauncherLayout mLauncherLayout;

    public DirectionViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setViewPagerScrollSpeed(this, 800);
    }

    private void setViewPagerScrollSpeed(ViewPager viewPager, int scrollDuration) {
        Field mScroller = null;
        try {
            // ViewPager's private mScroller is replaced by reflection with a FixedSpeedScroller
            // using OvershootInterpolator(0.6f), and the duration passed in (800 from the
            // constructor) is applied after it is installed. If the field cannot be found or set,
            // the stack trace is printed and the default scroller stays.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(viewPager.getContext(), new OvershootInterpolator(0.6f));
            mScroller.set(viewPager, scroller);
            scroller.setScrollDuration(scrollDuration);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean KeyBottom() {
        View curView = findViewById(getCurrentItem());
        return curView instanceof RowContainerView && ((RowContainerView) curView).KeyBottom();
    }

    @Override
    public boolean KeyLeft() {
        PagerAdapter adapter = getAdapter();
        int itemCount = adapter.getCount();
        int curIdx = getCurrentItem();
        boolean hasPrevious = false;
        // The first page, or an index at or beyond the adapter count, has no previous page.
        if (curIdx < itemCount && curIdx > 0) {
            hasPrevious = true;
        }

        View curView = findViewById(curIdx);
        // The row's own KeyLeft runs first, even on the first page; the pager turns only if it
        // returns false, and then this always returns true.
        if (!(curView instanceof RowContainerView) || ((RowContainerView) curView).KeyLeft() || !hasPrevious) {
            return false;
        }

        pageLeft();
        return true;
    }

    @Override
    public boolean KeyRight() {
        PagerAdapter adapter = getAdapter();
        int itemCount = adapter.getCount();
        int curIdx = getCurrentItem();

        // With 3 pages, index 1 has a next page and index 2 does not.
        boolean hasNext = (curIdx + 1) < itemCount;

        View curView = findViewById(curIdx);
        if (!(curView instanceof RowContainerView) || ((RowContainerView) curView).KeyRight() || !hasNext) {
            return false;
        }

        pageRight();
        return true;
    }

    @Override
    public boolean KeyTop() {
        View curView = findViewById(getCurrentItem());
        return curView instanceof RowContainerView && ((RowContainerView) curView).KeyTop();
    }

    public boolean KeyMenu() {
        // Reports the menu key as handled without doing anything.
        return true;
    }


    private void pageLeft() {
        // Needs at least two attached page views; with fewer the call does nothing even when the
        // adapter has more pages.
        if (getChildCount() < 2) {
            return;
        }

        View nextVipView = findViewById(getCurrentItem() - 1);
        if (nextVipView != null) {
            if (nextVipView instanceof RowContainerView) {
                RowContainerView newRow = ((RowContainerView) nextVipView);
                RowContainerView oldRow = ((RowContainerView) findViewById(getCurrentItem()));
                // The current row is told first, with no previous row and selected false, then the
                // new row receives the old row and this pager's selection state; pageRight passes
                // 0 and 3 instead.
                oldRow.onFocusEnter(1, -1, null, false);
                newRow.onFocusEnter(1, -1, oldRow, isSelected());
            }
            arrowScroll(View.FOCUS_LEFT);
        }
    }

    private void pageRight() {
        if (getChildCount() < 2) {
            return;
        }

        View nextVipView = findViewById(getCurrentItem() + 1);
        if (nextVipView != null) {
            if (nextVipView instanceof RowContainerView) {
                RowContainerView newRow = ((RowContainerView) nextVipView);
                RowContainerView oldRow = ((RowContainerView) findViewById(getCurrentItem()));
                oldRow.onFocusEnter(0, -1, null, false);
                newRow.onFocusEnter(0, 3, oldRow, isSelected());
            }
            arrowScroll(View.FOCUS_RIGHT);
        }
    }

    /**
     * Turns the page without calling onFocusEnter on either row, unlike pageLeft and pageRight.
     */
    public void pageSwitchLeft() {
        if (getChildCount() < 2) {
            return;
        }

        View nextTableView = findViewById(getCurrentItem() - 1);
        if (nextTableView != null) {
            arrowScroll(View.FOCUS_LEFT);
        }
    }

    public void pageSwitchRight() {
        if (getChildCount() < 2) {
            return;
        }

        View nextTableView = findViewById(getCurrentItem() + 1);
        if (nextTableView != null) {
            arrowScroll(View.FOCUS_RIGHT);
        }
    }


    @Override
    public View getCurrentView() {
        View curView = findViewById(getCurrentItem());
        // Descends into the row so callers get its current item view instead of the page.
        if (curView instanceof RowContainerView) {
            curView = ((RowContainerView) curView).getCurrentView();
        }
        return curView;
    }

    public void resetBackTableView() {
        View view = findViewById(getCurrentItem());
        if (view instanceof RowContainerView) {
            RowContainerView newRow = ((RowContainerView) view);
            newRow.resetRowIndex();
        }
    }

    public void resetItemCurrentView() {
        View view = findViewById(getCurrentItem());
        if (view instanceof RowContainerView) {
            RowContainerView newRow = ((RowContainerView) view);
            newRow.refreshData();
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        int curIdx = getCurrentItem();
        int cnt = getChildCount();
        for (int i = 0; i < cnt; i++) {
            View child = getChildAt(i);
            // Only the page whose id equals the current index is selected, and only while the
            // pager itself is selected.
            child.setSelected(selected && (child.getId() == curIdx));
        }
        if (selected && mLauncherLayout != null) {
            mLauncherLayout.setCurPos(1);
        }
    }

    public boolean selectIndexInExpand() {
        View curView = findViewById(getCurrentItem());
        if (curView instanceof RowContainerView) {
            // Returns the current row's scrollable state, or false when the current page is not a
            // RowContainerView.
            return ((RowContainerView) curView).isScrollable();
        }
        return false;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Any adapter that is not a RecyclingPagerAdapter throws UnsupportedOperationException
        // before the base class receives it.
        if (!(adapter instanceof RecyclingPagerAdapter)) {
            throw new UnsupportedOperationException("Required adapter extends from DirectionViewPagerAdapter");
        }
        super.setAdapter(adapter);
    }

    public void setLauncherLayout(LauncherLayout layout) {
        mLauncherLayout = layout;
    }

    public void setStateLoading() {
        View view = findViewById(getCurrentItem());
        if (view instanceof RowContainerView) {
            ((RowContainerView) view).showLoadingView();
        }
    }
}
