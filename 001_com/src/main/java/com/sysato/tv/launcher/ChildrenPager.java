/*
 * Launcher page for children's content that fetches two things: the page content and a
 * payment-status check. It shows them in a ChildrenTable and in the pay text views owned by the
 * LauncherLayout. init starts each request at most once while its result field is null and its
 * in-flight flag is false, and getData can also be called directly to re-run the check.
 * setChildrenPayData turns checkResultData into the stored paid flag and the pay texts. getView
 * creates the table on first use and, when content is loaded, posts a delayed runnable to show it.
 */
package com.sysato.tv.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sysato.tv.AppSettings;
import com.sysato.tv.LoadingWindow;
import com.sysato.tv.api.ApiRequests;
import com.sysato.tv.models.api.ApiStationCheckResult;
import com.sysato.tv.models.api.ApiTvChildrenResult;
import com.sysato.tv.view.ChildrenTable;
import com.sysato.tv.view.DirectionViewPager;
import com.sysato.tv.view.LauncherLayout;
import com.sysato.tvbox.R;
import com.bravovio.web.Listener;

/**
 * 说明：存放少儿的View
 */
public class ChildrenPager extends BasePager {
	private Context mcontext;
	ApiTvChildrenResult mChildrenResult;
	ChildrenTable mChildrenTable;
	private TextView mChildrenPayView;
	private TextView mChildrenPayBgView;
	private TextView mchildrenText;
	private LauncherLayout mlayout;
	private FrameLayout mBaseContainer;
	private LoadingWindow mLoadingWindow;
	ApiStationCheckResult mChildrenCheckResult;
	public ApiStationCheckResult.ApiStationCheckResultData checkResultData;
	private int mVideoId;
	private int mEpisode;
	private View mClickView;
	private static final String ACTON_LIVE = "truecolor-kankan://children-live";
	private String android_id;

	private Listener mChildrenCheckListener = new ChildrenCheckListener(this);
	private Listener mGetChildrenListener = new ChildrenDataListener(this);
    boolean mIsCheckingDate;
    boolean mIsGettingData = false;

	public ChildrenPager(Activity activity, DirectionViewPager viewPager,
			LauncherLayout mlatout) {
		super(activity, viewPager, mlatout);
		this.mcontext = activity;
		this.mlayout = mlatout;
		mChildrenPayView = mlayout.childrenPayView;
		mChildrenPayBgView = mlayout.childrenPayBgView;
		mchildrenText = mlayout.childrenText;
	}

	public void getData() {
		// The device id is looked up once and cached; it is read again only while it is still
		// empty.
		if (TextUtils.isEmpty(android_id)) {
			android_id = Settings.Secure.getString(mcontext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		}
		// Each call sends a fresh check; the reply goes to mChildrenCheckListener.
		ApiRequests.checkChildrenStation(AppSettings.getToken(mcontext), android_id, mChildrenCheckListener);
	}
	
	public void setChildrenPayData() {
		// Does nothing while no check data is present. Both branches store the paid flag, set both
		// texts and refresh the layout status, and only the paid branch formats paidDate into its
		// message.
		if (checkResultData != null) {
			if (checkResultData.paid) {
		        // 已支付，显示在有效期范围内
		        AppSettings.setChildrenPaid(mActivity,true);
		        mChildrenPayView.setText(mcontext.getString(R.string.children_payed_date, checkResultData.paidDate));
		        mChildrenPayBgView.setText(R.string.children_pay_text);
		        mlayout.refreshStatus();
			}else {
				AppSettings.setChildrenPaid(mActivity,false);
				mChildrenPayView.setText(R.string.children_out_of_date);
		        mChildrenPayBgView.setText(R.string.children_pay_text); 
		        mlayout.refreshStatus();
			}
		}
	}

	@Override
	public String getTitle() {
		return mActivity.getString(R.string.launcher_children);
	}

    @Override
    public View getView(View convertView) {
			// The table is built and wired once; a reused view skips listener and layout setup.
			if (convertView == null) {
				mChildrenTable = new ChildrenTable(mActivity);
				mChildrenTable.setItemClickListener(mItemOnClickListener);
				mChildrenTable.setLauncherLayout(mLauncherLayout);
				convertView = mChildrenTable;
			}
			
			if (mChildrenResult != null) {
				// Content is applied one second after the view is returned rather than
				// immediately.
				convertView.postDelayed(new ChildrenShowDataRunnable(this), 1000);
			}

        return convertView;
    }

    @Override
    public void init() {
        if (mChildrenResult == null && !mIsGettingData) {
        	// The flag is raised before the request, so the init call made on every launcher
        	// resume does not start a duplicate while one is pending.
        	mIsGettingData = true;
            ApiRequests.getChildrenData(mGetChildrenListener);
        }
        // The check runs only while no result is held and mIsCheckingDate is false; a direct
        // getData call bypasses this guard.
        if (mChildrenCheckResult == null && !mIsCheckingDate) {
        	mIsCheckingDate = true;
        	getData();
        }
    }

    private View.OnClickListener mItemOnClickListener = new ChildrenItemClickListener(this);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
