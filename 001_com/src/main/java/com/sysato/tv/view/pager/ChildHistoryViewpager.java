/*
 * ViewPager whose page views carry ids equal to their page index, so
 * findViewById(getCurrentItem()) finds the current page. Up and down keys are left to that page
 * alone. Left and right are offered to the page first and switch pages only when the page returns
 * false and a neighbor exists. Before arrowScroll moves to a ChildHistoryGridView neighbor, an
 * item in it is focused. Selection is passed only to the current page.
 */
package com.sysato.tv.view.pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.sysato.tv.view.BaseItemView;
import com.sysato.tv.view.KeyNavigationListener;
import com.sysato.tv.view.item.ChildHistoryGridView;

public class ChildHistoryViewpager extends ViewPager implements KeyNavigationListener {

    public ChildHistoryViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChildHistoryViewpager(Context context) {
        super(context);
    }

    @Override
    public boolean KeyBottom() {
        View curView = findViewById(getCurrentItem());
        return curView instanceof BaseItemView && ((BaseItemView) curView).KeyBottom();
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
        // The page's KeyLeft runs before hasPrevious is checked, so it gets the key even on the
        // first page; a true result stops the switch and this returns false.
        if (!(curView instanceof BaseItemView) || ((BaseItemView) curView).KeyLeft() || !hasPrevious) {
            return false;
        }

        scrollToPrevious(isSelected());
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
        if (!(curView instanceof BaseItemView) || ((BaseItemView) curView).KeyRight() || !hasNext) {
            return false;
        }

        scrollToNext(isSelected());
        return true;
    }

    @Override
    public boolean KeyTop() {
        View curView = findViewById(getCurrentItem());
        return curView instanceof BaseItemView && ((BaseItemView) curView).KeyTop();
    }


    public void scrollToPrevious(boolean pagerSelected) {
        // With fewer than two attached page views, nothing happens, yet KeyLeft still returns
        // true.
        if (getChildCount() < 2) {
            return;
        }

        View prePermissionView = findViewById(getCurrentItem() - 1);
        if (prePermissionView != null) {
            // The neighbor is told which item to focus before arrowScroll moves there: the third
            // item when coming from the right, the first when coming from the left in
            // scrollToNext.
            if (prePermissionView instanceof ChildHistoryGridView) {
                ((ChildHistoryGridView) prePermissionView).focusThirdItem(pagerSelected);
            }
            arrowScroll(View.FOCUS_LEFT);
        }
    }

    public void scrollToNext(boolean pagerSelected) {
        if (getChildCount() < 2) {
            return;
        }

        View nextPermissionView = findViewById(getCurrentItem() + 1);
        if (nextPermissionView != null) {
            if (nextPermissionView instanceof ChildHistoryGridView) {
                ((ChildHistoryGridView) nextPermissionView).focusFirst(pagerSelected);
            }
            arrowScroll(View.FOCUS_RIGHT);
        }
    }


    @Override
    public View getCurrentView() {
        View curView = findViewById(getCurrentItem());
        if (curView instanceof ChildHistoryGridView) {
            // Descends into the grid so callers get its current item view rather than the page;
            // performClick clicks that view.
            curView = ((ChildHistoryGridView) curView).getCurrentView();
        }
        return curView;
    }

    @Override
    public boolean performClick() {
        return getCurrentView()!=null && getCurrentView().performClick();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        int curIdx = getCurrentItem();
        int cnt = getChildCount();
        for (int i = 0; i < cnt; i++) {
            View child = getChildAt(i);
            // Only the child whose id equals the current index is selected, and only while the
            // pager itself is selected.
            child.setSelected(selected && (child.getId() == curIdx));
        }
    }
}
