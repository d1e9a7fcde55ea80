/*
 * Shows a launcher page as five-item grids, loads its main and expand content through the
 * BasePager loaders, and pushes each result into every grid it has created. init starts both
 * loads, each guarded by an in-progress flag so that repeated calls do not stack requests; cached
 * results are reused unless the reset flag is set. Main data is bound as soon as it arrives.
 * Expand data is bound after a delay and only while the page is selected, and deselecting the page
 * cancels a pending expand bind. Clicks carry either an integer index into the main data or a link
 * string, and locked items are gated by ChildrenLock.
 */
package com.sysato.tv.launcher2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.sysato.tv.helper.ChildrenLock;
import com.sysato.tv.models.api.HomePagerBaseResult;
import com.sysato.tv.models.api.HomePagerBaseResult.Data;
import com.sysato.tv.models.api.HomePagerExpandBaseResult;
import com.sysato.tv.view.grid.FiveItemHomePagerView;
import com.sysato.tv.view.layout.LauncherLayout;
import com.sysato.tv.view.pager.DirectionViewPager;
import com.sysato.tvbox.R;

import java.util.LinkedList;

public class DefaultPager extends BasePager {
    private Context mContext;
    protected boolean mIsGettingData = false;
    protected boolean mIsGettingExpandData;
    private LinkedList<FiveItemHomePagerView> mDefaultTableList;
    /**
     * Pushes the current expand result into every grid. bindExpendData posts it with a delay, and
     * pagerSelected removes it when the page is deselected.
     */
    private Runnable mBindRunnable = new Runnable() {
        @Override
        public void run() {
            for (FiveItemHomePagerView table : mDefaultTableList) {
                table.setExpendData(mHomePagerExpandResult);
            }
        }
    };
    private FiveItemHomePagerView mDefaultTable;
    private String mPageId;
    /**
     * Index of the last clicked main item, kept so that mLockListener opens the same item after
     * unlock.
     */
    private int  mDataIndex;

    protected HomePagerExpandBaseResult mHomePagerExpandResult;
    protected HomePagerBaseResult mHomePagerResult;
    private String mExpandClickUrl;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            itemClickTodo(v);
        }

    };

    /**
     * Shadows the base lock listener; this one reads the item from mHomePagerResult by the stored
     * index instead of from a Data tag.
     */
    private ChildrenLock.OnUnlockListener mLockListener = new ChildrenLock.OnUnlockListener() {

        @Override
        public void onUnlock() {
            Data data = mHomePagerResult.data[mDataIndex];
            String url = data.link;
            doActionUrl(url);
        }

    };
    /**
     * A null result leaves the grids untouched but still clears the matching in-progress flag, so
     * a later init or selection can retry.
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

    public DefaultPager(Activity activity, DirectionViewPager viewPager, LauncherLayout launcherLayout,
            String pageId, boolean isRemember) {
        super(activity, viewPager, launcherLayout, pageId, isRemember);
        mContext = activity;
        mPageId = pageId;
        mDefaultTableList = new LinkedList<FiveItemHomePagerView>();
    }

    /**
     * Linear search over the created grids; returns null when no grid has been given this position
     * yet.
     */
    private FiveItemHomePagerView getTable(int position) {
        for (FiveItemHomePagerView t : mDefaultTableList) {
            if (t.getPosition() == position) {
                return t;
            }
        }
        return null;
    }

    public void getData() {
        int currentId = setListener(mHomeDataListener);
        getHomePageData(mPageId, currentId);
    }

    @Override
    public String getTitle() {
        return mActivity.getString(R.string.launcher_default);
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
        if (mDefaultTable != null) {
            mDefaultTable.setPageStatus(true);
        }
    }

    /**
     * Reuses the given view when it is already a grid. Otherwise it creates one and adds it to the
     * list, which is how bindData and mBindRunnable reach it. The grid at the selected position
     * becomes mDefaultTable for the lifecycle calls.
     */
    @Override
    public View getView(int position, View view) {
        FiveItemHomePagerView table;
        if (view instanceof FiveItemHomePagerView) {
            table = (FiveItemHomePagerView) view;
        } else {
            table = new FiveItemHomePagerView(mActivity);
            table.setLauncherLayout(mLauncherLayout);
            table.setItemClickListener(clickListener);
            mDefaultTableList.add(table);
        }
        if (mPageSelectPos == position) {
            mDefaultTable = table;
        }
        table.setPosition(position);
        return table;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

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

        FiveItemHomePagerView table = getTable(position);
        if (table != null) {
            table.setPageStatus(isSelect);
        }
        if (isSelect) {
            // May store null when no grid has this position yet; getView then assigns the grid
            // once it is built for the selected position.
            mDefaultTable = table;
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
        if (mDefaultTable != null) {
            mDefaultTable.setPageStatus(false);
        }
    }

    private void getPageExpendData() {
        // Fetches again when the reset flag is set or nothing is cached. Otherwise it clears the
        // flag itself, because no callback will, and rebinds the cached result if the page is
        // selected.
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
        // An empty data array counts as missing, so a cached result with zero items triggers a new
        // request.
        if (mResetDataFlag || mHomePagerResult == null || mHomePagerResult.data == null
                || mHomePagerResult.data.length == 0) {
            getData();
        } else {
            bindData();
            mIsGettingData = false;
        }
    }

    public void bindData() {
        for (FiveItemHomePagerView t : mDefaultTableList) {
            t.setData(mHomePagerResult);
        }
    }

    public void bindExpendData() {
        // The grids get the expand data only after DELAYED_UP_DATA_TIME (800 ms), and only if the
        // page is not deselected first.
        mIsGettingExpandData = false;
        mHandler.postDelayed(mBindRunnable, DELAYED_UP_DATA_TIME);
    }

    @Override
    protected void itemClickTodo(View item) {
        boolean isUnLocked = ChildrenLock.isUnlocked(mContext);
        if (item.getTag() == null)
            return;

        if (mHomePagerResult != null && item.getTag() instanceof Integer) {
            mDataIndex = (Integer) item.getTag();
            if (mHomePagerResult.data[mDataIndex].isLock && !isUnLocked) {
                ChildrenLock.verifyLock(mActivity, mLockListener);
            } else {
                doActionUrl(mHomePagerResult.data[mDataIndex].link);
            }
        }

        if (item.getTag() instanceof String) {
            mExpandClickUrl = (String) item.getTag();
            if (!TextUtils.isEmpty(mExpandClickUrl)) {
                doActionUrl(mExpandClickUrl);
            }
        }

    }

    @Override
    public void checkChildLockStatus() {
        if (mDefaultTable != null) {
            mDefaultTable.clear();
        }
    }
}
