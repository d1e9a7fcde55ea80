/*
 * Shows one channel's videos in a paged grid of ten covers per page, filled either from a
 * sub-category list (ContentCache) or from filter criteria (VideoCache), chosen by the filter
 * flag. Cache results come back as broadcasts: cacheReceiver checks that each result's key matches
 * the current selection, then pushes the items into ChannelPagerAdapter or switches it to its
 * error page. Filter options reach FilterPopupWindow from FilterCache after a broadcast is relayed
 * to the main thread through MyHandler. The type list is loaded once by requestPay, from onResume
 * or a broadcast, which fills the sub-type bar and starts the first load. D-pad keys move focus
 * through ChannelLayout, and holding left or right on the grid pages repeatedly through two
 * self-reposting runnables.
 */
package com.sysato.tv.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.service.types.AllType;
import com.sysato.service.types.BasicItem;
import com.sysato.service.types.FilterList;
import com.sysato.tv.activity.base.BaseVideoActivity;
import com.sysato.tv.cache.FilterCache;
import com.sysato.tv.cache.VideoCache;
import com.sysato.tv.util.ContentCache;
import com.sysato.tv.view.ChannelSubTypeView;
import com.sysato.tv.view.FilterPopupWindow;
import com.sysato.tv.view.RecyclingPagerAdapter;
import com.sysato.tv.view.grid.CoverGridPage;
import com.sysato.tv.view.item.SearchResultItem;
import com.sysato.tv.view.layout.ChannelLayout;
import com.sysato.tv.view.layout.FilterLayout;
import com.sysato.tv.view.pager.DirectionViewPager;
import com.sysato.tvbox.R;

import java.lang.ref.SoftReference;
import java.util.List;

public class ChannelActivity extends BaseVideoActivity implements FilterLayout.FilterChangeListener {
    private static final String TAG = ChannelActivity.class.getCanonicalName();

    /**
     * Posted by cacheReceiver when a filter-cache result for this type arrives: PLAY fills and
     * shows the filter popup, STOP goes to dismissFilterDialog.
     */
    private static final int MSG_CHANGE_PLAY_MODE_PLAY = 22;
    private static final int MSG_CHANGE_PLAY_MODE_STOP = 23;

    /** 节目类型 */
    private String type;

    /**
     * Null until requestPay gets it from ContentCache; while null, checkLoginAndVip returns null,
     * so every sub-type lookup returns early.
     */
    private AllType allType;

    /** 频道下分类列表 */
    private ChannelSubTypeView subTypeView;

    /** 左翻页箭头 */
    private ImageView leftArrow;

    /** 右翻页箭头 */
    private ImageView rightArrow;

    /** 主要显示的内容 */
    private DirectionViewPager pager;

    /** 分页显示视频列表，以及加载和错误状态 */
    private ChannelPagerAdapter adapter;

    /** 频道下分类的内部字段 */
    private String innerType;

    /** 筛选菜单 */
    private FilterPopupWindow filterDialog;

    /** 筛选词数组 */
    private FilterList.FilterItem[] firstFilter;
    /**
     * The three filter arrays are copied from rows 0, 1 and 2 of FilterCache.getFilters: row 0
     * feeds the region list, row 1 the category list, row 2 the sort list.
     */
    private FilterList.FilterItem[] thirdFilter;
    private FilterList.FilterItem[] secondFilter;

    /** 筛选参数项 */
    // order 排序
    private int order = 0;
    // tag 类型.
    private int tag = -1;
    // area 地区.
    private String area;
    // year 年份.
    private String year;

    /**
     * true - 按筛选条件来获取视频列表；
     * false - 按子分类来获取视频列表
     */
    private boolean filter = false;

    /** 为"0"时直接播放，否则打开详情页 */
    private String haveDetail;

    /**
     * Holds the sub-type bar, pager, arrows and filter text, and tracks which area has focus (type
     * 0 is the sub-type bar, type 1 the grid).
     */
    private ChannelLayout layout;

    /**
     * 初始化完成后默认选中的子分类，-1 表示不选
     */
    private int defaultType = -1;

    /** 当前 activity 是否处于前台 */
    private boolean resumed = false;

    /**
     * Bound to the main looper, so dispatchMessage and both page repeaters run on the UI thread.
     */
    private Handler handler2;

    private Context appContext2;

    /** 筛选条件的文字显示 */
    private TextView titleView;

    /** 正在连续翻页的按键 */
    private int mLastKeyCode;

    /**
     * Handles four cache result actions. A matching successful result fills the adapter and
     * returns; a recognised action that ends without returning falls to the bottom and shows the
     * error page. Results whose key differs from the current selection are dropped.
     */
    private BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A successful type list runs requestPay; a missing bundle or failure falls through to
            // the error mode.
            if ("com.sysato.tv.intent.action.get_all_type".equals(action)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    boolean success = bundle.getBoolean("success", false);
                    if (success) {
                        requestPay();
                        return;
                    }
                }
            } else if ("com.sysato.tv.intent.action.get_filter_cache".equals(action)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String t = bundle.getString("type", null);
                    // Filter results for another channel type are ignored; this branch always
                    // returns, so it never sets the error mode.
                    if (equalsNullable(t, type)) {
                        boolean success = bundle.getBoolean("success", false);
                        handler2.sendEmptyMessage(success ? MSG_CHANGE_PLAY_MODE_PLAY : MSG_CHANGE_PLAY_MODE_STOP);
                    }
                }
                return;
            } else if ("com.sysato.tv.intent.action.get_item_cache".equals(action)) {
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    return;
                }
                // The key is rebuilt the same way loadItemsFromCache builds it, so a broadcast
                // matches only the sub-type now on screen.
                AllType.Section firstLoginTitle = checkLoginAndVip();
                AllType.Item item = subTypeView.getCurSubType();
                String title = null;
                int subType2 = -1;

                if (firstLoginTitle != null) {
                    title = firstLoginTitle.title;
                }
                if (firstLoginTitle == null || item == null) {
                    return;
                }
                // A negative id is replaced by the section's second item, as in loadItemsFromCache
                // and requestItems; the section must therefore hold at least two items.
                if (item.id < 0) {
                    item = firstLoginTitle.items[1];
                }
                if (item != null) {
                    subType2 = item.id;
                }
                String type = bundle.getString("type");
                int subType = bundle.getInt("sub_type");
                boolean samekey = false;
                // Only the section title and sub-type id are compared; innerType is not part of
                // the match.
                if (title != null && title.equals(type) && subType2 == subType) {
                    samekey = true;
                }
                if (!samekey) {
                    return;
                }
                boolean success = bundle.getBoolean("success", false);
                if (success) {
                    adapter.setItems(
                            ContentCache.getItems(ChannelActivity.this, firstLoginTitle.title, innerType, item.id),
                            ContentCache.getCountByKey(firstLoginTitle.title, innerType, item.id));
                    return;
                }
            } else if ("com.sysato.tv.intent.action.get_video_cache".equals(action)) {
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    return;
                }
                String t = bundle.getString("type", null);
                // Order defaults to -1 when absent, while the order field starts at 0, so a
                // broadcast without an order never matches.
                int o = bundle.getInt("order", -1);
                int ta = bundle.getInt("tag", -1);
                String ye = bundle.getString("year");
                String a = bundle.getString("area");

                // All five of type, order, tag, year and area must equal the current fields, using
                // equalsNullable for the strings.
                boolean samekey = true;
                if (!equalsNullable(t, type)) {
                    samekey = false;
                }
                if (o != order) {
                    samekey = false;
                }
                if (ta != tag) {
                    samekey = false;
                }
                if (!equalsNullable(ye, year)) {
                    samekey = false;
                }
                if (!equalsNullable(a, area)) {
                    samekey = false;
                }
                if (!samekey) {
                    return;
                }

                boolean success = bundle.getBoolean("success", false);
                if (success) {
                    adapter.setItems(
                            VideoCache.getItems(ChannelActivity.this, type, innerType, order, tag, year, area),
                            VideoCache.getTotalCount(type, innerType, order, tag, year, area));
                    return;
                }
            } else {
                return;
            }
            // Reached only for a result that matched but reported failure, or a type-list
            // broadcast without success.
            adapter.setMode(ChannelPagerAdapter.MODE_ERROR);
        }
    };

    private View.OnClickListener prevClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pager.pageSwitchLeft();
        }
    };

    private View.OnClickListener nextClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pager.pageSwitchRight();
        }
    };

    /**
     * Tracks the visible page, triggers a fetch when the placeholder page is reached, and shows
     * each arrow only when a page exists in that direction.
     */
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            adapter.currentPage = position;
            // Landing on the extra page past the loaded items starts the next fetch through
            // requestItems or fetchVideos, depending on the filter flag.
            if (adapter.isLastPageEmpty(position)) {
                refreshUserProfile();
            }
            // With getCount 3, position 1 shows the right arrow; position 2 hides it.
            if (adapter.getCount() > (position + 1)) {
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

    // 频道
    private ChannelSubTypeView.SubTypeEventListener listener = new ChannelSubTypeView.SubTypeEventListener() {
        // The popup only opens while resumed; the filter text and cache reload happen either way.
        @Override
        public void onFilterClick() {
            if (resumed) {// 判断是否已经onPause，如果没有才执行
                showFilterDialog();
            }
            titleView.setVisibility(View.VISIBLE);
            String strfilter = filterDialog.buildSummary();
            if (!TextUtils.isEmpty(strfilter)) {
                titleView.setText(strfilter);
            }
            openVipService();
        }

        // The clicked item is not used here; the loaders read the current sub-type from
        // subTypeView.getCurSubType instead.
        @Override
        public void onSubTypeClick(AllType.Item item) {
            filter = false;
            titleView.setVisibility(View.GONE);
            openVipService();
        }
    };

    /**
     * Acts only when the error page (the last page in error mode) is current: it refetches and
     * shows the loading state.
     */
    private View.OnClickListener retryListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (adapter.isOnLoadMorePage()) {
                refreshUserProfile();
                pager.setStateLoading();
            }
        }
    };

    private int videoId = 0;

    /**
     * The tag carries the BasicItem; with no tag, videoId keeps the id from the previous click.
     * haveDetail "0" plays directly through loadVideo, any other value opens VideoDetailActivity.
     */
    private View.OnClickListener videoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BasicItem basicItem = (BasicItem) v.getTag();
            if (null != basicItem) {
                videoId = basicItem.id;
            }
            if (!TextUtils.isEmpty(haveDetail) && haveDetail.equals("0")) {
                unlockType = null;
                loadVideo(v, videoId, -1);
            } else {
                Intent intent = new Intent(ChannelActivity.this, VideoDetailActivity.class);
                intent.putExtra("video_id", videoId);
                startActivity(intent);
            }
        }
    };

    /**
     * Registers the receiver first so no cache broadcast is missed, reads type, have_detail and
     * inner_type from the intent, wires the layout views, and leaves the adapter on its single
     * loading page until data arrives.
     */
    @Override
    protected View createContentView(Bundle savedInstanceState) {
        handler2 = new MyHandler(this);
        appContext2 = getApplicationContext();

        // 注册广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sysato.tv.intent.action.get_all_type");
        filter.addAction("com.sysato.tv.intent.action.get_item_cache");
        filter.addAction("com.sysato.tv.intent.action.get_video_cache");
        filter.addAction("com.sysato.tv.intent.action.get_filter_cache");
        // Paired with unregisterSafely in releaseResources.
        registerReceiver(cacheReceiver, filter);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            type = bundle.getString("type");
            haveDetail = bundle.getString("have_detail");
            innerType = bundle.getString("inner_type");
        }
        resumeFromIntent();
        layout = new ChannelLayout(this);

        subTypeView = layout.subTypeView;
        subTypeView.setOnSubTypeClickListener(listener);
        pager = layout.pager;
        leftArrow = layout.leftArrow;
        leftArrow.setOnClickListener(prevClick);
        rightArrow = layout.rightArrow;
        rightArrow.setOnClickListener(nextClick);

        titleView = layout.filterText;

        adapter = new ChannelPagerAdapter();
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(pageListener);

        showLoginDialog();
        return layout;
    }

    /**
     * Consumes every key by always returning true.
     */
    @Override
    protected boolean handleKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    View view = layout.getCurrentView();
                    if (null != view) {
                        view.performClick();
                    }
                    break;
                case KeyEvent.KEYCODE_MENU:
                    openSearch();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    View v = layout.getCurrentView();
                    if (null != v) {
                        Object object = v.getTag();
                        if (null != object && object instanceof BasicItem) {
                            BasicItem basicItem = (BasicItem) object;
                            unlockType = null;
                            loadVideo(v, basicItem.id, -1);
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    layout.KeyTop();
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    layout.KeyBottom();
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // 焦点在子分类栏上时只移动焦点，否则按住连续翻页
                    if (layout.getCurrentFocusType() == 0) {
                        layout.KeyLeft();
                    } else {
                        // mLastKeyCode swallows the auto-repeated ACTION_DOWN events of a held
                        // key: the first press moves once and starts the repeater after 1000 ms,
                        // and later downs of the same key do nothing until ACTION_UP resets it.
                        // Pressing the other direction cancels both repeaters first.
                        if (mLastKeyCode != keyCode) {
                            mLastKeyCode = keyCode;
                            layout.KeyLeft();
                            handler2.removeCallbacks(leftRepeater);
                            handler2.removeCallbacks(rightRepeater);
                            handler2.postDelayed(leftRepeater, 1000);
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (layout.getCurrentFocusType() == 0) {
                        layout.KeyRight();
                    } else {
                        if (mLastKeyCode != keyCode) {
                            mLastKeyCode = keyCode;
                            layout.KeyRight();
                            handler2.removeCallbacks(leftRepeater);
                            handler2.removeCallbacks(rightRepeater);
                            handler2.postDelayed(rightRepeater, 1000);
                        }
                    }
                    break;
                // Clears the whole ContentCache before closing.
                case KeyEvent.KEYCODE_BACK:
                    ContentCache.clearAll();
                    finish();
                    break;
                default:
                    break;
            }
        } else if (action == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // The held key is released wherever focus is. Releasing any
                    // other key always cancels both repeaters.
                    if (mLastKeyCode == keyCode) {
                        mLastKeyCode = 0;
                    }
                    handler2.removeCallbacks(leftRepeater);
                    handler2.removeCallbacks(rightRepeater);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (mLastKeyCode == keyCode) {
                        mLastKeyCode = 0;
                    }
                    handler2.removeCallbacks(leftRepeater);
                    handler2.removeCallbacks(rightRepeater);
                    break;
                default:
                    handler2.removeCallbacks(leftRepeater);
                    handler2.removeCallbacks(rightRepeater);
                    break;
            }
        }
        return true;
    }

    /**
     * Pages left only while focus is on a grid cover (SearchResultItem), then re-posts itself
     * every 1000 ms until a key-up removes it. Removing before posting keeps at most one pending
     * copy.
     */
    private Runnable leftRepeater = new Runnable() {
        @Override
        public void run() {
            if (layout.getCurrentView() instanceof SearchResultItem) {
                pager.pageSwitchLeft();
            }
            handler2.removeCallbacks(this);
            handler2.postDelayed(this, 1000);
        }
    };

    /**
     * Mirror of leftRepeater for the right direction.
     */
    private Runnable rightRepeater = new Runnable() {
        @Override
        public void run() {
            if (layout.getCurrentView() instanceof SearchResultItem) {
                pager.pageSwitchRight();
            }
            handler2.removeCallbacks(this);
            handler2.postDelayed(this, 1000);
        }
    };

    public void onDataReady() {
    }

    @Override
    protected void releaseResources() {
        unregisterSafely(cacheReceiver);
    }

    /**
     * Called when the filter popup is confirmed. A non-empty summary enters filter mode and copies
     * the selections, using -1 or null, the field defaults, for any unselected type, year or area.
     * It then resets the adapter to a loading page 0. An empty summary restores every filter field
     * to its default and leaves filter mode. Either way the list for the resulting mode is read
     * from cache.
     */
    @Override
    public void onDone() {
        // 确定
        String filterStr = filterDialog.buildSummary();
        if (!TextUtils.isEmpty(filterStr)) {
            filter = true;
            titleView.setText(filterStr);
            order = filterDialog.filterLayout.selectedOrder;
            if (filterDialog.filterLayout.selectedType != null) {
                tag = filterDialog.filterLayout.selectedType.id;
            } else {
                tag = -1;
            }
            if (filterDialog.filterLayout.selectedYear != null) {
                year = filterDialog.filterLayout.selectedYear.name;
            } else {
                year = null;
            }

            if (filterDialog.filterLayout.selectedArea != null) {
                area = filterDialog.filterLayout.selectedArea.name;
            } else {
                area = null;
            }
            showLoginDialog();
        } else {
            tag = -1;
            area = null;
            year = null;
            filter = false;
            order = 0;
            titleView.setText("");
            titleView.setVisibility(View.GONE);
        }
        openVipService();
    }

    /**
     * Returns the first section whose title equals type, or null when the type list is not loaded
     * or has no such section.
     */
    private AllType.Section checkLoginAndVip() {
        if (null == allType || null == allType.sections) {
            return null;
        }
        for (AllType.Section section : allType.sections) {
            if (section.title.equals(type)) {
                return section;
            }
        }
        return null;
    }

    /**
     * Succeeds at most once: after allType is set, every later call from onResume or the type-list
     * broadcast returns at once. If ContentCache has no type list yet, it waits for the
     * get_all_type broadcast to call it again.
     */
    private void requestPay() {
        if (allType != null) {
            return;
        }
        allType = ContentCache.getAllTypes(this);
        if (allType == null) {
            return;
        }
        if (checkLoginAndVip() != null) {
            subTypeView.setSubTypes(checkLoginAndVip().items);
            // A defaultType of -1, or one past the end of the bar, selects nothing. Otherwise the
            // click goes through onSubTypeClick, which loads that sub-type, and the view is then
            // marked selected.
            if (defaultType < subTypeView.subTypeBar.itemViews.length && defaultType != -1) {
                subTypeView.subTypeBar.itemViews[defaultType].performClick();
                subTypeView.subTypeBar.setViewSelected(defaultType);
            }
        }

        layout.moveFocusToPager();

        openVipService();
    }

    /**
     * Hides both arrows and puts the adapter back on its single loading page at page 0.
     */
    private void showLoginDialog() {
        leftArrow.setVisibility(View.GONE);
        rightArrow.setVisibility(View.GONE);
        adapter.resetState();
    }

    /**
     * Reads what the cache already holds for the current mode; refreshUserProfile is the
     * counterpart that asks the caches to fetch.
     */
    private void openVipService() {
        if (filter) {
            loadVideosFromCache();
            return;
        } else {
            loadItemsFromCache();
            return;
        }
    }

    private void refreshUserProfile() {
        if (filter) {
            fetchVideos();
        } else {
            requestItems();
        }
    }

    /**
     * The cache key is section title, innerType and sub-type id. A negative count from the cache
     * puts the adapter in loading mode (see setItems).
     */
    private void loadItemsFromCache() {
        clearPending();

        AllType.Section section = checkLoginAndVip();
        AllType.Item item = subTypeView.getCurSubType();
        if (section == null || item == null) {
            return;
        }
        if (item.id < 0) {
            item = section.items[1];
        }

        adapter.setItems(ContentCache.getItems(this, section.title, innerType, item.id),
                ContentCache.getCountByKey(section.title, innerType, item.id));
    }

    private void loadVideosFromCache() {
        clearPending();
        adapter.setItems(VideoCache.getItems(this, type, innerType, order, tag, year, area),
                VideoCache.getTotalCount(type, innerType, order, tag, year, area));
    }

    /**
     * Asks ContentCache to refresh this key; the result comes back as a get_item_cache broadcast
     * that cacheReceiver matches.
     */
    private void requestItems() {
        clearPending();

        AllType.Section section = checkLoginAndVip();
        AllType.Item item = subTypeView.getCurSubType();
        if (section == null || item == null) {
            return;
        }
        if (item.id < 0) {
            item = section.items[1];
        }

        ContentCache.refreshItemsByKey(this, section.title, innerType, item.id);
        pager.setStateLoading();
    }

    /**
     * The result comes back as a get_video_cache broadcast, checked against the same type, order,
     * tag, year and area.
     */
    private void fetchVideos() {
        clearPending();
        VideoCache.prefetch(this, type, innerType, order, tag, year, area);
        pager.setStateLoading();
    }

    /**
     * Pages a list of BasicItem ten per page, in one of three modes. In items mode it adds one
     * placeholder page while fewer items are loaded than expected. In error mode the extra last
     * page shows the error and retry view.
     */
    private class ChannelPagerAdapter extends RecyclingPagerAdapter {

        public static final int MODE_LOADING = 0; // 加载中
        public static final int MODE_ITEMS = 1; // 显示页面
        public static final int MODE_ERROR = 2; // 错误信息

        private List<BasicItem> items; // 数据
        private int mode = MODE_LOADING;// 加载的模式
        private int totalCount = 0; // 当前条目
        private int expectedCount = -1; // 目标条目
        public int currentPage = 0; // 当前页

        public ChannelPagerAdapter() {
        }

        /**
         * Example with 23 items loaded and 50 expected: 23/10 gives 2, plus 1 for the remainder,
         * is 3; items mode adds 1 for more data, giving 4, and error mode also gives 4. Loading
         * mode is always 1, and items mode with no items is 1 empty page.
         */
        private int computePageCount() {
            boolean hasMore = totalCount < expectedCount;
            int pageCount = totalCount / 10 + ((totalCount % 10) != 0 ? 1 : 0);
            switch (mode) {
                case MODE_LOADING:
                    return 1;
                case MODE_ERROR: // 加载更多页面
                    pageCount += 1;
                    break;
                case MODE_ITEMS: // 获取页面
                    if (totalCount == 0) {
                        return 1;
                    }
                    if (hasMore) {
                        pageCount += 1;
                    }
                    break;
                default:
                    break;
            }
            return pageCount;
        }

        @Override
        public int getCount() {
            return computePageCount();
        }

        /**
         * -2 is PagerAdapter.POSITION_NONE, so every notifyDataSetChanged rebuilds all pages.
         */
        @Override
        public int getItemPosition(Object object) {
            // 总是重建页面
            return -2;
        }

        /**
         * Reuses a recycled CoverGridPage when possible; the click listener is set only on newly
         * created pages.
         */
        @Override
        public View createPageView(int position, View convertView, ViewGroup container) {
            CoverGridPage page = null;
            if (convertView instanceof CoverGridPage) {
                page = (CoverGridPage) convertView;
            } else {
                page = new CoverGridPage(ChannelActivity.this);
                page.setItemClickListener(videoClick);
            }
            page.setId(position);
            switch (mode) {
                case MODE_ITEMS:
                    // An empty list shows the content view, which carries the empty info.
                    if (null != items && items.size() == 0) {
                        page.showContentView();
                        break;
                    }
                    // A page is bound when the loaded items fill it or nothing more is expected;
                    // otherwise it falls through to the loading view. With 23 items and 50
                    // expected, position 1 binds (20 <= 23) but position 2 shows loading (30 > 23
                    // and 50 > 23).
                    if (items == null || (position + 1) * 10 <= items.size() || expectedCount <= items.size()) {
                        page.contentView.setEmptyInfo(R.string.filter_no);
                        page.bindCoverPage(items, position);
                        // Drawn selected only when the grid, focus type 1, has focus.
                        page.setSelected(layout.getCurrentFocusType() == 1);
                        break;
                    }
                case MODE_LOADING:
                    page.showLoadingView();
                    break;
                case MODE_ERROR:
                    // Only the extra last page shows the error view with retry; earlier pages
                    // still show their loaded items.
                    if (position == computePageCount() - 1) {
                        page.showErrorView();
                        page.errorView.setOnClickListener(retryListener);
                    } else {
                        page.bindCoverPage(items, position);
                    }
                    break;
            }
            return page;
        }

        /**
         * A negative expectedCount switches to loading mode and keeps the old items; a null list
         * changes nothing. After an update the arrows are recomputed against currentPage, just as
         * pageListener does.
         */
        public void setItems(List<BasicItem> items, int expectedCount) {
            if (expectedCount < 0) {
                setMode(MODE_LOADING);
                return;
            }
            if (items == null) {
                return;
            }
            this.expectedCount = expectedCount;
            this.items = items;
            totalCount = this.items.size();
            setMode(MODE_ITEMS);

            if (adapter.getCount() > (currentPage + 1)) {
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
         * Any mode change rebuilds every page because getItemPosition returns POSITION_NONE.
         */
        public void setMode(int mode) {
            this.mode = mode;
            notifyDataSetChanged();
        }

        /**
         * True on the last page in items mode when that page reaches past the loaded items and
         * more are expected. With 20 items and 50 expected, the count is 3 and position 2 gives 30
         * > 20, so it is true.
         */
        public boolean isLastPageEmpty(int position) {
            return mode == MODE_ITEMS && position == computePageCount() - 1
                    && items != null && (position + 1) * 10 > items.size()
                    && expectedCount > items.size();
        }

        /**
         * The item list is kept, but with totalCount 0 and loading mode the pager shows one
         * loading page.
         */
        public void resetState() {
            mode = MODE_LOADING;
            totalCount = 0;
            expectedCount = -1;
            currentPage = 0;
            notifyDataSetChanged();
        }

        /**
         * True when the current page is the error page that ends the list in error mode.
         */
        public boolean isOnLoadMorePage() {
            return mode == MODE_ERROR && (currentPage == getCount() - 1);
        }
    }

    /**
     * True loads this type's filters from FilterCache; with nothing cached it returns without
     * showing anything. The popup is shown only if not already showing.
     */
    private void dispatchPlayMessage(boolean isLoadDialog) {
        if (isLoadDialog) {
            // 弹出窗口, 根据data设置数据：筛选项
            FilterList.FilterItem[][] filters = FilterCache.getFilters(this, type);
            if (null == filters) {
                return;
            }

            // FilterCache must return at least three rows.
            firstFilter = filters[0];
            secondFilter = filters[1];
            thirdFilter = filters[2];
            filterDialog.setCategoryData(secondFilter);
            filterDialog.setSortData(thirdFilter);
            filterDialog.setRegionData(firstFilter);
            if (!isFilterShowing()) {
                filterDialog.show();
            }
        } else {
            dismissFilterDialog();
        }
    }

    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case MSG_CHANGE_PLAY_MODE_PLAY:
                dispatchPlayMessage(true);
                break;
            case MSG_CHANGE_PLAY_MODE_STOP:
                dispatchPlayMessage(false);
                break;
        }
    }

    /**
     * Creates the popup once and reuses it. The filter flag is set on opening, before the user
     * confirms.
     */
    private void showFilterDialog() {
        if (null == filterDialog) {
            filterDialog = new FilterPopupWindow(this, layout);
            filterDialog.setFilterChangeListener(this);
        }
        filter = true;
        filterDialog.show();
        dispatchPlayMessage(true);
    }

    private void hideFilterDialog() {
    }

    private void dismissFilterDialog() {
        hideFilterDialog();
    }

    private boolean isFilterShowing() {
        return filterDialog != null && filterDialog.isShowing();
    }

    private void clearPending() {
    }

    /**
     * A SoftReference keeps pending messages from holding the activity; once it is collected,
     * messages are dropped.
     */
    private static class MyHandler extends Handler {

        private SoftReference<ChannelActivity> mOuterObject;

        public MyHandler(ChannelActivity outer) {
            super(Looper.getMainLooper());
            mOuterObject = new SoftReference<ChannelActivity>(outer);
        }

        @Override
        public void handleMessage(Message msg) {
            ChannelActivity outer = mOuterObject.get();
            if (outer != null) {
                outer.dispatchMessage(msg);
            }
        }
    }

    /**
     * Two nulls are equal; a null and a non-null are not. ("a", null) and (null, "a") both give
     * false.
     */
    private static boolean equalsNullable(String a, String b) {
        if(a == null && b == null) {
            return true;
        }
        if(a != null && a.equals(b)){
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops onFilterClick from opening the popup while paused.
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Loads the type list on first resume; after that requestPay returns at once.
        requestPay();
    }
}
