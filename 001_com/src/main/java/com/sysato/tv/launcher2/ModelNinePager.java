/*
 * Shows a launcher page as HomePagerView grids and tracks which item view is marked selected
 * inside the current grid. Loading follows the same pattern as the other pagers: init starts the
 * main and expand loads behind in-progress flags, and the shared listener stores each result. Main
 * data is bound to all grids at once, and expand data is bound after a delay while the page is
 * selected. Here bindData also starts the expand load when none is running, so a fresh main result
 * is followed by an expand refresh. Clicks on views other than history items fall through to the
 * base itemClickTodo, which reads Data or String tags.
 */
package com.sysato.tv.launcher2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.sysato.tv.models.api.HomePagerBaseResult;
import com.sysato.tv.models.api.HomePagerExpandBaseResult;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.view.grid.HomePagerView;
import com.sysato.tv.view.item.HistoryItemView;
import com.sysato.tv.view.layout.LauncherLayout;
import com.sysato.tv.view.pager.DirectionViewPager;

import java.util.LinkedList;

public class ModelNinePager extends BasePager {

    private String mPageId;
    protected boolean mIsGettingData;
    protected boolean mIsGettingExpandData;
    private LinkedList<HomePagerView> mModelNineTableList;

    private HomePagerView mModelNineTable;

    private Runnable mBindRunnable = new Runnable() {
        @Override
        public void run() {
            for (HomePagerView table : mModelNineTableList) {
                table.setExpendData(mHomePagerExpandResult);
            }
        }
    };

    /**
     * Ignores clicks that DeviceAppUtils reports as rapid. Otherwise it moves the launcher to
     * position 1 when the view pager is not selected, and moves the selected mark from the grid's
     * previous currentView to this view before handling the click.
     */
    private View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (DeviceAppUtils.isRapidClick()) {
                return;
            }
            if (!mViewPager.isSelected()) {
                mLauncherLayout.setCurPos(1);
            }
            if (!view.isSelected() && mModelNineTable != null) {
                if (mModelNineTable.currentView != null) {
                    mModelNineTable.currentView.setSelected(false);
                }
                mModelNineTable.currentView = view;
                mModelNineTable.currentView.setSelected(true);
            }
            // A history item passes the click on to its inner current view, after the grid's
            // current index is set from its record index; every other view goes through
            // itemClickTodo.
            if (view instanceof HistoryItemView) {
                if (mModelNineTable != null && mModelNineTable.currentView != null) {
                    mModelNineTable.setCurIndex(mModelNineTable.getRecordIndex());
                }
                ((HistoryItemView) view).getCurrentView().callOnClick();
            } else {
                itemClickTodo(view);
            }
        };
    };

    /**
     * Stores each result and clears the matching flag even when the result is null, so the next
     * init or selection can request again.
     */
    private HomeDataListener mHomeDataListener = new HomeDataListener() {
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

    public ModelNinePager(Activity activity, DirectionViewPager viewPager, LauncherLayout launcherLayout,
            String pageId, boolean isRemember) {
        super(activity, viewPager, launcherLayout, pageId, isRemember);
        mPageId = pageId;
        mIsGettingData = false;
        mModelNineTableList = new LinkedList<HomePagerView>();
    }

    /**
     * Latest loader results, kept across selections so that init and reselection can reuse them
     * unless the reset flag is set.
     */
    protected HomePagerExpandBaseResult mHomePagerExpandResult;
    protected HomePagerBaseResult mHomePagerResult;

    @Override
    public void onResume() {
        if (mModelNineTable != null) {
            mModelNineTable.applyPageStatus(true);
        }
    }

    public void getData() {
        int currentId = setListener(mHomeDataListener);
        getHomePageData(mPageId, currentId);
    }

    @Override
    public String getTitle() {
        return null;
    }

    private HomePagerView getTable(int position) {
        for (HomePagerView t : mModelNineTableList) {
            if (t.getPosition() == position) {
                return t;
            }
        }
        return null;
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

    private void getPageData() {
        if (mResetDataFlag || mHomePagerResult == null || mHomePagerResult.data == null
                || mHomePagerResult.data.length == 0) {
            getData();
        } else {
            bindData();
            mIsGettingData = false;
        }
    }

    /**
     * Each grid created here is made non-focusable and added to the list that bindData and
     * mBindRunnable walk. The grid at the selected position becomes mModelNineTable.
     */
    @Override
    public View getView(int position, View view) {
        HomePagerView table;
        if (view instanceof HomePagerView) {
            table = (HomePagerView) view;
        } else {
            table = new HomePagerView(mActivity);
            table.setItemClickListener(onItemClickListener);
            table.setFocusable(false);
            mModelNineTableList.add(table);
        }
        if (mPageSelectPos == position) {
            mModelNineTable = table;
        }
        table.setPosition(position);
        return table;
    }

    public void getExpendData() {
        int currentId = setListener(mHomeDataListener);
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
        HomePagerView table = getTable(position);
        if (table != null) {
            table.applyPageStatus(isSelect);
        }
        if (isSelect) {
            // May store null when no grid has this position yet; getView assigns it later for the
            // selected position.
            mModelNineTable = table;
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
        if (mModelNineTable != null) {
            mModelNineTable.applyPageStatus(false);
        }
    }

    /**
     * Starts the expand load only when none is in progress. When init rebinds cached main data,
     * the flag set here stops init's own expand step from sending a second request.
     */
    public void bindData() {
        for (HomePagerView t : mModelNineTableList) {
            t.setData(mHomePagerResult);
        }
        if (!mIsGettingExpandData) {
            mIsGettingExpandData = true;
            getPageExpendData();
        }
    }

    /**
     * Posts the expand bind after DELAYED_UP_DATA_TIME; pagerSelected removes it if the page is
     * deselected first.
     */
    public void bindExpendData() {
        mIsGettingExpandData = false;
        mHandler.postDelayed(mBindRunnable, DELAYED_UP_DATA_TIME);
    }

    @Override
    public void checkChildLockStatus() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
