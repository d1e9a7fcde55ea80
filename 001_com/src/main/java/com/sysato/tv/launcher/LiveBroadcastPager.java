/*
 * A launcher page for live broadcast apps. init asks AppIntroduceApi for app introductions through
 * a callback built with this page. getView builds or reuses a LiveBroadcastView, gives it the
 * stored result when one exists, and refreshes it each time. doStartApplicationWithPackageName
 * opens an installed app's launcher activity by package name.
 */
package com.sysato.tv.launcher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.sysato.tv.api.AppIntroduceApi;
import com.sysato.tv.models.api.LiveAppIntroduceResult;
import com.sysato.tv.view.DirectionViewPager;
import com.sysato.tv.view.LauncherLayout;
import com.sysato.tv.view.LiveBroadcastView;
import com.sysato.tvbox.R;
import com.bravovio.web.ResponseListener;

import java.util.List;

public class LiveBroadcastPager extends BasePager {

	private ResponseListener mGetAppIntroduceListener = new AppIntroduceCallback(
			this);
	/**
	 * Guards getData against duplicate requests; nothing in this file clears it.
	 */
	boolean mIsGettingData = false;
	/**
	 * Null until a result is stored; while it is null, getView refreshes the view without data.
	 */
	LiveAppIntroduceResult mResult;

	public LiveBroadcastPager(Activity activity, DirectionViewPager viewPager,
			LauncherLayout launcherLayout) {
		super(activity, viewPager, launcherLayout);
	}

	@Override
	public void init() {
		getData();
	}

	/**
	 * Returns without doing anything when the package is not installed.
	 */
	final void doStartApplicationWithPackageName(Context context,
			String packagename) {

		// 通过包名获取此APP详细信息
		PackageInfo packageinfo = null;
		try {
			packageinfo = context.getPackageManager().getPackageInfo(packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (packageinfo == null) {
			return;
		}

		// 创建一个类别为CATEGORY_LAUNCHER的该包名的Intent
		Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
		resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resolveIntent.setPackage(packageinfo.packageName);

		// 通过getPackageManager()的queryIntentActivities方法遍历
		List<ResolveInfo> resolveinfoList = context.getPackageManager()
				.queryIntentActivities(resolveIntent, 0);

		// Takes the first launcher activity of the package; when it has none, nothing is started.
		ResolveInfo resolveinfo = resolveinfoList.isEmpty() ? null : resolveinfoList.iterator().next();
		if (resolveinfo != null) {
			String packageName = resolveinfo.activityInfo.packageName;
			String className = resolveinfo.activityInfo.name;
			Intent intent = new Intent(Intent.ACTION_MAIN);

			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// 设置ComponentName参数1:packagename参数2:MainActivity路径
			ComponentName cn = new ComponentName(packageName, className);
			// NEW_TASK lets the launch work from a context that is not an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.setComponent(cn);
			context.startActivity(intent);
		}

	}

	private void getData() {
		// A request goes out only when there is no result and none is in flight, so a repeated
		// init while the first request is pending does nothing.
		if (mResult == null && !mIsGettingData) {
			mIsGettingData = true;
			AppIntroduceApi.getAppIntroduce(mGetAppIntroduceListener);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public String getTitle() {
		return mActivity.getString(R.string.launcher_live_broadcast);
	}

	@Override
	public View getView(View convertView) {
		if (convertView == null) {
			convertView = new LiveBroadcastView(mActivity);
			((LiveBroadcastView) convertView).setLauncherLayout(mLauncherLayout);
		}
		// Data is pushed into the view only once a result exists, but the view is refreshed on
		// every call.
		if (mResult != null) {
			((LiveBroadcastView) convertView).setData(mResult);
		}
		((LiveBroadcastView) convertView).refresh();
		return convertView;
	}
}
