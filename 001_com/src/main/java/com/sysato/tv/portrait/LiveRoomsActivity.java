/*
 * Shows a paged TV grid of either live rooms or portrait items, chosen by the "is_portrait" intent
 * extra. onCreate builds the layout, attaches LiveRoomAdapter to the pager and creates a
 * PortraitPresenter, which hands itself back through onResult; loadData then asks it for one page
 * of 8. Results come back through showRooms or showPortraits. These merge the page into the
 * adapter's list and call loadPageIfNeeded again for the page now on screen. isLoading lets only
 * one request run at a time, and pageIndex and adapter.currentPage track the page being fetched.
 * dispatchKeyEvent sends D-pad keys either to the grid or to the portrait bottom bar, depending on
 * focusOnPanel.
 */
package com.sysato.tv.portrait;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sysato.tv.LiveRoomPlayActivity;
import com.sysato.tv.activity.base.PlayerBaseActivity;
import com.sysato.tv.helper.ProfileSyncManager;
import com.sysato.tv.models.api.ApiPortraitCheckResult;
import com.sysato.tv.models.api.ApiPortraitResult;
import com.sysato.tv.models.api.ApiPortraitResult.Portrait;
import com.sysato.tv.models.api.user.ApiUserProfile;
import com.sysato.tv.models.api.zhanqi.ApiLiveRoomsListResult;
import com.sysato.tv.models.api.zhanqi.ApiLiveRoomsListResult.RoomInfo;
import com.sysato.tv.network.TvApi;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.util.LogUtil;
import com.sysato.tv.util.NetworkUtils;
import com.sysato.tv.util.ToastUtil;
import com.sysato.tv.view.RecyclingPagerAdapter;
import com.sysato.tv.view.grid.CardGridLayout;
import com.sysato.tv.view.item.IndexedItemView;
import com.sysato.tv.view.layout.ChildrenAllBottomBar;
import com.sysato.tv.view.layout.LiveRoomLayout;
import com.sysato.tv.view.pager.DirectionViewPager;
import com.sysato.tvbox.R;
import com.bravovio.tcclick.TCClickTracker;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

import java.util.ArrayList;

public class LiveRoomsActivity extends PlayerBaseActivity implements
		ProfileSyncManager.ProfileSyncListener, PortraitContract.View2 {

	public static final String TAG = "LiveRoomsActivity";
	private DirectionViewPager viewPager;
	/**
	 * Set once in onCreate from the intent; it picks the list, page builder, click handling and
	 * key routing used everywhere else.
	 */
	private boolean isPortrait = false;
	private LiveRoomLayout layout;
	private LiveRoomAdapter adapter;
	private Intent intent;

	private boolean isLoading;
	private ChildrenAllBottomBar portraitPanel;
	private String company;

	private ImageView leftArrow;
	private ImageView rightArrow;
	/**
	 * 0 sends left, right and Enter to the grid; 1 means the portrait bottom bar holds focus, and
	 * only the portrait-mode Down branch sets it.
	 */
	private int focusOnPanel = 0;
	private PortraitPresenter presenter;
	private View clickedView;
	/**
	 * Latest non-null rooms response; appendRoomData reads the total count from this field rather
	 * than from its argument.
	 */
	private ApiLiveRoomsListResult roomsResult;
	/**
	 * Page that the next rooms request fetches and that merges write into, at list offset
	 * pageIndex * 8.
	 */
	private int pageIndex = 0;
	/**
	 * Raised by the corner-mark broadcast and cleared after the next portrait page is built, so
	 * only that page receives the refresh flag.
	 */
	private boolean needRefresh = false;
	private String specialId;
	private final Activity activity = this;

	/**
	 * Connectivity changes reload data only in rooms mode, and loadData itself ignores the call
	 * while a request is running; corner-mark updates only matter in portrait mode.
	 */
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				if (NetworkUtils.isNetworkAvailable(LiveRoomsActivity.this)
						&& !isPortrait) {
					loadData();
				}
			} else if (action.equals("update_corner_mark")) {
				if (isPortrait && adapter != null) {
					needRefresh = true;
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * Handles only key-down events and returns true for every listed key, so menu, play/pause and
	 * volume presses are consumed with no action; unlisted keys and all other actions return
	 * false.
	 */
	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		int action = event.getAction();
		if (action == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (focusOnPanel == 0) {
					layout.KeyRight();
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (focusOnPanel == 0) {
					layout.KeyLeft();
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN: {
				// Focus moves down to the bottom bar only in portrait mode and only when the pager
				// reports that it did not handle the key itself; in error mode the retry button is
				// unhighlighted instead of the pager.
				if (focusOnPanel == 0 && !viewPager.KeyBottom()) {
					if (isPortrait) {
						if (adapter.mode == adapter.MODE_ERROR) {
							CardGridLayout cardGridLayout = (CardGridLayout) viewPager
									.getChildAt(adapter.currentPage);
							cardGridLayout.errorView.retryButton.setSelected(false);
						} else {
							viewPager.setSelected(false);
						}
						focusOnPanel = 1;
						portraitPanel.setSelected(true);

					}
				}
				break;
			}
			case KeyEvent.KEYCODE_DPAD_UP: {
				if (focusOnPanel == 1) {
					if (adapter.mode == adapter.MODE_ERROR) {
						CardGridLayout cardGridLayout = (CardGridLayout) viewPager
								.getChildAt(adapter.currentPage);
						cardGridLayout.errorView.retryButton.setSelected(true);
					} else {
						focusOnPanel = 0;
						viewPager.setSelected(true);
					}
					portraitPanel.setSelected(false);
				} else {
					layout.KeyTop();
				}
			}
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER: {
				// Enter goes to the pay button when the bar has focus, to the retry button when
				// the grid shows an error, and otherwise clicks the layout's current view.
				if (focusOnPanel == 1) {
					portraitPanel.payButton.callOnClick();
				} else if (adapter.mode == adapter.MODE_ERROR) {
					CardGridLayout cardGridLayout = (CardGridLayout) viewPager
							.getChildAt(adapter.currentPage);
					cardGridLayout.errorView.retryButton.callOnClick();
				} else {
					View view = layout.getCurrentView();
					if (view != null) {
						view.performClick();
					}
				}
				break;
			}
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				break;
			case KeyEvent.KEYCODE_BACK: {
				finish();
				break;
			}
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
				break;
			default:
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Each pager page shows PAGE_SIZE items. mode picks the loading, data or error view; mList
	 * holds rooms and portraitList holds portraits, filled page by page at offsets of page *
	 * PAGE_SIZE.
	 */
	private class LiveRoomAdapter extends RecyclingPagerAdapter {

		private final int PAGE_SIZE = 8;
		private final int MODE_LOADING = 0, MODE_DATA = 1, MODE_ERROR = 2;
		private ArrayList<RoomInfo> mList = new ArrayList<ApiLiveRoomsListResult.RoomInfo>();
		private ArrayList<Portrait> portraitList = new ArrayList<ApiPortraitResult.Portrait>();
		private int currentPage = 0;
		private int mode = MODE_LOADING;
		private int totalCount = 0;

		/**
		 * Rounds up, so totalCount 17 gives 2 + 1 = 3 pages in data mode; loading always shows 1
		 * page, an empty data set shows 1, and error mode appends one page for the error view,
		 * giving 1 when nothing has loaded yet.
		 */
		private int computePageCount() {
			int pageCount = totalCount / PAGE_SIZE
					+ (totalCount % PAGE_SIZE == 0 ? 0 : 1);
			switch (mode) {
			case MODE_LOADING:
				return 1;
			case MODE_DATA: {
				if (totalCount == 0) {
					return 1;
				} else {
					return pageCount;
				}
			}
			case MODE_ERROR:
				return pageCount + 1; // one more for error view
			default:
				return pageCount;
			}
		}

		@Override
		public int getItemViewType(int position) {
			return super.getItemViewType(position);
		}

		@Override
		public int getCount() {
			return computePageCount();
		}

		/**
		 * -2 is PagerAdapter.POSITION_NONE, so each notifyDataSetChanged from setMode rebuilds
		 * every page through createPageView.
		 */
		@Override
		public int getItemPosition(Object object) {
			return -2;
		}

		@Override
		public View createPageView(int position, View v, ViewGroup parent) {
			CardGridLayout cardGridLayout;
			// A recycled view is reused only when it is already a CardGridLayout; the item click
			// listener is attached once, when a grid is created.
			if (v == null || !(v instanceof CardGridLayout)) {
				cardGridLayout = new CardGridLayout(LiveRoomsActivity.this);
				cardGridLayout.setItemClickListener(itemClickListener);

			} else {
				cardGridLayout = (CardGridLayout) v;
			}
			cardGridLayout.setId(position);
			switch (mode) {
			case MODE_LOADING: {
				cardGridLayout.showLoadingView();
				break;
			}
			case MODE_DATA: {
				// An empty list for the active mode shows the plain content view instead of a page
				// of cards.
				if ((mList != null && mList.size() == 0 && !isPortrait)
						|| (portraitList != null && portraitList.size() == 0 && isPortrait)) {
					cardGridLayout.showContentView();
				} else {
					if (isPortrait) {
						cardGridLayout.setPortraitPage(portraitList, position,
								needRefresh);
						needRefresh = false;
					} else {
						cardGridLayout.setRoomPage(mList, position);
					}
				}
				break;
			}
			case MODE_ERROR: {
				cardGridLayout.showErrorView();
				cardGridLayout.errorView.retryButton
						.setOnClickListener(retryListener);
				// Building an error page resets pageIndex to 0, so the next rooms request and
				// merge start from the first page again.
				pageIndex = 0;
				break;
			}

			default:
				break;
			}

			return cardGridLayout;
		}

		/**
		 * Takes the server's total from the result and writes the returned portraits into
		 * portraitList starting at pageIndex * PAGE_SIZE. With pageIndex 1 and 8 portraits, slots
		 * 8 to 15 are filled.
		 */
		public void setPortraitData(ApiPortraitResult result) {
			totalCount = result.totalCount;
			LogUtil.logMessage("yangyu", "setData: mNum: " + totalCount
					+ "==result.items.length:" + result.portraits.length);
			for (int i = 0; i < result.portraits.length; i++) {
				// An existing item in a slot is removed before the insert, so a reloaded page
				// replaces its items instead of shifting later ones; the insert index must not
				// pass the list size, which holds while pages are merged in order.
				if (portraitList.size() > pageIndex * PAGE_SIZE + i
						&& portraitList.get(pageIndex * PAGE_SIZE + i) != null) {
					portraitList.remove(pageIndex * PAGE_SIZE + i);
				}
				portraitList.add(pageIndex * PAGE_SIZE + i, result.portraits[i]);
			}

			setMode(MODE_DATA);

			// The right arrow stays visible while the server reports more items than the list
			// holds, for example 20 of 16.
			if (totalCount > portraitList.size()) {
				rightArrow.setVisibility(View.VISIBLE);
			} else {
				rightArrow.setVisibility(View.GONE);
			}

			if (currentPage == 0) {
				leftArrow.setVisibility(View.GONE);
			} else {
				leftArrow.setVisibility(View.VISIBLE);
			}

		}

		/**
		 * Replaces slots that already hold a room and appends new ones, starting at pageIndex *
		 * PAGE_SIZE; showRooms must store roomsResult first, because the count is read from that
		 * field.
		 */
		public void appendRoomData(ApiLiveRoomsListResult result) {
			for (int i = 0; i < result.roomList.rooms.length; i++) {
				if (mList.size() > pageIndex * PAGE_SIZE + i) {
					mList.set(pageIndex * PAGE_SIZE + i, result.roomList.rooms[i]);
				} else {
					mList.add(pageIndex * PAGE_SIZE + i, result.roomList.rooms[i]);
				}
			}
			totalCount = roomsResult.roomList.count;
			setMode(MODE_DATA);
			if (roomsResult.roomList.count > mList.size()) {
				rightArrow.setVisibility(View.VISIBLE);
			} else {
				rightArrow.setVisibility(View.GONE);
			}
			if (currentPage == 0) {
				leftArrow.setVisibility(View.GONE);
			} else {
				leftArrow.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Every mode change rebuilds all pages, because getItemPosition returns POSITION_NONE.
		 */
		public void setMode(int mode) {
			this.mode = mode;
			notifyDataSetChanged();
		}
	}

	private View.OnClickListener leftClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			viewPager.pageSwitchLeft();
		}
	};

	private View.OnClickListener rightClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			viewPager.pageSwitchRight();
		}
	};

	/**
	 * On every page change the pager is reselected, the page may be fetched, and the arrows are
	 * reset: right while a later page exists, left on every page but the first.
	 */
	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			viewPager.setSelected(true);
			loadPageIfNeeded(position);
			if (adapter.getCount() > position + 1) {
				rightArrow.setVisibility(View.VISIBLE);
			} else {
				rightArrow.setVisibility(View.GONE);
			}
			if (position == 0) {
				leftArrow.setVisibility(View.GONE);
			} else {
				leftArrow.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	/**
	 * Fetches only when the user moves past the highest page loaded. With currentPage 0, pageIndex
	 * 0 and position 1, both become 1 and page 1 is requested; going back to position 0 loads
	 * nothing. A page selected during a load is picked up again by showRooms or showPortraits.
	 */
	private void loadPageIfNeeded(int position) {
		if (!isLoading && adapter.currentPage < position && position >= pageIndex) {
			// One page at a time, so each page is inserted right after the last one loaded.
			pageIndex = adapter.currentPage + 1;
			adapter.currentPage = pageIndex;
			loadData();
		}
	}

	/**
	 * Clicks are ignored while a request runs; otherwise the pager shows loading and the same page
	 * is requested again.
	 */
	private View.OnClickListener retryListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isLoading) {
				return;
			}
			viewPager.setStateLoading();
			loadData();
		}
	};

	/**
	 * Handles taps on cards: in portrait mode the tap goes through the access check, and in rooms
	 * mode it opens the player.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (DeviceAppUtils.isRapidClick()) {
				return;
			}
			if (isPortrait) {
				// The clicked view is kept so that onSuccess can replay this click after the
				// login dialog.
				clickedView = view;
				handleItemClick(view);
			} else {
				// In rooms mode the card's tag is the room id, passed on with specialId to the
				// player.
				String tagString = (String) view.getTag();
				Intent intent = new Intent(LiveRoomsActivity.this, LiveRoomPlayActivity.class);
				intent.putExtra("live_id", tagString);
				intent.putExtra("live_channel_list", specialId);
				startActivity(intent);
			}
		}
	};

	/**
	 * Tag of the last portrait card handled, kept for the follow-up calls.
	 */
	String currentUrl = null;

	/**
	 * Returns def for null, empty or non-numeric text, so "42" gives 42 and "abc" gives def.
	 */
	private static int parseIntOrDefault(String val, int def) {
		if (!TextUtils.isEmpty(val)) {
			try {
				return Integer.parseInt(val);
			} catch (NumberFormatException e) {
			}
		}
		return def;
	}

	/**
	 * The card's tag is a URI whose video_id query parameter, -1 if absent or not a number,
	 * identifies the item. The portrait is found by the card's index. An unchecked portrait either
	 * prompts for login or opens its URL directly; a checked one is first verified on the server
	 * through unlockPortrait.
	 */
	private void handleItemClick(View view) {
		currentUrl = (String) view.getTag();
		if (TextUtils.isEmpty(currentUrl))
			return;

		Uri uri = Uri.parse(currentUrl);
		final int videoId = parseIntOrDefault(
				uri.getQueryParameter("video_id"), -1);
		ArrayList<Portrait> portraits = adapter.portraitList;
		if (portraits.size() == 0) {
			return;
		}
		Portrait portrait = portraits
				.get(((IndexedItemView) view).getIndex());
		boolean unlocked = portrait.checked;
		if (!unlocked) {
			if (!Preferences.isLoggedIn(this)) {
				showDialog(113);
			} else {
				loadWithTimeout(currentUrl);
			}
		} else {
			unlockPortrait(currentUrl, videoId);
		}
	}

    /**
     * A "success" status opens the URL, and when the expiry time is later than the server
     * timestamp it also shows the expiry date. Any other status shows a message, opens the
     * purchase page for this video and records a tracking event. A null response or null data
     * shows an error toast.
     */
    private void unlockPortrait(final String targetUrl, final int videoId) {
        TvApi.checkPortrait(new WebCallback() {
        	@Override
			public void onResponse(WebResponse webResponse) {
				if(webResponse != null && webResponse.data != null){
		            ApiPortraitCheckResult apiPortraitCheckResult = (ApiPortraitCheckResult) webResponse.data;
		            if (apiPortraitCheckResult.status.equals("success")) {
						loadWithTimeout(targetUrl);
						if (apiPortraitCheckResult.timeData != null && apiPortraitCheckResult.timeData.expireTime > apiPortraitCheckResult.timestamp) {
							String expireDate = DeviceAppUtils.formatDate(apiPortraitCheckResult.timeData.expireTime);
							ToastUtil.showText(LiveRoomsActivity.this, getString(R.string.single_portrait_expire_time, expireDate),1);
						}
					} else {
						ToastUtil.showText(LiveRoomsActivity.this, getString(R.string.have_not_unlock_portrait), 0);
						buyProduct(videoId);
						TCClickTracker.track(LiveRoomsActivity.this, "portrait_query");
					}
				}else{
					ToastUtil.showText(LiveRoomsActivity.this, getString(R.string.wifi_disconnect_fail_text), 0);
				}
        	}
        }, this.company, videoId);
    }

	/**
	 * Opens the purchase page of the current company with videoId appended; the pay button passes
	 * -1. Companies not listed here open nothing.
	 */
	private void buyProduct(int videoId) {
		if (company.equals("ugirls")) {
			loadWithTimeout("truecolor-kankan://vip_service/尤果写真/" + videoId);
		} else if (company.equals("japanportraits")) {
			 LogUtil.logMessage(TAG, "getProducts: " +
			 "truecolor-kankan://vip_service/日本写真"+ videoId);
			loadWithTimeout("truecolor-kankan://vip_service/日本写真/" + videoId);
		}
	}

	/**
	 * Does nothing in rooms mode, where portraitPanel is null. Otherwise it shows the login
	 * prompt, an out-of-date notice or the paid-until date, and refreshes the bar.
	 */
	private void updateVipInfo() {
		String vipInfo = "";
		if (portraitPanel == null) {
			return;
		} else if (Preferences.isLoggedIn(this)) {
			ApiUserProfile.UserInfo userInfo = Preferences
					.getUserInfo(LiveRoomsActivity.this);
			if(userInfo == null || company==null){
				portraitPanel.vipStateText.setText(R.string.vip_out_of_date);
			} else if (company.equals("japanportraits")) {
				// Expiry times are compared in seconds, so an expiry equal to the current second
				// already counts as out of date.
				if (userInfo.jpVideosExpireTime <= System.currentTimeMillis() / 1000L) {
					vipInfo = getString(R.string.vip_out_of_date);
				} else {
					vipInfo = getString(
							R.string.vip_payed_date,
							DeviceAppUtils
									.formatDate(userInfo.jpVideosExpireTime));
				}
				portraitPanel.vipStateText.setText(vipInfo);
			} else if (company.equals("ugirls")) {
				if (userInfo.ugirlsExpireTime <= System.currentTimeMillis() / 1000L) {
					vipInfo = getString(R.string.vip_out_of_date);
				} else {
					vipInfo = getString(
							R.string.vip_payed_date,
							DeviceAppUtils
									.formatDate(userInfo.ugirlsExpireTime));
				}
				portraitPanel.vipStateText.setText(vipInfo);
			}
		} else {
			portraitPanel.vipStateText.setText(R.string.portrait_not_login);
		}
		portraitPanel.refreshState();
	}

	/**
	 * new PortraitPresenter(this) must run before loadData, because the presenter field is only
	 * set through its onResult callback.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		layout = new LiveRoomLayout(this);
		setContentView(layout);
		layout.setSelected(true);
		layout.backButton
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		this.leftArrow = layout.leftArrow;
		this.leftArrow.setOnClickListener(leftClickListener);
		this.rightArrow = layout.rightArrow;
		this.rightArrow.setOnClickListener(rightClickListener);
		viewPager = layout.viewPager;
		adapter = new LiveRoomAdapter();
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(pageListener);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction("update_corner_mark");
		registerReceiver(networkReceiver, filter);

		intent = getIntent();
		// Portrait mode adds the bottom bar as an extra content view; rooms mode takes its title
		// from special_name and uses special_id as the tag for room requests.
		if (intent.getBooleanExtra("is_portrait", false)) {
			isPortrait = true;
			layout.setTitle(getString(R.string.beauty_portrait));
			portraitPanel = new ChildrenAllBottomBar(this);
			addContentView(portraitPanel, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			portraitPanel.payButton
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (DeviceAppUtils.isRapidClick()) {
								return;
							}
							buyProduct(-1);
							TCClickTracker.track(LiveRoomsActivity.this, "portrait_query");
						}
					});

		} else {
			isPortrait = false;
			layout.titleView.setText(intent.getStringExtra("special_name"));
			specialId = getIntent().getStringExtra("special_id");
		}
		isLoading = false;
		new PortraitPresenter(this);
		loadData();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		// Dialog 113 is the login prompt. OK starts a profile sync with this activity as listener,
		// and the result arrives in onSuccess or onFailed.
		case 113:
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.login_and_free_look);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.dialog_ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							ProfileSyncManager.create(activity).syncProfile(activity,
									LiveRoomsActivity.this);
						}
					});
			builder.setNegativeButton(R.string.dialog_cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			return builder.create();
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * isLoading stays set until showRooms or showPortraits clears it. The page size of 8 matches
	 * PAGE_SIZE, so pages line up with the adapter offsets.
	 */
	private void loadData() {
		if (isLoading) {
			return;
		}
		isLoading = true;
		viewPager.setStateLoading();
		if (isPortrait) {
			company = intent.getStringExtra("portrait_company");
			// The company is read from the intent on each load; unlockPortrait and buyProduct read
			// the stored value afterwards.
			presenter.fetchPortraits(company, adapter.currentPage, 8);
		} else {
			presenter.fetchRooms(pageIndex, 8, specialId);
		}
		updateVipInfo();
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
	 * which is ignored here.
	 */
	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(networkReceiver);
		} catch (IllegalArgumentException e) {
			//ignore
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Each return to the foreground refreshes the layout and, in portrait mode, the VIP text from
	 * the stored profile.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (layout != null) {
			layout.refresh();
			if (isPortrait) {
				updateVipInfo();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void showPortraits(ApiPortraitResult result) {
		// A null result before any page has loaded switches to the error view; the loading flag
		// is released either way.
		if (result != null) {
			adapter.setPortraitData(result);
			if (focusOnPanel == 1) {
				viewPager.setSelected(false);
			}
		} else if (adapter.mode != adapter.MODE_DATA) {
			adapter.setMode(adapter.MODE_ERROR);
		}
		isLoading = false;
		// Only after a successful page, once isLoading is released, the check is repeated for the
		// visible page, so a page the user moved to during the load is fetched next.
		if (result != null) {
			loadPageIfNeeded(viewPager.getCurrentItem());
		}
	}

	/**
	 * Mirrors showPortraits; roomsResult is stored before appendRoomData because that method reads
	 * the count from the field.
	 */
	@Override
	public void showRooms(ApiLiveRoomsListResult result) {
		if (result != null) {
			roomsResult = result;
			adapter.appendRoomData(roomsResult);
		} else if (adapter.mode != adapter.MODE_DATA) {
			adapter.setMode(adapter.MODE_ERROR);
		}
		isLoading = false;
		if (result != null) {
			loadPageIfNeeded(viewPager.getCurrentItem());
		}
	}

	/**
	 * Called from the PortraitPresenter constructor; this is the only place presenter is set.
	 */
	@Override
	public void onResult(PortraitContract.Presenter result) {
		this.presenter = (PortraitPresenter) result;
	}

	/**
	 * The result of a profile sync started from dialog 113; a failure passes isLoggedIn = false to
	 * the presenter's access check.
	 */
	@Override
	public void onFailed(String message) {
		this.presenter.checkAccess(false, this.company, LiveRoomsActivity.this);

	}

	/**
	 * After a successful sync, access is checked as logged in and the stored card click is handled
	 * again.
	 */
	@Override
	public void onSuccess(int userId) {
		this.presenter.checkAccess(true, this.company, this);
		if(clickedView != null){
			handleItemClick(clickedView);
		}
	}

	@Override
	public void onComplete() {

	}
}
