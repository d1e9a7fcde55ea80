/*
 * Launcher page for games. getData requests game data unless a request is in flight, and setData
 * copies the result items into the LauncherGameTable's item views. getView creates the table once,
 * refreshes its items on every call, and when a result is present posts a delayed runnable to show
 * it. init and the launcher's onResume both call getData, so the flag is what stops overlapping
 * requests.
 */
package com.sysato.tv.launcher;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.sysato.tv.api.ApiRequests;
import com.sysato.tv.models.api.HomePagerBaseResult;
import com.sysato.tv.models.api.LauncherGamePagerResult;
import com.sysato.tv.view.DirectionViewPager;
import com.sysato.tv.view.GameItemView;
import com.sysato.tv.view.LauncherGameTable;
import com.sysato.tv.view.LauncherLayout;
import com.sysato.tvbox.R;
import com.bravovio.web.Listener;

/**
 * 说明：存放游戏的View
 */
public class GamePager extends BasePager{
	LauncherGamePagerResult mResult;
	LauncherGameTable mLauncherGameTable;

    boolean mIsGettingData = false;
    
	public GamePager(Activity activity, DirectionViewPager viewPager, LauncherLayout mlatout) {
		super(activity, viewPager,mlatout);
	}

	public void getData() {
	    // Calls are ignored while the flag is true, and only this method sets the flag.
	    if (!mIsGettingData) { 
    	    mIsGettingData = true;
    		ApiRequests.getGameData(mGetGameDataListener);
	    }
	}
	/**
	 * Does nothing until the table exists, and it requires mResult to be set.
	 */
	final void setData() {
		if (mLauncherGameTable != null) {
			int count = mLauncherGameTable.getChildCount();
			for (int i = 0; i < count; ++i) {
				// The first four children have no item: child i maps to result item i - 4. For
				// example, 10 children fill items 0 to 5, so mResult.items needs at least count -
				// 4 entries.
				int j = i - 4;
				if (j >= 0) {
					View v = mLauncherGameTable.getItemView(j);
					HomePagerBaseResult.Data data = mResult.items[j];
					if (v instanceof GameItemView) {
						// The last path segment becomes packageName and the one before it appId.
						// For example, "a/b/c" gives appId "b" and packageName "c", so actionUrl
						// needs at least two segments.
						String[] str = data.actionUrl.split("/");
						data.packageName = str[str.length-1];
						data.appId=str[str.length-2];
						((GameItemView) v).setGameData(data);
						// A new click listener is attached on every setData call.
						v.setOnClickListener(new GameItemClickListener(this));
					}
				}
			}
		}
	}
	
	private Listener mGetGameDataListener = new GameDataListener(this);
	
	private View.OnClickListener mGameDownloadClickListener = new GameDownloadClickListener(this);

	@Override
	public String getTitle() {
		return mActivity.getString(R.string.launcher_game);
	}

    @Override
    public View getView(View convertView) {
		if (convertView == null) {
			mLauncherGameTable = new LauncherGameTable(mActivity);
			mLauncherGameTable.setDownloadItemClickListener(mGameDownloadClickListener);
			((LauncherGameTable)mLauncherGameTable).setLauncherLayout(mLauncherLayout);
			convertView = mLauncherGameTable;
		}

		// Runs on every call, including when an existing view is reused.
		mLauncherGameTable.refreshItems();

		if (mResult != null) {
			// As on the children page, data is applied one second after the view is returned.
			convertView.postDelayed(new GameShowDataRunnable(this), 1000);
		}

        return convertView;
    }
    
	@Override
	public void init() {
		getData();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
