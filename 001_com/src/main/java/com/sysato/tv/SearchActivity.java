package com.sysato.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.service.types.SearchResult;
import com.sysato.service.types.SearchResult.SearchItem;
import com.sysato.tv.action.Action;
import com.sysato.tv.action.ActionFactory;
import com.sysato.tv.action.PlayAction;
import com.sysato.tv.cache.SearchCache;
import com.sysato.tv.stats.upload.event.ReportHelper;
import com.sysato.tv.request.RecommendLoader;
import com.sysato.tv.models.api.SearchRecommendModel;
import com.sysato.tv.view.BasePagerAdapter;
import com.sysato.tv.view.DirectionViewPager;
import com.sysato.tv.view.SearchLayout;
import com.sysato.tv.view.ChannelGridView;
import com.sysato.tv.view.SearchPageView;
import com.sysato.tvbox.R;
import com.bravovio.util.DeviceUtil;
import com.bravovio.web.ResponseCallback;
import com.bravovio.web.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索节目界面
 *
 */
public class SearchActivity extends BaseActivity3 {

	public static final String TAG = SearchActivity.class.getCanonicalName();

	/** 推荐视频模式 */
	private static final int TYPE_RECOMMEND = 1001;
	/** 搜索模式 */
	private static final int TYPE_SEARCH = 1002;

	/**
	 * 输入控件
	 */
	private SearchLayout searchLayout;
	private EditText searchInput;
	private TextView searchButton;
	/**
	 * 结果项
	 */
	private DirectionViewPager resultPager;
	private ImageView prevArrow;
	private ImageView nextArrow;
	/**
	 * Created in createContentView; the listeners, runnables and cacheReceiver all read it
	 * afterwards.
	 */
	private SearchPagerAdapter resultAdapter;
	/**
	 * 推荐视频项
	 */
	ArrayList<SearchItem> searchItems;
	/**
	 * 搜索关键字
	 */
	private String searchWord;
	/**
	 * 视频url格式
	 */
	private final String videoUrlFormat = "truecolor-kankan://videos/%d";
	/**
	 * 界面类型
	 */
	private int searchMode = 0;
	/**
	 * 点击位置
	 */
	private int selectedIndex = 0;

	/**
	 * 被点击的搜索项 用于发送搜索统计
	 */
	private SearchItem selectedItem;
	/**
	 * 记录最后一次按下的键值
	 */
	private int lastKeyCode;

	/**
	 * Main-thread handler used to defer keyboard show/hide, to send the click report after the
	 * action starts, and to drive the repeating page scroll; the scroll runnables are cancelled
	 * through it by identity.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * 接收搜索结果缓存事件广播
	 */
	private BroadcastReceiver cacheReceiver = new BroadcastReceiver() {

		// A result is applied only when its word equals the current searchWord, so a late
		// broadcast for an earlier search cannot overwrite newer results. On success the adapter
		// reloads the full cached list and total; on failure it enters the error state, which adds
		// a retry page. The keyboard is hidden a second later whether or not the word matched.
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.sysato.tv.intent.action.get_search_cache".equals(intent.getAction())) {
				// 得到搜索结果数据
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					String word = bundle.getString("search_word");
					if (word != null && word.equals(searchWord)) {
						if (bundle.getBoolean("success", false)) {
							resultAdapter.updateItems(SearchCache.getSearchItems(getApplicationContext(), word),
									SearchCache.getTotalCount(word));
						} else {
							resultAdapter.setMode(SearchPagerAdapter.STATE_ERROR);
							searchLayout.refreshFocus();
						}
					}
				}

				handler.postDelayed(hideKeyboardRunnable, 1000);
			}
		}

	};

	private ResponseCallback recommendCallback = new ResponseCallback() {

		// Only a SearchRecommendModel whose status is "success" is shown; any other response
		// leaves the pager on the loading page set by loadRecommend.
		@Override
		public void onResponse(Response response) {
			if (response != null && response.data instanceof SearchRecommendModel) {
				SearchRecommendModel model = (SearchRecommendModel) response.data;

				if (model.status.equals("success")) {
					List<SearchRecommendModel.SearchRecommendItem> list = model.list;
					showRecommendList(list);
				}
			}
		}

	};

	/**
	 * 唤起软键盘
	 */
	private Runnable showKeyboardRunnable = new Runnable() {
		@Override
		public void run() {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(searchInput, 0);
			searchInput.requestFocus();
		}
	};
	/**
	 * 隐藏软键盘
	 */
	private Runnable hideKeyboardRunnable = new Runnable() {

		@Override
		public void run() {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
		}
	};
	/**
	 * 软键盘切换
	 */
	private Runnable toggleKeyboardRunnable = new Runnable() {

		// Focus is requested before toggling so the soft keyboard attaches to the input box.
		@Override
		public void run() {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			searchInput.requestFocus();
			imm.toggleSoftInput(0, 0);
		}
	};

	/**
	 * 搜索输入事件监听 键盘的Enter监听
	 */
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

		// Only the IME search action starts a search and is reported as handled; returning false
		// for other actions leaves them to the default editor behaviour.
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			boolean handled = false;

			switch (actionId) {
			case EditorInfo.IME_ACTION_SEARCH:// 键盘搜索事件
				performSearch();
				handled = true;// 对于不处理的事件,返回false
				break;
			default:
				break;
			}
			return handled;
		}

	};
	/**
	 * 输入框监听
	 * */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		// The background only reflects whether the box is empty; typing does not start a search.
		@Override
		public void afterTextChanged(Editable s) {
			if (s != null) {
				if (TextUtils.isEmpty(s.toString())) {
					searchInput.setBackgroundResource(R.drawable.search_edit_bg);
				} else {
					searchInput.setBackgroundResource(R.drawable.search_edit_bg_selected);
				}
			}
		}

	};

	/**
	 * 翻页监听
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		// Records the page in the adapter so isAtEnd and updateItems see it, and asks the cache
		// for more when this is a placeholder last page. It then shows the next arrow only if a
		// page follows and the previous arrow only past page 0. Example: with getCount() 3,
		// position 1 shows both arrows and position 2 hides the next one.
		@Override
		public void onPageSelected(int position) {
			resultAdapter.currentPage = position;
			if (resultAdapter.shouldLoadMore(position)) {
				// 需要显示下一页
				SearchCache.loadNextPage(getApplicationContext(), searchWord);
			}
			if (resultAdapter.getCount() > position + 1) {
				nextArrow.setVisibility(View.VISIBLE);
			} else {
				nextArrow.setVisibility(View.GONE);
			}
			if (position == 0) {
				prevArrow.setVisibility(View.GONE);
			} else {
				prevArrow.setVisibility(View.VISIBLE);
			}

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

	};

	/**
	 * 搜索按钮点击监听
	 */
	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			performSearch();
		}
	};

	/** 重试加载点击监听 */
	private View.OnClickListener loadMoreClickListener = new View.OnClickListener() {

		// Retries only in the error state while the retry page is current; the pager then shows
		// loading until the next cache broadcast.
		@Override
		public void onClick(View v) {
			if (resultAdapter.isAtEnd()) {
				SearchCache.loadNextPage(getApplicationContext(), searchWord);
				resultPager.setStateLoading();
			}
		}

	};

	/**
	 * 推荐项转换为搜索项
	 */
	private SearchItem toSearchItem(SearchRecommendModel.SearchRecommendItem srItem) {

		SearchResult.SearchItem temp = null;
		// A null item gives null, which showRecommendList adds to the list as is.
		if (srItem != null) {
			temp = new SearchResult.SearchItem();
			temp.id = srItem.id;
			temp.seriesType = srItem.seriesType;
			temp.groupId = srItem.groupId;
			// Recommended items carry no url, so one is built by formatting the id into
			// videoUrlFormat.
			temp.url = String.format(videoUrlFormat, srItem.id);
		}
		return temp;
	}

	/**
	 * Only in recommend mode: finds the clicked item's position in searchItems by matching id (the
	 * first match wins) and sends a rec_search_video event with it. Example: if the third item
	 * matches, index ends at 2.
	 */
	private void reportRecSearch(SearchItem si) {
		int index;
		if (searchMode == TYPE_RECOMMEND) {
			index = -1;
			for (SearchResult.SearchItem item : searchItems) {
				index++;
				if (item.id == si.id) {
					break;
				}
			}
			selectedIndex = index;
			final String s = ReportHelper.buildEvent(this, "rec_search_video", si.id, selectedIndex).toJSONString();
			ReportHelper.send(s);
		}
	}

	/**
	 * Posted after startAction, so the report is sent on a later turn of the main loop.
	 */
	public Runnable playSelectedRunnable = new Runnable() {

		@Override
		public void run() {
			reportRecSearch(selectedItem);
		}
	};

	/** 搜索项点击监听 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Each result view carries its SearchItem as its tag; views without a tag are ignored.
			SearchResult.SearchItem item = (SearchResult.SearchItem) v.getTag();
			if (item != null) {
				startAction(item.url);
				selectedItem = item;
				handler.post(playSelectedRunnable);
			}

		}

	};

	/**
	 * 显示推荐视频列表
	 *
	 * @param list
	 */

	private void showRecommendList(List<SearchRecommendModel.SearchRecommendItem> list) {
		// Converts each recommended item and passes the list as both items and total, so total
		// equals the item count and no load-more page is added. An empty list leaves the adapter
		// as it was.
		if (list != null) {
			int length = list.size();
			searchItems = new ArrayList<SearchItem>(length);
			for (int i = 0; i < length; ++i) {
				SearchItem si = toSearchItem(list.get(i));
				searchItems.add(si);
			}
			if (searchItems.size() > 0) {
				resultAdapter.updateItems(searchItems, searchItems.size());
			}
		}
	}

	/**
	 * 加载推荐数据
	 */
	private void loadRecommend() {
		// 重置显示状态
		resetResults();
		// The pager is made visible again right after resetResults hid it, so the loading page
		// shows while the request runs.
		resultPager.setVisibility(View.VISIBLE);
		// 发起请求
		RecommendLoader.loadSearchRecommend(recommendCallback);
	}

	/**
	 * 重置搜索结果显示
	 */
	private void resetResults() {
		// Hides the arrows and the pager and returns the adapter to loading; callers that want
		// results shown make the pager visible again afterwards.
		prevArrow.setVisibility(View.GONE);
		nextArrow.setVisibility(View.GONE);
		resultPager.setVisibility(View.GONE);

		resultAdapter.reset();
	}

	/**
	 * 注册搜索结果缓存接收器
	 */
	private void registerCacheReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sysato.tv.intent.action.get_search_cache");
		// Registered in createContentView and released in unregisterReceivers.
		registerReceiver(cacheReceiver, filter);
	}

	/**
	 * 初始化视图组件
	 */
	private void initViews() {

		// All widgets come from the SearchLayout built here, and the same layout is returned as
		// the content view.
		searchLayout = new SearchLayout(SearchActivity.this);

		searchInput = searchLayout.editText;
		searchButton = searchLayout.searchButton;
		resultPager = searchLayout.viewPager;
		prevArrow = searchLayout.leftArrow;
		nextArrow = searchLayout.rightArrow;

	}

	/**
	 * 执行搜索
	 */
	private void performSearch() {
		// An empty word, or the same word as the current search, does nothing, so repeated presses
		// do not reset the pages. Otherwise the adapter is reset and filled from SearchCache. A
		// total below zero from the cache keeps it loading, and further results for this word come
		// through cacheReceiver.
		String word = searchInput.getEditableText().toString();
		if (!TextUtils.isEmpty(word) && !word.equals(searchWord)) {
			// 有关键字
			// 改变模式为 搜索模式
			searchMode = TYPE_SEARCH;
			// 关键字变化，重置
			resetResults();
			searchWord = word;
			resultPager.setVisibility(View.VISIBLE);
			// 先加载本地搜索结果
			List<SearchItem> result = SearchCache.getSearchItems(getApplicationContext(), word);
			resultAdapter.updateItems(result, SearchCache.getTotalCount(word));
			handler.postDelayed(hideKeyboardRunnable, 1000);
		}
	}

	@Override
	protected View createContentView(Bundle savedInstanceState) {
		// 获取搜索关键字
		String word = null;
		// The word comes from the "search_word" extra. In the search branch an empty word makes
		// performSearch do nothing, so the pager stays hidden.
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				word = bundle.getString("search_word");
			}
		}
		initViews();
		// 注册接收器
		registerCacheReceiver();
		searchButton.setOnClickListener(searchClickListener);
		searchInput.addTextChangedListener(textWatcher);
		searchInput.setOnEditorActionListener(editorActionListener);
		// 初始化结果搜索页面
		resultAdapter = new SearchPagerAdapter();
		resultPager.setAdapter(resultAdapter);
		resultPager.setOnPageChangeListener(pageChangeListener);
		// The adapter and listeners are set up before resetResults and the first search, because
		// both touch resultAdapter and the arrows.
		resetResults();
		String chanel = DeviceUtil.getChannel(getApplicationContext());
		if (TextUtils.isEmpty(word) && !chanel.equals("Copyright")) {
			// 无搜索关键字
			// 改变模式为推荐视频模式
			searchMode = TYPE_RECOMMEND;
			// 加载推荐视频
			loadRecommend();
		} else {
			// 有搜索关键字，进入搜索界面
			searchMode = TYPE_SEARCH;
			// 修改搜索框内关键字
			searchInput.setText(word);
			// 执行搜索
			performSearch();
			// 隐藏软键盘
			handler.post(hideKeyboardRunnable);
		}
		return searchLayout;
	}

	@Override
	protected boolean onKeyEvent(KeyEvent event) {
		// Every key handled here is reported as consumed. Unlisted keys on key-down return false,
		// while any unlisted key-up also cancels the page-scroll runnables.
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		StatsTracker.onActive();
		boolean keyDone = false;
		if (action == KeyEvent.ACTION_DOWN) {
			// 键被按下
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				searchLayout.KeyTop();
				// If moving focus up lands on the input box, the soft keyboard is toggled.
				View view = searchLayout.getCurrentFocusView();
				if (view instanceof EditText) {
					// 如果方向上键后又回到输入框，可认为是想唤起软键盘
					handler.post(toggleKeyboardRunnable);
				}
				keyDone = true;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				searchLayout.KeyBottom();
				keyDone = true;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// 左键
				if (lastKeyCode != keyCode) {
					// 按住不放会一直触发按下事件，
					// 只处理第一次按下
					lastKeyCode = keyCode;
					searchLayout.KeyLeft();
					// Pending scrolls in either direction are cancelled before a new one is
					// scheduled, so only one repeating scroll runs; it starts after 1000 ms and
					// only when focus ends on a result grid.
					handler.removeCallbacks(scrollLeftRunnable);
					handler.removeCallbacks(scrollRightRunnable);
					View v = searchLayout.getCurrentFocusView();

					// 开启延迟线程
					if (v instanceof ChannelGridView) {
						handler.postDelayed(scrollLeftRunnable, 1000);
					}
				}

				keyDone = true;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// 右键
				if (lastKeyCode != keyCode) {
					// 按住不放会一直触发按下事件，
					// 只处理第一次按下
					lastKeyCode = keyCode;
					searchLayout.KeyRight();
					handler.removeCallbacks(scrollLeftRunnable);
					handler.removeCallbacks(scrollRightRunnable);
					View v = searchLayout.getCurrentFocusView();

					// 开启延迟线程
					if (v instanceof ChannelGridView) {
						handler.postDelayed(scrollRightRunnable, 1000);
					}
				}

				keyDone = true;
				break;

			case KeyEvent.KEYCODE_BACK:
				// 返回键
				finish();
				keyDone = true;
				break;
			// Center and Enter share this branch. On the input box it toggles the keyboard; on a
			// page view it retries if that page is the retry page; on any other view it clicks it
			// and hides the keyboard.
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// 中键
			case KeyEvent.KEYCODE_ENTER:
				// 确定键
				View curFocus = searchLayout.getCurrentFocusView();
				if (curFocus instanceof EditText) {
					// 焦点是输入框，唤起软键盘
					handler.post(toggleKeyboardRunnable);
					keyDone = true;
				} else if (curFocus instanceof SearchPageView) {
					// 焦点是结果页
					if (resultAdapter.isAtEnd()) {
						// 是重试项
						SearchCache.loadNextPage(getApplicationContext(), searchWord);
						resultPager.setStateLoading();
					}
					keyDone = true;
				} else if (curFocus != null) {
					// 模拟点击
					curFocus.performClick();
					handler.post(hideKeyboardRunnable);
					keyDone = true;
				} else {
					keyDone = true;
				}

				break;
			// Volume keys are reported as handled without any action here.
			case KeyEvent.KEYCODE_VOLUME_DOWN:

				keyDone = true;
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:

				keyDone = true;
				break;
			// Play/pause on a result grid plays directly: the grid's tagged item's playUrl is
			// parsed by ActionFactory, and only a PlayAction starts playback, with lastAction
			// cleared first.
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				// 播放事件
				View cView = searchLayout.getCurrentFocusView();
				if (cView instanceof ChannelGridView) {
					// 处于节目显示区域
					SearchItem temp = (SearchItem) cView.getTag();
					if (temp != null) {
						// 直接播放
						Action ac = ActionFactory.create(temp.playUrl);
						if (ac != null && ac instanceof PlayAction) {
							PlayAction playAction = (PlayAction) ac;
							lastAction = null;
							startPlay(cView, playAction.videoId,
									playAction.episodeId);
						}
					}

				}
				keyDone = true;
				break;

			}
		} else if (action == KeyEvent.ACTION_UP) {
			// 键被释放
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// Releasing the key clears lastKeyCode so the next press is handled again; the
				// scroll runnables are cancelled only while focus is on a result grid.
				if (lastKeyCode == keyCode) {
					lastKeyCode = 0;
				}
				View v = searchLayout.getCurrentFocusView();
				if (v instanceof ChannelGridView) {
					handler.removeCallbacks(scrollLeftRunnable);
					handler.removeCallbacks(scrollRightRunnable);
				}
				keyDone = true;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (lastKeyCode == keyCode) {
					lastKeyCode = 0;
				}
				View vc = searchLayout.getCurrentFocusView();
				if (vc instanceof ChannelGridView) {
					handler.removeCallbacks(scrollLeftRunnable);
					handler.removeCallbacks(scrollRightRunnable);
				}
				keyDone = true;
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// 中键
			case KeyEvent.KEYCODE_ENTER:
				keyDone = true;
				break;

			default:
				handler.removeCallbacks(scrollLeftRunnable);
				handler.removeCallbacks(scrollRightRunnable);
				break;
			}
		}

		return keyDone;
	}

	/**
	 * Holds PAGE_SIZE items per page. mode, itemCount and totalCount decide the page count, and
	 * totalCount -1 means the total is not known yet.
	 */
	private class SearchPagerAdapter extends BasePagerAdapter {

		/** 每页显示项数 */
		private static final int PAGE_SIZE = 10;

		/** 加载中 */
		private static final int STATE_LOADING = 0;
		/** 已有结果 */
		private static final int STATE_LOADED = 1;
		/**
		 * 错误状态，显示重试项
		 */
		private static final int STATE_ERROR = 2;

		/** 结果项 */
		private List<SearchItem> items;

		/**
		 * 当前模式
		 */
		private int mode = STATE_LOADING;
		/**
		 * 当前项个数
		 */
		private int itemCount = 0;

		/**
		 * 结果总数
		 */
		private int totalCount = -1;

		/**
		 * 当前所在页
		 */
		public int currentPage = 0;

		public SearchPagerAdapter() {

		}

		/**
		 * 计算当前的页面个数
		 *
		 * @return
		 */
		private int computePageCount() {
			// Rounds the item count up to whole pages, then: loading shows one page, and an error
			// adds a retry page. When loaded, a load-more page is added while itemCount <
			// totalCount, and one page is kept for the empty view when there are no items.
			// Example: 23 of 40 items gives 3 pages plus 1 = 4; 20 of 20 gives 2.
			int pageCount = itemCount / PAGE_SIZE;
			if (itemCount % PAGE_SIZE != 0) {
				pageCount += 1;
			}
			int max = 1;
			switch (mode) {
			case STATE_LOADING:
				// 加载中只显示一页
				break;
			case STATE_LOADED:
				if (itemCount != 0) {
					// 还有未读取的结果时多出一页用于加载
					max = itemCount < totalCount ? pageCount + 1 : pageCount;
				}
				break;
			case STATE_ERROR:
				// 错误状态，最后一页显示重试项
				max = pageCount + 1;
				break;
			default:
				max = pageCount;
				break;
			}
			return max;
		}

		@Override
		public int getCount() {
			return computePageCount();
		}

		/**
		 * Returning POSITION_NONE tells the pager no page kept its place, so pages are recreated
		 * after each notifyDataSetChanged and a mode change is redrawn.
		 */
		@Override
		public int getItemPosition(Object object) {
			// PagerAdapter.POSITION_NONE
			return -2;
		}

		/**
		 * Reuses the given view if it is a SearchPageView; otherwise it creates one wired to
		 * itemClickListener. When loaded, a page whose range runs past the loaded items while more
		 * exist shows loading. Example: with 20 of 40 items, pages 0 and 1 show items and page 2
		 * (30 > 20) shows loading. In error mode only the last page shows the retry item.
		 */
		@Override
		public View instantiateItem(int position, View view, ViewGroup container) {
			SearchPageView sp = null;
			if (view instanceof SearchPageView) {
				sp = (SearchPageView) view;
			} else {
				sp = new SearchPageView(SearchActivity.this);
				sp.setItemClickListener(itemClickListener);
			}
			sp.setId(position);

			switch (mode) {
			case STATE_LOADING:
				sp.showLoading();
				break;
			case STATE_LOADED:
				if (items != null && items.size() == 0) {
					sp.showEmpty();
				} else if (items != null && (position + 1) * PAGE_SIZE > items.size()
						&& totalCount > items.size()) {
					sp.showLoading();
				} else {
					sp.setItems(items, position);
					searchLayout.refreshFocus();
				}
				break;
			case STATE_ERROR:
				if (position == computePageCount() - 1) {
					// 最后一页，显示重试项
					sp.showRetry();
					sp.retryView.setOnClickListener(loadMoreClickListener);
				} else {
					sp.setItems(items, position);
				}
				break;

			default:
				break;
			}
			return sp;
		}

		/**
		 * 更新当前页面项数据 总数小于0时显示加载中
		 *
		 * @param searchItems
		 * @param total
		 */
		public void updateItems(List<SearchItem> searchItems, int total) {
			// A total below zero keeps the loading state without touching the items. Otherwise a
			// null list is ignored; a non-null one replaces items and counts, redraws the pages
			// and refreshes the arrows for currentPage.
			if (total < 0) {
				// 未读出正确数值
				setMode(STATE_LOADING);
			} else {
				if (searchItems != null) {
					totalCount = total;
					items = searchItems;
					itemCount = items.size();
					setMode(STATE_LOADED);

					// 更新翻页箭头
					if (resultAdapter.getCount() > currentPage + 1) {
						SearchActivity.this.nextArrow.setVisibility(View.VISIBLE);
					} else {
						SearchActivity.this.nextArrow.setVisibility(View.GONE);
					}
					if (currentPage == 0) {
						SearchActivity.this.prevArrow.setVisibility(View.GONE);
					} else {
						SearchActivity.this.prevArrow.setVisibility(View.VISIBLE);
					}
				}
			}

		}

		/**
		 * 设置模式
		 *
		 * @param mode
		 */
		public void setMode(int mode) {
			this.mode = mode;
			notifyDataSetChanged();
		}

		/**
		 * 是否需要加载更多
		 *
		 * @param position
		 * @return
		 */
		public boolean shouldLoadMore(int position) {
			// True only when loaded, on the last page, and that page runs past the loaded items
			// while more exist. Example: 20 of 40 items gives 3 pages; at position 2, 30 > 20 and
			// 40 > 20, so the next page is requested.
			if (mode == STATE_LOADED) {
				if (position == getCount() - 1) {
					// 已经是最后一页
					if (items != null) {
						if ((position + 1) * PAGE_SIZE > items.size()
								&& totalCount > items.size()) {
							// 需要显示下一页
							return true;
						}
					}
				}
			}
			return false;
		}

		/**
		 * 当前显示项是否是重试项
		 *
		 * @return
		 */
		public boolean isAtEnd() {
			// Depends on currentPage, which onPageSelected keeps up to date.
			if (mode == STATE_ERROR) {
				if (currentPage == getCount() - 1) {
					// 是最后一页
					return true;
				}
			}
			return false;
		}

		public void reset() {
			// items is kept, but itemCount 0 in loading mode gives a single loading page.
			mode = STATE_LOADING;
			itemCount = 0;
			totalCount = -1;
			currentPage = 0;
			notifyDataSetChanged();
		}

	}

	/**
	 * 向左翻页延时
	 */
	private Runnable scrollLeftRunnable = new Runnable() {

		// Turns one page and reschedules itself every 1000 ms while focus stays on a result grid.
		// It stops when focus leaves the grid or a key-up removes it; calling removeCallbacks
		// first keeps at most one copy pending.
		@Override
		public void run() {
			// 实现页面左移
			View currentFocusView = searchLayout.getCurrentFocusView();

			if (currentFocusView instanceof ChannelGridView) {
				resultPager.pageSwitchLeft();
				handler.removeCallbacks(this);
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * 向右翻页延时
	 */
	private Runnable scrollRightRunnable = new Runnable() {

		@Override
		public void run() {
			// 实现页面右移
			View currentFocusView = searchLayout.getCurrentFocusView();

			if (currentFocusView instanceof ChannelGridView) {
				resultPager.pageSwitchRight();
				handler.removeCallbacks(this);
				handler.postDelayed(this, 1000);
			}
		}

	};

	@Override
	protected void unregisterReceivers() {
		unregisterReceiverSafely(cacheReceiver);
	}

	@Override
	public void onCreateDone() {

	}

	@Override
	protected void onResume() {
		super.onResume();
		StatsTracker.onActive();
	}

}
