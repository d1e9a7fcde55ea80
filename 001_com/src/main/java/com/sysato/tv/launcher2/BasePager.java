/*
 * Provides the shared base for launcher pages: subclasses build their views, react to selection
 * and lifecycle calls, and fetch page content through the two loaders here. A loader stores its
 * listener in a static registry under a new id and passes that id to the network call. The
 * response callback looks the listener up, removes it, and hands it the parsed result, or null
 * when the response is missing or of another type. Item clicks go through itemClickTodo, which
 * sends a view tag either through the children-lock check or straight to doActionUrl.
 */
package com.sysato.tv.launcher2;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import com.sysato.tv.activity.base.PlayerBaseActivity;
import com.sysato.tv.activity.BaseLoadingActivity;
import com.sysato.tv.helper.ChildrenLock;
import com.sysato.tv.network.TvApi;
import com.sysato.tv.models.api.HomePagerBaseResult;
import com.sysato.tv.models.api.HomePagerBaseResult.Data;
import com.sysato.tv.models.api.HomePagerExpandBaseResult;
import com.sysato.tv.view.layout.LauncherLayout;
import com.sysato.tv.view.pager.DirectionViewPager;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

public abstract class BasePager {
    /**
     * Holds the item whose open was held back by the lock, so mLockListener can open its link once
     * the user unlocks.
     */
    private Data mLockData;
    private ChildrenLock.OnUnlockListener mLockListener = new ChildrenLock.OnUnlockListener() {
        @Override
        public void onUnlock() {
            doActionUrl(mLockData.link);
        }
    };
    /**
     * Delay in milliseconds that subclasses wait before pushing expand data into their views.
     */
    protected static final int DELAYED_UP_DATA_TIME = 800;
    /**
     * The counter and registry are static and shared by every pager, so ids stay distinct across
     * pages; each entry is meant to be read once by a response callback and then removed.
     */
    private static int sListenerId = 0;
    private static SparseArray<Object> sListeners = new SparseArray<>();
    protected Activity mActivity;
    protected DirectionViewPager mViewPager;
    protected LauncherLayout mLauncherLayout;
    protected boolean mIsPageSelected;
    /**
     * Integer.MIN_VALUE serves as the "nothing selected" value, so subclass getView calls that
     * compare it with a position do not mark their view as the selected one.
     */
    protected int mPageSelectPos = Integer.MIN_VALUE;
    protected boolean mResetDataFlag;

    protected Handler mHandler;

    public BasePager(Activity activity, DirectionViewPager viewPager, LauncherLayout launcherLayout,
            String pageId, boolean isRemember) {
        mActivity = activity;
        mViewPager = viewPager;
        mLauncherLayout = launcherLayout;
        // The isRemember argument becomes the reset flag; in the subclasses shown, a true value
        // makes every load ignore cached results and fetch again.
        mResetDataFlag = isRemember;
        // Bound to the main looper so runnables posted by subclasses run on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public abstract void onResume();

    public abstract void init();

    public abstract void pagerSelected(int position, boolean isSelect);

    public abstract void onPause();

    public abstract View getView(int position, View convertView);

    public abstract String getTitle();

    public abstract void checkChildLockStatus();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    interface HomeDataListener {
        void onHomeExpandDataLoaded(HomePagerExpandBaseResult result);
        void onHomeDataLoaded(HomePagerBaseResult result);
    }

    /**
     * A Data tag is opened directly or, when the item is locked and the lock is not currently
     * open, only after ChildrenLock verification. A non-empty String tag is opened as a link. A
     * null tag or a tag of any other type does nothing.
     */
    protected void itemClickTodo(View view) {
        boolean isUnlocked = ChildrenLock.isUnlocked(mActivity.getApplicationContext());
        Data data = null;
        if (view.getTag() instanceof Data) {
            data = (Data) view.getTag();
        }
        if (data != null) {
            if (data.isLock && !isUnlocked) {
                mLockData = data;
                ChildrenLock.verifyLock(mActivity, mLockListener);
            } else {
                doActionUrl(data.link);
            }
        }
        String link = null;
        if (view.getTag() instanceof String) {
            link = (String) view.getTag();
        }
        if (!TextUtils.isEmpty(link)) {
            doActionUrl(link);
        }

    }

    public static Object getListener(int id) {
        return sListeners.get(id);
    }

    protected static void removeListener(int id) {
        sListeners.remove(id);
    }

    // Stores the listener under a new id so that callbacks can look it up later.
    public static int setListener(Object listener) {
        // Post-increment hands out the current value, so the first call returns 0 and the next
        // returns 1.
        int tid = sListenerId++;
        sListeners.put(tid, listener);
        return tid;
    }

    /**
     * Only a player-type activity is asked to load the url; from any other activity the action is
     * ignored.
     */
    protected void doActionUrl(String actionUrl) {
        if (mActivity instanceof PlayerBaseActivity) {
            ((BaseLoadingActivity) mActivity).loadWithTimeout(actionUrl);
        }
    }

    protected void getHomeExpendData(final String pageId, final int currentId) {
        TvApi.loadHomeExpandPagerItems(pageId, new WebCallback() {
            @Override
            public void onResponse(WebResponse response) {
                HomePagerExpandBaseResult result = null;
                if (response != null && response.result != null
                        && response.result instanceof HomePagerExpandBaseResult) {
                    result = (HomePagerExpandBaseResult) response.result;
                }
                // The listener is removed before it is called, so each registry entry serves
                // exactly one response.
                HomeDataListener listener = (HomeDataListener) getListener(currentId);
                removeListener(currentId);
                listener.onHomeExpandDataLoaded(result);
            }
        });
    }

    protected void getHomePageData(final String pageId, final int currentId) {
        TvApi.loadHomePagerItems(pageId, new WebCallback() {
            @Override
            public void onResponse(WebResponse response) {
                HomePagerBaseResult result = null;
                if (response != null && response.result != null
                        && response.result instanceof HomePagerBaseResult) {
                    result = (HomePagerBaseResult) response.result;
                }
                HomeDataListener listener = (HomeDataListener) getListener(currentId);
                removeListener(currentId);
                listener.onHomeDataLoaded(result);
            }
        });
    }
}
