/*
 * Drives one launcher home page made of eight-item grid tables. It requests the page's main data
 * and its expanded data, then pushes both into every table it has created. init starts a load only
 * when the matching in-flight flag is clear, and pagerSelected does the same for the expanded
 * data. The shared listener stores each reply and binds it. Main data goes to all tables at once
 * along with the click listener. Expanded data is posted to the handler 800 ms later, only while
 * the page is selected, and leaving the page cancels a pending post. mLauncherHomeTable tracks the
 * table for the selected position and receives pause, resume and click-selection changes.
 */
package com.sysato.tv.launcher2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.sysato.tv.models.api.HomePagerBaseResult;
import com.sysato.tv.models.api.HomePagerExpandBaseResult;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.view.grid.EightItemHomePagerView;
import com.sysato.tv.view.layout.LauncherLayout;
import com.sysato.tv.view.pager.DirectionViewPager;
import com.sysato.tvbox.R;

import java.util.LinkedList;

/**
 * Launcher 首页 "视频"
 */

public class VideoPager extends BasePager {
    /**
     * 首页数据
     */
    protected HomePagerBaseResult mHomePagerResult;
    protected HomePagerExpandBaseResult mHomePagerExpandResult;
    private EightItemHomePagerView mLauncherHomeTable;
    private String mPageId;
    private LinkedList<EightItemHomePagerView> mLauncherHomeTableList;
    /**
     * Runs on the handler after the 800 ms delay from bindExpendData. It reads the latest expanded
     * result when it runs, not the one present when it was posted.
     */
    private Runnable mBindRunnable = new Runnable() {
        @Override
        public void run() {
            for (EightItemHomePagerView table : mLauncherHomeTableList) {
                table.setExpendData(mHomePagerExpandResult);
            }
        }
    };

    /**
     * A single listener is registered for both requests. Each callback caches its reply before
     * binding, so a later getPageData or getPageExpendData can rebind from the cache without a new
     * request.
     */
    private HomeDataListener onHomeItemDataListener = new HomeDataListener() {
        @Override
        public void onHomeDataLoaded(HomePagerBaseResult homePagerBaseResult) {
            mHomePagerResult = homePagerBaseResult;

            // A null reply leaves the tables unchanged, but the flag below is still cleared so the
            // next init can retry.
            if (mHomePagerResult != null) {
                bindData();
            }

            mIsGettingData = false;
        }

        @Override
        public void onHomeExpandDataLoaded(HomePagerExpandBaseResult expandBaseResult) {

            mHomePagerExpandResult = expandBaseResult;

            // Expanded data that arrives while the page is not selected is only cached.
            // getPageExpendData binds it once the page is selected again.
            if (mHomePagerExpandResult != null && mIsPageSelected) {
                bindExpendData();
            }
            mIsGettingExpandData = false;
        }
    };
    private View.OnClickListener mItemOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Rapid repeated presses are dropped before any selection change.
            if (DeviceAppUtils.isRapidClick()) {
                return;
            }

            // Moves the launcher layout's current position to 1 when the parent pager is not
            // selected.
            if (!mViewPager.isSelected()) {
                mLauncherLayout.setCurPos(1);
            }

            // Moves the selected state from the previous item to this one, so at most one item in
            // the tracked table stays selected.
            if (!v.isSelected()) {
                if (mLauncherHomeTable.currentView != null) {
                    mLauncherHomeTable.currentView.setSelected(false);
                }
                mLauncherHomeTable.currentView = v;
                mLauncherHomeTable.currentView.setSelected(true);
            }

            itemClickTodo(v);
        }
    };
    /**
     * In-flight guards checked by init and pagerSelected. The bind methods and the listener
     * callbacks clear them; they stay set while a request is pending.
     */
    protected boolean mIsGettingData = false;
    protected boolean mIsGettingExpandData = false;

    public VideoPager(Activity activity, DirectionViewPager parentViewPager, LauncherLayout launcherLayout,
                      String pageId, boolean mantainSelectPos) {
        super(activity, parentViewPager, launcherLayout, pageId, mantainSelectPos);
        mPageId = pageId;

        mLauncherHomeTableList = new LinkedList<>();
    }

    /**
     * Requests fresh data when a reset is flagged, or when the cache is null, has no data array,
     * or has an empty one (length 0 counts as missing). Otherwise it rebinds the cached result.
     */
    private void getPageData() {
        if (mResetDataFlag || mHomePagerResult == null || mHomePagerResult.data == null
                || mHomePagerResult.data.length == 0) {
            getData();
        } else {
            bindData();
        }
    }

    private void getPageExpendData() {
        if (mResetDataFlag || mHomePagerExpandResult == null || mHomePagerExpandResult.data == null) {
            getExpendData();
        } else {
            // No request is made on this path, so the flag set by the caller must be cleared here,
            // or later calls would skip loading.
            mIsGettingExpandData = false;
            if (mIsPageSelected)
                bindExpendData();
        }
    }

    /**
     * Linear search over the created tables by their assigned position; returns null when none
     * matches.
     */
    private EightItemHomePagerView getTable(int position) {
        for (EightItemHomePagerView table : mLauncherHomeTableList) {
            if (table.getPosition() == position) {
                return table;
            }
        }

        return null;
    }

    /**
     * Callers in this class reach this only with a non-null mHomePagerResult. Clearing the flag
     * first lets a later init start a new load.
     */
    public void bindData() {
        mIsGettingData = false;
        for (EightItemHomePagerView table : mLauncherHomeTableList) {
            table.setPageData(mHomePagerResult, mItemOnClickListener);
        }
    }

    public void bindExpendData() {
        mIsGettingExpandData = false;
        // Calling this again before the first post runs queues the runnable twice. removeCallbacks
        // in pagerSelected clears every pending copy.
        mHandler.postDelayed(mBindRunnable, 800);
    }

    @Override
    public void checkChildLockStatus() {
    }

    /**
     * The id returned by setListener is handed to the request so that the reply reaches
     * onHomeItemDataListener.
     */
    public void getData() {
        int listenId = setListener(onHomeItemDataListener);
        getHomePageData(mPageId, listenId);
    }

    public void getExpendData() {
        int listenId = setListener(onHomeItemDataListener);
        getHomeExpendData(mPageId, listenId);
    }

    @Override
    public String getTitle() {
        return mActivity.getString(R.string.launcher_video);
    }

    /**
     * A recycled EightItemHomePagerView is reused as it is. Any other view leads to a new table,
     * which gets the click listener and the layout and is added to mLauncherHomeTableList so later
     * binds reach it.
     */
    @Override
    public View getView(int position, View view) {
        EightItemHomePagerView table;
        if (view instanceof EightItemHomePagerView) {
            table = (EightItemHomePagerView) view;
        } else {
            table = new EightItemHomePagerView(mActivity);
            table.setItemClickListener(mItemOnClickListener);
            table.setLauncherLayout(mLauncherLayout);
            mLauncherHomeTableList.add(table);
        }
        // Tracks the table at the remembered selected position so onPause and onResume can update
        // it.
        if (mPageSelectPos == position) {
            mLauncherHomeTable = table;
        }
        table.setPosition(position);
        return table;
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onPause() {
        if (mLauncherHomeTable != null) {
            mLauncherHomeTable.setPageStatus(false);
        }
    }

    @Override
    public void onResume() {
        if (mLauncherHomeTable != null) {
            mLauncherHomeTable.setPageStatus(true);
        }
    }

    @Override
    public void pagerSelected(int position, boolean isSelected) {
        mIsPageSelected = isSelected;
        if (mIsPageSelected) {
            mPageSelectPos = position;
        } else {
            // Integer.MIN_VALUE is the value getView compares against while the page is
            // deselected, so no ordinary page position makes it reassign mLauncherHomeTable.
            mPageSelectPos = Integer.MIN_VALUE;
        }

        EightItemHomePagerView table = getTable(position);
        if (table != null) {
            table.setPageStatus(isSelected);
        }

        if (isSelected) {
            // May be null if the table for this position has not been created yet; onPause and
            // onResume check for that.
            mLauncherHomeTable = table;

            if (!mIsGettingExpandData) {
                mIsGettingExpandData = true;
                getPageExpendData();
            }
        } else {
            // Cancels any expanded-data bind still waiting, so a page left within 800 ms does not
            // update its tables.
            mHandler.removeCallbacks(mBindRunnable);
        }
    }
}
