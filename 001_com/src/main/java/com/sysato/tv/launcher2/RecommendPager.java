/*
 * Shows a launcher page as scrollable item rows, using the same two-stage loading as the other
 * pagers. Main and expand results arrive through the shared listener registry; main data goes into
 * every row at once, and expand data goes in after a delay while the page is selected. Each row
 * receives this pager's click listener together with the page data. A click marks the clicked view
 * as the row's current selection and is then handled by the base itemClickTodo, which opens the
 * link of a Data tag (behind the children lock when needed) or of a String tag.
 */
package com.sysato.tv.launcher2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.sysato.tv.models.api.HomePagerBaseResult;
import com.sysato.tv.models.api.HomePagerExpandBaseResult;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.view.grid.ScrollableItemRow;
import com.sysato.tv.view.layout.LauncherLayout;
import com.sysato.tv.view.pager.DirectionViewPager;
import com.sysato.tvbox.R;

import java.util.LinkedList;

public class RecommendPager extends BasePager {
    private String mPageId;
    protected boolean mIsGettingData = false;
    protected boolean mIsGettingExpandData;
    private LinkedList<ScrollableItemRow> mRecommendTableList;
    private Runnable mBindRunnable = new Runnable() {
        @Override
        public void run() {
            for (ScrollableItemRow table : mRecommendTableList) {
                table.setExpendData(mHomePagerExpandResult);
            }
        }
    };

    /**
     * Drops rapid repeat clicks and moves the launcher to position 1 when the view pager is not
     * selected. It then moves the selected mark from the row's previous currentView to the clicked
     * view before dispatching the click.
     */
    private View.OnClickListener mItemOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (DeviceAppUtils.isRapidClick()) {
                return;
            }
            if (!mViewPager.isSelected()) {
                mLauncherLayout.setCurPos(1);
            }
            if (!view.isSelected()) {
                if (mRecommendTable.currentView != null) {
                    mRecommendTable.currentView.setSelected(false);
                }
                mRecommendTable.currentView = view;
                mRecommendTable.currentView.setSelected(true);
            }
            itemClickTodo(view);
        }
    };

    /**
     * Stores each result and clears the matching flag even when the result is null, so the next
     * init or selection can request again.
     */
    private HomeDataListener onHomeItemDataListener = new HomeDataListener() {
        @Override
        public void onHomeExpandDataLoaded(HomePagerExpandBaseResult result) {
            mHomePagerExpandResult = result;
            if (mHomePagerExpandResult != null && mIsPageSelected) {
                bindExpendData();
            }
            mIsGettingExpandData = false;
        }

        @Override
        public void onHomeDataLoaded(HomePagerBaseResult result) {
            mHomePagerResult = result;
            if (mHomePagerResult != null) {
                bindData();
            }
            mIsGettingData = false;
        }
    };
    /**
     * Cached across selections and reused by init unless the reset flag is set.
     */
    protected HomePagerExpandBaseResult mHomePagerExpandResult;
    protected HomePagerBaseResult mHomePagerResult;
    /**
     * Row for the selected position, set by getView or pagerSelected; the lifecycle calls and the
     * click selection act on it.
     */
    private ScrollableItemRow mRecommendTable;

    public RecommendPager(Activity activity, DirectionViewPager viewPager, LauncherLayout launcherLayout,
            String pageId, boolean isRemember) {
        super(activity, viewPager, launcherLayout, pageId, isRemember);
        mPageId = pageId;
        mRecommendTableList = new LinkedList<ScrollableItemRow>();
    }

    private ScrollableItemRow getTable(int position) {
        for (ScrollableItemRow t : mRecommendTableList) {
            if (t.getPosition() == position) {
                return t;
            }
        }
        return null;
    }

    public void getData() {
        int currentId = setListener(onHomeItemDataListener);
        getHomePageData(mPageId, currentId);
    }

    @Override
    public String getTitle() {
        return mActivity.getString(R.string.launcher_recommend);
    }

    @Override
    public void init() {
        if (!mIsGettingData) {
            mIsGettingData = true;
            getPageData();
        }
        if (!mIsGettingExpandData) {
            mIsGettingExpandData = true;
            getPageExpendData();
        }
    }

    @Override
    public void onResume() {
        if (mRecommendTable != null) {
            mRecommendTable.setPageStatus(true);
        }
    }

    /**
     * Reuses the given row when it has the right type; otherwise it creates one and adds it to the
     * list walked by bindData and mBindRunnable.
     */
    @Override
    public View getView(int position, View view) {
        ScrollableItemRow table;
        if (view instanceof ScrollableItemRow) {
            table = (ScrollableItemRow) view;
        } else {
            table = new ScrollableItemRow(mActivity);
            table.setItemClickListener(mItemOnClickListener);
            table.setLauncherLayout(mLauncherLayout);
            mRecommendTableList.add(table);
        }
        if (mPageSelectPos == position) {
            mRecommendTable = table;
        }
        table.setPosition(position);
        return table;
    }

    public void getExpendData() {
        int currentId = setListener(onHomeItemDataListener);
        getHomeExpendData(mPageId, currentId);
    }

    @Override
    public void pagerSelected(int position, boolean isSelect) {
        mIsPageSelected = isSelect;
        if (isSelect) {
            mPageSelectPos = position;
        } else {
            mPageSelectPos = Integer.MIN_VALUE;
        }
        // Null when getView has not built a row for this position yet, in which case the page
        // status is not applied.
        ScrollableItemRow table = getTable(position);

        if (table != null) {
            table.setPageStatus(isSelect);
        }
        if (isSelect) {
            mRecommendTable = table;

            if (!mIsGettingExpandData) {
                mIsGettingExpandData = true;
                getPageExpendData();
            }

        } else {
            mHandler.removeCallbacks(mBindRunnable);
        }
    }

    @Override
    public void onPause() {
        if (mRecommendTable != null) {
            mRecommendTable.setPageStatus(false);
        }
    }

    private void getPageExpendData() {
        // Only a null data field counts as missing here; getPageData also refetches when the array
        // is empty.
        if (mResetDataFlag || mHomePagerExpandResult == null || mHomePagerExpandResult.data == null) {
            getExpendData();
        } else {
            mIsGettingExpandData = false;
            if (mIsPageSelected) {
                bindExpendData();
            }
        }
    }

    /**
     * Refetches when the reset flag is set or the cached array is missing or empty. Otherwise it
     * rebinds and clears the flag itself, because no callback will.
     */
    public void getPageData() {
        if (mResetDataFlag || mHomePagerResult == null || mHomePagerResult.data == null
                || mHomePagerResult.data.length == 0) {
            getData();
        } else {
            bindData();
            mIsGettingData = false;

        }
    }

    public void bindData() {
        for (ScrollableItemRow t : mRecommendTableList) {
            t.setPageData(mHomePagerResult, mItemOnClickListener);
        }
    }

    public void bindExpendData() {
        // Clears the flag and delays the row update by DELAYED_UP_DATA_TIME; deselection cancels
        // the post.
        mIsGettingExpandData = false;
        mHandler.postDelayed(mBindRunnable, DELAYED_UP_DATA_TIME);
    }

    @Override
    public void checkChildLockStatus() {
        // Clears the current row's data whenever the lock status is checked.
        if (mRecommendTable != null) {
            mRecommendTable.onDataCleared();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
