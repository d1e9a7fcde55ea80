/*
 * Android TV screen that pages through children's channel items, eight per page, in a ViewPager.
 * Items are requested through TvApi with a per-activity EventBus, and each list result arrives in
 * onEventMainThread. The first non-empty result creates the adapter and the page-change listener,
 * and later results only notify the existing adapter. Selecting the last loaded page while hasMore
 * is set requests another batch. dispatchKeyEvent sends remote-control keys to the content grid or
 * the bottom bar, depending on focusArea.
 */
package com.sysato.tv.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.tv.activity.base.PlayerBaseActivity;
import com.sysato.tv.models.api.ApiStationChildChannelListResult;
import com.sysato.tv.models.api.user.ApiUserProfile;
import com.sysato.tv.network.TvApi;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.view.RecyclingPagerAdapter;
import com.sysato.tv.view.item.ChildHistoryGridView;
import com.sysato.tv.view.layout.ChildHistoryLayout;
import com.sysato.tv.view.layout.ChildrenAllBottomBar;
import com.sysato.tvbox.R;
import com.bravovio.web.ListResultEvent;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChildrenAllActivity extends PlayerBaseActivity{

	private ChildHistoryLayout contentLayout;
	private EventBus eventBus;
	/**
	 * Copied from every non-empty result; the page listener only loads more while it is true.
	 */
	public boolean hasMore = true;
	
	/**
	 * Shown before the first request and dismissed on every result. Cancelling it before any page
	 * exists closes the screen.
	 */
	private ProgressDialog loadingDialog4;

	private ChildrenAllPagerAdapter adapter;
	
	private ArrayList<ApiStationChildChannelListResult.ChildrenAllItem> items;
	private TextView pageText;
	/**
	 * Page count the adapter reported after the latest result. The page listener compares the
	 * selected position with it to spot the last loaded page.
	 */
	private int pageCount;
	/**
	 * Filled only while it is still 0, from the server's total rather than from the loaded item
	 * count. For example, a total of 20 gives 20/8 + 1 = 3.
	 */
	private int totalPages = 0;
	private ChildrenAllBottomBar bottomBar;
	// 0: content grid has focus, 1: bottom bar has focus.
	private int focusArea = 0;

	/**
	 * Splits the shared item list into pages of eight and fills a recycled ChildHistoryGridView
	 * for each page.
	 */
	private class ChildrenAllPagerAdapter extends RecyclingPagerAdapter{

		private int pages = 0;
		private int count;
		/**
		 * Rebuilt on every createPageView call and handed to that page's grid view.
		 */
		private ApiStationChildChannelListResult.ChildrenAllItem[] pageItems;
		private ArrayList<ApiStationChildChannelListResult.ChildrenAllItem> data;
		public ChildrenAllPagerAdapter(ArrayList<ApiStationChildChannelListResult.ChildrenAllItem> items) {
			data = items;
			pages = 0;
			count = data.size();
			computePageCount(count);
		}
		@Override
		public int getCount() {
			// Recomputed on every call, so items added to the same list raise the page count. For
			// example, 17 items give 3 pages.
			count = data.size();
			computePageCount(count);
			return pages;
		}

		@Override
		public View createPageView(int page, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = new ChildHistoryGridView(ChildrenAllActivity.this, false);
			}
			 
			// Each page shows up to 8 items.
			int offset = page * 8;
			// The array is sized min(8, count - offset). With 17 items, page 2 has offset 16 and
			// gets an array of length 1.
			pageItems = new ApiStationChildChannelListResult.ChildrenAllItem[((count - offset) > 8)? 8 : (count - offset)];
			// The break stops at the end of the data, so the last page never reads past count.
			for (int i = 0; i < 8; i++) {
				if (count <= offset + i) {
					break;
				}
				
				pageItems[i] = new ApiStationChildChannelListResult.ChildrenAllItem();				
				pageItems[i] = data.get(offset + i);
			}
			
			ChildHistoryGridView bgv = (ChildHistoryGridView)convertView;
			bgv.setData(pageItems);
			// The clicked cell's tag is cast to Integer and opened as a video id.
			bgv.setItemClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int tag = (Integer)v.getTag();
					openVideoDetail(tag);
				}
			});
			return convertView;
		}
		
		public void computePageCount(int count) {
			// Ceiling division by 8: 16 gives 2, 17 gives 3, and 0 gives 0.
			pages = (count % 8 == 0)? (count / 8) : (count / 8 + 1);
		}
		
	}

	/**
	 * The "video_id" extra is the key that the detail screens read back.
	 */
	public void openVideoDetail(int tag) {
		Intent intent = new Intent();
		intent.setClass(this.getApplicationContext(), VideoDetailActivity.class);
		intent.putExtra("video_id", tag);
		startActivity(intent);
	}

	/**
	 * Shows the expiry date only when the user is logged in and the expiry is non-zero. Missing
	 * user info leaves the expiry at 0, which selects the out-of-date text.
	 */
	private void updateVipState() {
		ApiUserProfile.UserInfo userInfo = Preferences.getUserInfo(this);
		long vipDueTime = 0;
		if(userInfo != null){
			vipDueTime = userInfo.vipExpireTime;
		}
		if(Preferences.isLoggedIn(this) && 0 != vipDueTime){
			bottomBar.vipStateText.setText(getString(R.string.vip_payed_date, DeviceAppUtils.formatDate(vipDueTime)));
		}else{
			bottomBar.vipStateText.setText(R.string.vip_out_of_date);
		}
		bottomBar.refreshState();
	}
	
	/**
	 * Handles only ACTION_DOWN for the keys listed and returns false for everything else without
	 * calling super. Play/pause and volume keys are swallowed. resetIdleTimer() runs for every event,
	 * including key-up.
	 */
	@Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
		resetIdleTimer();
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		if (action == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_MENU: 
				contentLayout.showMenu();
				return true;
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			return true;
			// From the bottom bar, UP returns focus to the grid. Inside the grid, the layout moves
			// the selection itself.
			case KeyEvent.KEYCODE_DPAD_UP:
				if (this.focusArea == 1) { 
					this.focusArea = 0;
					bottomBar.setSelected(false);
					contentLayout.setSelected(true);
				} else {
					contentLayout.KeyTop();
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (this.focusArea == 0) {
					// A false return from KeyBottom is taken as the grid being unable to move
					// down, so focus passes to the bottom bar. DOWN while the bar has focus is
					// consumed and does nothing.
					if (!contentLayout.KeyBottom()) {
						this.focusArea = 1;
						contentLayout.setSelected(false);
						bottomBar.setSelected(true);
					}
				}
				return true;

			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (this.focusArea == 0) {
					contentLayout.KeyLeft();
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (this.focusArea == 0) {
					contentLayout.KeyRight();
				}
				return true;
			// CENTER falls through to ENTER, so both keys click the bar or the focused grid cell.
			case KeyEvent.KEYCODE_DPAD_CENTER:

			case KeyEvent.KEYCODE_ENTER:{
				if (this.focusArea == 1) {
					bottomBar.performClick();
				}else{
					View focusedView = contentLayout.getCurrentView();
					if(focusedView != null)
						focusedView.performClick();
				}
				return true;
				}
			case KeyEvent.KEYCODE_BACK:
				finish();
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each instance has its own bus, so only this activity receives the results of the
		// requests it starts.
		if(eventBus == null){
			eventBus = new EventBus();
		}
		// Registration happens before loadData, so the first result cannot arrive before a
		// subscriber exists.
		eventBus.register(this);
		contentLayout = new ChildHistoryLayout(this);
		contentLayout.titleImage.setImageResource(R.drawable.tv_children_all_title);
		pageText = contentLayout.pagesText;
		setContentView(contentLayout);
		bottomBar = new ChildrenAllBottomBar(this);
		bottomBar.payButton.setBackground(getResources().getDrawable(R.drawable.tv_children_pay_textblack));
		// addContentView places the bottom bar over the layout set just before.
		addContentView(bottomBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		bottomBar.payButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				loadWithTimeout("truecolor-kankan://vip_service/千寻VIP");
			}
		});
		updateVipState();
		loadingDialog4 = new ProgressDialog(this);
		loadingDialog4.setMessage(getString(R.string.launcher_loading));
		// If the user cancels before any page has loaded, the screen closes. Once pages exist,
		// only the toast shows.
		loadingDialog4.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				Toast.makeText(ChildrenAllActivity.this, R.string.retry_data, Toast.LENGTH_LONG).show();
				if(adapter == null){
					finish();
				}
			}
		});
		loadingDialog4.show();		
		loadData();
	}

	@Override
	protected void onDestroy() {
		if(eventBus != null){
			eventBus.unregister(this);
		}
		super.onDestroy();
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ListResultEvent<ApiStationChildChannelListResult.ChildrenAllItem> event){
		loadingDialog4.dismiss();
		if (event.list != null && event.list.size() != 0 ) {
			items = event.list;
			hasMore = event.hasMore;
			if (adapter == null) {
				adapter = new ChildrenAllPagerAdapter(items);
				contentLayout.pager.setAdapter(adapter);
				pageCount = adapter.getCount();
				if (totalPages == 0) {
					totalPages = (event.total % 8 == 0)? (event.total / 8) : (event.total / 8 + 1);
					pageText.setText(getString(R.string.grid_page_number, 1, totalPages));
				}
				// The listener reads the pageCount and hasMore fields at call time, so it sees the
				// values from later results.
				contentLayout.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					
					@Override
					public void onPageSelected(int position) {
						// Load the next batch when the last loaded page is reached.
						if (position == pageCount - 1 && hasMore) {
							loadData();
						}
						// Positions are zero-based, so 1 is added for the displayed page number.
						pageText.setText(getString(R.string.grid_page_number, position + 1, totalPages));
					}

					@Override
					public void onPageScrolled(int position, float positionOffset,
							int positionOffsetPixels) {
						
					}

					@Override
					public void onPageScrollStateChanged(int state) {
						
					}
				});
			}else{
				// Later results keep the existing pager and only refresh the count that the
				// listener checks.
				adapter.notifyDataSetChanged();
				pageCount = adapter.getCount();
			}
		}else{
			Toast.makeText(ChildrenAllActivity.this, R.string.set_network_title, Toast.LENGTH_LONG).show();
			if (adapter == null) {
				finish();
			}
		}
	}

	public void loadData() {
		// Passes this activity's bus to TvApi; onEventMainThread is the subscriber for the list
		// result.
		TvApi.loadChildChannels(eventBus, 16);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
