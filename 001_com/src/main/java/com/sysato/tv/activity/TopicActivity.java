/*
 * Shows topics, or live categories when the launching intent carries is_live=true, as grid pages
 * in a DirectionViewPager inside a LiveRoomLayout. loadData fetches the whole topic list through
 * TvApi, or one live page through LiveApi. The callback then hands the result to
 * TopicPagerAdapter, which switches between loading, complete and error modes and rebuilds its
 * pages. The loading flag, set in loadData and cleared in both callbacks, allows one request at a
 * time; page changes in live mode, retry clicks and regained connectivity all go through loadData.
 * D-pad keys are sent to the layout, and the arrow buttons are shown or hidden from the current
 * page and the page count.
 */
package com.sysato.tv.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sysato.tv.activity.base.PlayerBaseActivity;
import com.sysato.tv.models.api.ApiPortraitResult;
import com.sysato.tv.models.api.ApiTvDigResult;
import com.sysato.tv.models.api.zhanqi.ApiLiveDigResult;
import com.sysato.tv.network.LiveApi;
import com.sysato.tv.network.TvApi;
import com.sysato.tv.portrait.LiveRoomsActivity;
import com.sysato.tv.util.NetworkUtils;
import com.sysato.tv.view.RecyclingPagerAdapter;
import com.sysato.tv.view.grid.DigGridPage;
import com.sysato.tv.view.grid.LiveDigGrid;
import com.sysato.tv.view.layout.LiveRoomLayout;
import com.sysato.tv.view.pager.DirectionViewPager;
import com.sysato.tvbox.R;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

import java.util.ArrayList;

public class TopicActivity extends PlayerBaseActivity {

	public static final String CLASS_NAME = TopicActivity.class
			.getCanonicalName();
	/**
	 * The live page being requested. LiveApi.loadDigList receives it, and bindLiveResult uses it
	 * as the insertion offset; it is separate from the adapter's own currentPage.
	 */
	private int currentPage = 0;
	private boolean isLive = false;

	private Intent intent;
	private ApiLiveDigResult liveResult;
	/**
	 * True from loadData until a callback has handled the response.
	 */
	private boolean loading;
	private DirectionViewPager viewPager;
	private TopicPagerAdapter pagerAdapter;
	private ImageView prevButton;
	private ImageView nextButton;
	private LiveRoomLayout contentLayout;

	private class TopicPagerAdapter extends RecyclingPagerAdapter {

		/**
		 * Evaluated when the adapter is constructed, which in onCreate is after isLive has been
		 * read from the intent, so live pages hold 12 items and topic pages 6.
		 */
		public final int pageSize = isLive ? 12 : 6;
		private ApiTvDigResult.DigItem[] digItems;
		private ArrayList<ApiLiveDigResult.LiveDigItem> liveItems = new ArrayList<ApiLiveDigResult.LiveDigItem>();
		private ArrayList<ApiPortraitResult.Portrait> portraits = new ArrayList<ApiPortraitResult.Portrait>();
		// 0: loading, 1: complete, 2: error
		private int mode = 0;
		private int total = 0;
		/**
		 * The page last bound by bindLiveResult. onPageSelected compares against it to decide
		 * whether the pager has moved past the fetched pages.
		 */
		public int currentPage = 0;

		private int pageCount() {
			// The item count is rounded up to whole pages; for example, 13 topics at 6 per page
			// gives 2 + 1 = 3 pages. Loading mode always shows a single page, and a completed
			// empty result still shows one page. Error mode adds one extra page at the end for the
			// error view, so 30 live items become 3 + 1 = 4 pages.
			int pageCount = total / pageSize + (total % pageSize == 0 ? 0 : 1);
			switch (mode) {
				case 0:
					pageCount = 1;
					break;
				case 1:
					if (total == 0) {
						pageCount = 1;
					}
					break;
				case 2:
					pageCount += 1;
					break;
			}
			return pageCount;
		}

		@Override
		public int getCount() {
			return pageCount();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the ViewPager drop and recreate every page on
			// notifyDataSetChanged, which is how a mode change redraws pages already on screen.
			return POSITION_NONE;
		}

		@Override
		public View createPageView(int position, View convertView,
								   ViewGroup container) {
			// A recycled page is reused only if it is the same grid type; a new grid gets its
			// click listener once, when it is created.
			if (isLive) {
				LiveDigGrid liveDigGrid = null;
				if (convertView instanceof LiveDigGrid) {
					liveDigGrid = (LiveDigGrid) convertView;
				}else {
					liveDigGrid = new LiveDigGrid(TopicActivity.this);
					liveDigGrid.setItemClickListener(liveItemClickListener);
				}
				liveDigGrid.setId(position);
				switch (mode) {
					case 0:
						liveDigGrid.showLoadingView();
						break;
					case 1:
						if (liveItems != null && liveItems.size()==0) {
							liveDigGrid.showContentView();
						}else {
							liveDigGrid.contentView.setEmptyInfo(R.string.filter_no);
							liveDigGrid.setDigPage(liveItems, position);
						}
						break;
					case 2:
						// Only the extra page added by pageCount in error mode shows the error
						// view with retry; earlier pages still show the items already fetched.
						if (position == pageCount() - 1) {
							liveDigGrid.showErrorView();
							liveDigGrid.errorView.setOnClickListener(retryClickListener);
						} else {
							liveDigGrid.setDigPage(liveItems, position);
						}
						break;
				}
				return liveDigGrid;
			}else {
				DigGridPage digGridPage = null;
				if (convertView instanceof DigGridPage) {
					digGridPage = (DigGridPage) convertView;
				} else {
					digGridPage = new DigGridPage(TopicActivity.this);
					digGridPage.setItemClickListener(digItemClickListener);
				}
				digGridPage.setId(position);
				switch (mode) {
					case 0:
						digGridPage.showLoadingView();
						break;
					case 1:
						if (digItems != null && digItems.length == 0) {
							digGridPage.showContentView();
						}else {
							digGridPage.contentView.setEmptyInfo(R.string.filter_no);
							digGridPage.bindDigPage(digItems, position);
						}
						break;
					case 2:
						// In topic mode every page shows the error view, and the requested page is
						// reset to 0.
						digGridPage.showErrorView();
						digGridPage.errorView.setOnClickListener(retryClickListener);
						TopicActivity.this.currentPage = 0;
						break;
				}
				return digGridPage;
			}
		}

		/**
		 * setMode(1) must come before the arrow checks because getCount depends on the mode. The
		 * arrows use the adapter's currentPage, which only bindLiveResult and reset assign. For
		 * example, 13 topics give 3 pages, so at page 0 next is shown and prev is hidden.
		 */
		public void bindDigResult(ApiTvDigResult digResult) {
			if (digResult != null && digResult.digItems != null) {
				digItems = digResult.digItems;
				total = digItems.length;
				setMode(1);
				if (pagerAdapter.getCount()>currentPage+1) {
					nextButton.setVisibility(View.VISIBLE);
				}else {
					nextButton.setVisibility(View.GONE);
				}
				if (currentPage==0) {
					prevButton.setVisibility(View.GONE);
				}else {
					prevButton.setVisibility(View.VISIBLE);
				}
			}
		}

		public void bindLiveResult(ApiLiveDigResult liveDigResult) {
			if(liveDigResult != null && liveDigResult.items != null) {
				// A first page shorter than 12 items replaces the list. Any other page is inserted
				// at currentPage*12 + i, so page 2 fills indexes 24 to 35. ArrayList.add(index, e)
				// throws when index exceeds the size, so earlier pages must already fill the list
				// up to that offset.
				if(TopicActivity.this.currentPage == 0 && liveDigResult.items.length < 12) {
					liveItems.clear();
					for (int i = 0; i < liveDigResult.items.length; i++) {
						liveItems.add(i,liveDigResult.items[i]);
					}
				}else{
					for (int i = 0; i < liveDigResult.items.length; i++) {
						liveItems.add(TopicActivity.this.currentPage * 12 + i,liveDigResult.items[i]);
					}
				}
				// Uses the server's totalCount rather than the list size, so the page count also
				// covers pages not fetched yet.
				total = liveDigResult.totalCount;
				setMode(1);
				currentPage = TopicActivity.this.currentPage;
				if (pagerAdapter.getCount()>currentPage+1) {
					nextButton.setVisibility(View.VISIBLE);
				}else {
					nextButton.setVisibility(View.GONE);
				}
				if (currentPage==0) {
					prevButton.setVisibility(View.GONE);
				}else {
					prevButton.setVisibility(View.VISIBLE);
				}
			}
		}

		public void setMode(int mode) {
			this.mode = mode;
			notifyDataSetChanged();
		}
		/**
		 * True only in error mode while the adapter's currentPage is the last page index;
		 * retryClickListener acts only then.
		 */
		public boolean isLastPage(){
			return mode == 2 && currentPage == getCount() - 1;
		}
		/**
		 * Returns to loading mode with both page counters at 0 and the live list cleared, so the
		 * next live load starts again from page 0.
		 */
		public void reset() {
			mode = 0;
			total = 0;
			currentPage = 0;
			liveItems.clear();
			portraits.clear();
			TopicActivity.this.currentPage = 0;
			notifyDataSetChanged();
		}

	}

	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reacts only when connectivity changes and a network is available, by dropping all
			// pages and loading again.
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
					&& NetworkUtils.isNetworkAvailable(TopicActivity.this)) {
				// If a request is already in flight, the adapter is left as it is and the pending
				// response completes that load.
				if (!loading) {
					pagerAdapter.reset();
					loadData();
				}
			}
		}
	};

	private WebCallback digCallback = new WebCallback() {
		@Override
		public void onResponse(WebResponse response) {
			// A null response, a null result or any other result type puts the adapter into error
			// mode. loading is cleared on both paths so a retry can start.
			if (response != null && response.result != null
					&& response.result instanceof ApiTvDigResult) {
				ApiTvDigResult digResult = (ApiTvDigResult) response.result;
				pagerAdapter.bindDigResult(digResult);
			} else {
				pagerAdapter.setMode(2);
			}
			loading = false;
		}
	};

	private WebCallback liveCallback = new WebCallback(){
		@Override
		public void onResponse(WebResponse response) {
			if (response != null && response.result != null
					&& response.result instanceof ApiLiveDigResult) {
				liveResult = (ApiLiveDigResult) response.result;
				pagerAdapter.bindLiveResult(liveResult);
				// loadData collapsed the pager to a single loading page, so this moves it back to
				// the requested page without animation once the data is bound.
				viewPager.setCurrentItem(currentPage,false);
			} else {
				pagerAdapter.setMode(2);
			}
			loading = false;
		}
	};
	/**
	 * The guard skips the call while a request is pending. setMode(0) turns the pager into one
	 * loading page before the request is sent.
	 */
	private void loadData() {
		if (loading) {
			return;
		}
		loading = true;
		pagerAdapter.setMode(0);
		if (isLive) {
			LiveApi.loadDigList(liveCallback, currentPage);
		}else {
			TvApi.loadDigs(digCallback);
		}
	}

	private OnClickListener prevClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The arrow buttons move the pager directly; onPageSelected then updates the arrows
			// and any live fetch.
			viewPager.pageSwitchLeft();
		}
	};

	private OnClickListener nextClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			viewPager.pageSwitchRight();
		}
	};

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		// In live mode a fetch starts only when the pager moves past the last bound page and not
		// behind the requested one. For example, with page 0 bound, selecting page 1 sets
		// currentPage to 1 and loads it, while going back to page 0 fetches nothing.
		@Override
		public void onPageSelected(int page) {
			viewPager.setSelected(true);
			//当进行了翻页，加载对应页的数据
			if (isLive && pagerAdapter.currentPage < page && page >= currentPage){
				currentPage = page;
				loadData();
			}
			// Next is shown only if another page follows, and prev is hidden on the first page.
			if (pagerAdapter.getCount()>page+1) {
				nextButton.setVisibility(View.VISIBLE);
			}else {
				nextButton.setVisibility(View.GONE);
			}
			if (page==0) {
				prevButton.setVisibility(View.GONE);
			}else {
				prevButton.setVisibility(View.VISIBLE);
			}
		}
	};
	
	private OnClickListener retryClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Reloads only from the error page, then puts the pager into its loading state.
			if (pagerAdapter.isLastPage()) {
				loadData();
				viewPager.setStateLoading();
			}
		}
	};

	private OnClickListener digItemClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The item is read from the clicked view's tag; a view without one does nothing. The
			// topic id goes to VideoSpecialActivity with the type "topic".
			ApiTvDigResult.DigItem digItem = (ApiTvDigResult.DigItem) v.getTag();
			if (digItem != null) {
				Intent intent = new Intent(TopicActivity.this, VideoSpecialActivity.class);
				intent.putExtra("special_type", "topic");
				intent.putExtra("special_id", digItem.id);
				startActivity(intent);
			}
		}
	};

	private OnClickListener liveItemClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The live category's gameId and name are passed to LiveRoomsActivity as special_id
			// and special_name.
			ApiLiveDigResult.LiveDigItem digItem = (ApiLiveDigResult.LiveDigItem) v.getTag();
			if (digItem != null) {
				Intent intent = new Intent();
				intent.setClass(TopicActivity.this, LiveRoomsActivity.class);
				intent.putExtra("special_id", digItem.gameId);
				intent.putExtra("special_name", digItem.name);
				startActivity(intent);
			}
		}
	};

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		super.resetIdleTimer();
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		if (action == KeyEvent.ACTION_DOWN) {
			switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				finish();
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				contentLayout.KeyLeft();
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				contentLayout.KeyRight();
				return true;
			case KeyEvent.KEYCODE_DPAD_UP:
				contentLayout.KeyTop();
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				contentLayout.KeyBottom();
				return true;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:{
				// Clicking the layout's current view triggers the item listener attached to that
				// grid cell.
				View currentView = contentLayout.getCurrentView();
				if (currentView != null) {
					currentView.performClick();
				}
			}
				return true;
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		    case KeyEvent.KEYCODE_VOLUME_UP:
		    case KeyEvent.KEYCODE_VOLUME_DOWN:
		        return true;
			}
		}
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters. isLive is read before the adapter is created because pageSize depends
		// on it, and the pager is set up before loadData, which calls setMode. The receiver is
		// registered before the first load; since loadData sets loading before returning, a
		// connectivity broadcast handled while that request is pending does not reset the adapter.
		super.onCreate(savedInstanceState);

		contentLayout = new LiveRoomLayout(this);
		setContentView(contentLayout);
		contentLayout.setSelected(true);

		intent = getIntent();
		if (intent != null) {
			// Falls back to false when the extra is absent, which selects the topic list.
			isLive = intent.getBooleanExtra("is_live", false);
			if (isLive) {
				contentLayout.setTitle(getString(R.string.live_channels));
			}
		}else {
			isLive = false;
		}

		contentLayout.backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		prevButton = contentLayout.leftArrow;
		prevButton.setOnClickListener(prevClickListener);
		nextButton = contentLayout.rightArrow;
		nextButton.setOnClickListener(nextClickListener);

		viewPager = contentLayout.viewPager;
		pagerAdapter = new TopicPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pageChangeListener);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver, filter);

		loading = false;
		loadData();
	}
	
	
	@Override
	protected void onDestroy() {
		// Releases the receiver registered in onCreate before the base class is destroyed.
		unregisterSafely(networkReceiver);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Guards against a resume call before contentLayout has been created in onCreate.
		if (contentLayout!=null) {
			contentLayout.onActivityResume();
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

	
	
}
