/*
 * PagerAdapter that keeps removed page views in per-type scrap lists and offers them back when a
 * page is created. instantiateItem takes a scrap view of the page's type and passes it to
 * createPageView. It adds the result and stores the position in the view id. destroyItem removes
 * the view and returns it to its type's list, and getItemPosition reads the id back to tell the
 * pager whether the page still exists.
 */
package com.sysato.tv.view;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * 实现回收重用功能的PagerAdapter
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {

    /**
     * One scrap list per view type. The type index is clamped into range on both add and take.
     */
    private ArrayList[] scrapViews;

    public RecyclingPagerAdapter() {
        // Called during construction, before a subclass's own fields are set, so an override must
        // not depend on them. Values below 1 still give one list.
        int binCount = getBinCount();
        if (binCount < 1) {
            binCount = 1;
        }
        scrapViews = new ArrayList[binCount];
        for (int i = 0; i < binCount; i++) {
            scrapViews[i] = new ArrayList();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        if (object instanceof View) {
            int id = ((View) object).getId();
            // The id holds the position set in instantiateItem. Example: after the count drops to
            // 3, a page with id 4 returns POSITION_NONE and is removed.
            if (id >= getCount()) {
                return POSITION_NONE;
            }
            return id;
        }
        return POSITION_UNCHANGED;
    }

    public abstract View createPageView(int position, View reuseView, ViewGroup container);

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // reuseView is null when no scrap view of that type exists, so createPageView must handle
        // that case.
        View pageView = createPageView(position, obtainScrapView(getItemViewType(position)), container);
        if (pageView != null) {
            container.addView(pageView);
            pageView.setId(position);
        }
        return pageView;
    }

    protected void recycleView(int itemViewType, View view) {
        final int binCount = scrapViews.length;
        if (itemViewType < 0) {
            itemViewType = 0;
        }

        if (itemViewType >= binCount) {
            // Out-of-range types go to the nearest list. Example: with 2 lists, type 5 goes to
            // list 1 and type -1 to list 0.
            itemViewType = binCount - 1;
        }
        scrapViews[itemViewType].add(view);
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        if (object instanceof View) {
            View view = (View) object;
            container.removeView(view);
            recycleView(getItemViewType(position), view);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public int getItemViewType(int position) {
        return 0;
    }

    public int getBinCount() {
        return 1;
    }

    protected View obtainScrapView(int itemViewType) {
        int binCount = scrapViews.length;
        if (itemViewType < 0) {
            itemViewType = 0;
        }
        if (itemViewType >= binCount) {
            itemViewType = binCount - 1;
        }

        ArrayList list = scrapViews[itemViewType];
        if (list.isEmpty()) {
            return null;
        }
        // Returns the oldest scrapped view and removes it, so the same view is never handed out
        // twice.
        return (View) list.remove(0);
    }
}
