/*
 * Launcher page for live broadcasts. init calls getData, which requests live data only while no
 * result is held and no request is running. getView builds the LiveTable on first use, wires the
 * item and ilook click listeners, and fills the table if data is already present. A reused view is
 * returned unchanged.
 */
package com.sysato.tv.launcher;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.sysato.tv.api.ApiRequests;
import com.sysato.tv.models.api.zhanqi.ApiHomePageLiveResult;
import com.sysato.tv.view.DirectionViewPager;
import com.sysato.tv.view.LauncherLayout;
import com.sysato.tv.view.LiveTable;
import com.sysato.tvbox.R;

/**
 * 说明：存放直播的View
 */
public class LivePager extends BasePager{
    private static final String ILOOKTV_PACKAGE_NAME = "com.tv.ilook";
    private static final String ILOOK_ACTION = "truecolor-apk://detail/17/com.tv.ilook";
	ApiHomePageLiveResult mLiveResult;
	LiveTable mLiveTable;

    boolean mIsGettingData = false;
    
	public LivePager(Activity activity, DirectionViewPager viewPager, LauncherLayout mlatout) {
		super(activity, viewPager,mlatout);
	}

	private void getData() {
	    // Unlike the game page, a stored result also blocks further requests, so this page fetches
	    // at most once while mLiveResult stays set.
	    if (mLiveResult == null && !mIsGettingData) {
    	    mIsGettingData = true;
    	    ApiRequests.getLiveData(new LiveDataListener(this));
	    }
	}

	@Override
	public String getTitle() {
		return mActivity.getString(R.string.launcher_live_broadcast);
	}
    
    @Override
    public View getView(View convertView) {
        // All setup happens only when the table is first created; later calls return the given
        // view untouched.
        if (convertView == null) {
            mLiveTable = new LiveTable(mActivity);
            mLiveTable.setItemClickListener(mItemOnClickListener);
            mLiveTable.setLauncherLayout(mLauncherLayout);
			mLiveTable.setLauncherLayout(mLauncherLayout);
			// A result that arrives after the table exists is not applied by this method.
			if (mLiveResult != null) {
				mLiveTable.setData(mLiveResult);
			}
            mLiveTable.setIlookListener(new IlookClickListener(this));
            convertView = mLiveTable;
        }
        return convertView;
    }
    
    private View.OnClickListener mItemOnClickListener = new LiveItemClickListener(this);
    
	@Override
	public void init() {
		getData();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
