/*
 * A launcher page titled with the video string, whose view is a FrontGridView wired to a click
 * listener and to the launcher layout. init and onActivityResult do nothing.
 */
package com.sysato.tv.launcher;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.sysato.tv.view.DirectionViewPager;
import com.sysato.tv.view.FrontGridView;
import com.sysato.tv.view.LauncherLayout;
import com.sysato.tvbox.R;

public class FrontPager extends BasePager {
	/**
	 * Built with this page; a single instance is shared by every grid this page creates.
	 */
	private View.OnClickListener mItemOnClickListener = new FrontPagerClickListener(
			this);

	public FrontPager(Activity activity, DirectionViewPager viewPager,
			LauncherLayout launcherLayout) {
		super(activity, viewPager, launcherLayout);
	}

	@Override
	public void init() {
	}

	@Override
	public String getTitle() {
		return mActivity.getString(R.string.launcher_video);
	}

	@Override
	public View getView(View convertView) {
		// A grid is built and wired only when no view is passed in; a reused view is returned
		// unchanged.
		if (convertView == null) {
			convertView = new FrontGridView(mActivity);
			((FrontGridView) convertView).setItemClickListener(mItemOnClickListener);
			((FrontGridView) convertView).setLauncherLayout(mLauncherLayout);
		}
		return convertView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
