/*
 * A ViewPager of search result pages. It forwards directional navigation to the page view whose id
 * equals currentPage, and each page is a GridRowView or a ListRowView. When a page cannot move
 * further left or right, the pager focuses the matching row on the neighbouring page, found by id
 * currentPage - 1 or + 1, and pages over with arrowScroll. currentPage is never changed here, so
 * page lookups depend on page views carrying their index as view id.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class SearchViewPager extends ViewPager
    implements Navigable
{

    public int currentPage;

    public SearchViewPager(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
    }

    /**
     * Focuses cell (4, i) on the previous page and pages left, since 17 is View.FOCUS_LEFT. It
     * needs at least two children and a view with the previous id.
     */
    private void notifyPreviousPage(int i)
    {
        int j = currentPage;
        if (getChildCount() >= 2)
        {
            View view = findViewById(j - 1);
            if (view != null)
            {
                if (view instanceof GridRowView)
                    ((GridRowView)view).focusCell(4, i);
                else
                    ((ListRowView)view).focusCell(4, i);
                arrowScroll(17);
            }
        }
    }

    /**
     * Resets the previous page's focus to cell (0, 0) and pages left.
     */
    public void clearPreviousRow()
    {
        int i = currentPage;
        if (getChildCount() >= 2)
        {
            View view = findViewById(i - 1);
            if (view != null)
                if (view instanceof GridRowView)
                {
                    ((GridRowView)view).focusCell(0, 0);
                    arrowScroll(17);
                } else
                {
                    ((ListRowView)view).focusCell(0, 0);
                    arrowScroll(17);
                }
        }
    }

    /**
     * Returns null when no page view has the id currentPage.
     */
    public View getCurrentFocusView()
    {
        View view = findViewById(currentPage);
        View view1;
        if (view == null)
            view1 = null;
        else if (view instanceof GridRowView)
            view1 = ((GridRowView)view).getCurrentFocusView();
        else
            view1 = ((ListRowView)view).getCurrentFocusView();
        return view1;
    }

    @Override
    public View getCurrentView()
    {
        return null;
    }

    /**
     * Enters the next page at row 0.
     */
    public void enterNextPage()
    {
        notifyNextPage(0);
    }

    @Override
    public boolean moveDown()
    {
        boolean flag = true;
        View view = findViewById(currentPage);
        // Returns false when the page is missing or cannot move down itself.
        if (view == null || !((Navigable)view).moveDown())
            flag = false;
        return flag;
    }

    @Override
    public boolean moveLeft()
    {
        boolean flag1 = true;
        int i = getAdapter().getCount();
        boolean flag;
        View view;
        // A previous page exists only when currentPage is above 0 and below the adapter count.
        if (currentPage < i && currentPage > 0)
            flag = true;
        else
            flag = false;
        view = findViewById(currentPage);
        // Hands off to the previous page only when the current page cannot move left itself. true
        // is returned only when focus crossed pages, and a move inside the page, a missing page or
        // no previous page all return false.
        if (view != null && !((Navigable)view).moveLeft() && flag)
            if (view instanceof GridRowView)
                notifyPreviousPage(((GridRowView)view).getCurrentRow());
            else
                notifyPreviousPage(((ListRowView)view).getCurrentRow());
        else
            flag1 = false;
        return flag1;
    }

    @Override
    public boolean moveRight()
    {
        boolean flag1 = true;
        int i = getAdapter().getCount();
        boolean flag;
        View view;
        if (1 + currentPage < i)
            flag = true;
        else
            flag = false;
        view = findViewById(currentPage);
        // Mirrors moveLeft: it crosses to the next page only when this page cannot move right and
        // a page exists after it.
        if (view != null && !((Navigable)view).moveRight() && flag)
            if (view instanceof GridRowView)
                notifyNextPage(((GridRowView)view).getCurrentRow());
            else
                notifyNextPage(((ListRowView)view).getCurrentRow());
        else
            flag1 = false;
        return flag1;
    }

    @Override
    public boolean moveUp()
    {
        View view = findViewById(currentPage);
        boolean flag = false;
        if (view != null)
            flag = ((Navigable)view).moveUp();
        return flag;
    }

    public void refreshCurrentRow()
    {
        View view = findViewById(currentPage);
        if (view != null)
            if (view instanceof GridRowView)
                ((GridRowView)view).refreshFocus();
            else
                ((ListRowView)view).refreshFocus();
    }

    /**
     * Forwards the selected state to the current page view, if one is found.
     */
    @Override
    public void setSelected(boolean flag)
    {
        View view = findViewById(currentPage);
        if (view != null)
            view.setSelected(flag);
    }

    /**
     * Enters the next page at cell (0, i) with a third argument of 3, then pages right, since 66
     * is View.FOCUS_RIGHT.
     */
    private void notifyNextPage(int i)
    {
        int j = currentPage;
        if (getChildCount() >= 2)
        {
            View view = findViewById(j + 1);
            if (view != null)
            {
                if (view instanceof GridRowView)
                    ((GridRowView)view).enterCell(0, i, 3);
                else
                    ((ListRowView)view).enterCell(0, i, 3);
                arrowScroll(66);
            }
        }
    }
}
