/*
 * Shows one channel's catalogue as a grid with ten items per page, turned page by page with the
 * remote's keys. When filterShown is false, items for the selected sub-type come from AppCleaner;
 * when it is true, videos matching the filter come from VideoListCache. refreshItems reads
 * whatever is already cached, and loadNextPage sends a new request. Requests finish asynchronously
 * and report back by broadcast. cacheReceiver checks each broadcast against the current channel,
 * sub-type or filter values before handing results to ChannelPageAdapter, whose mode and counts
 * decide how many pages exist and what each page shows. Filter-cache results pass through a
 * main-looper Handler to fill the filter dialog.
 */
package com.sysato.tv;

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
import com.sysato.tv.cache.FilterCache;
import com.sysato.tv.cache.VideoListCache;
import com.sysato.tv.util.AppCleaner;
import com.sysato.tv.view.BasePagerAdapter;
import com.sysato.tv.view.ChannelFilterDialog;
import com.sysato.tv.view.ChannelGridView;
import com.sysato.tv.view.ChannelLayout;
import com.sysato.tv.view.ChannelPageView;
import com.sysato.tv.view.ChannelSubTypeView;
import com.sysato.tv.view.DirectionViewPager;
import com.sysato.tv.view.FilterDialogs;
import com.sysato.tvbox.R;

import java.lang.ref.SoftReference;
import java.util.List;

public class ChannelActivity extends BaseActivity3 implements FilterDialogs.FilterDialogListener {
    private static final String TAG = ChannelActivity.class.getCanonicalName();
    /**
     * Message codes that cacheReceiver posts once the filter cache for the current channelType has
     * finished loading; dispatchMessage turns them into applyFilterState calls.
     */
    private static final int MSG_FILTER_CACHE_GET_SUCCESS = 22;
    private static final int MSG_FILTER_CACHE_GET_FAILED = 23;

    private Handler handler;
    /**
     * Handles the completion broadcasts for all four cache requests. Each branch ignores results
     * meant for another type, sub-type or filter combination, so a late answer to an earlier
     * request cannot overwrite what is on screen.
     */
    private BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.sysato.tv.intent.action.get_all_type".equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null && extras.getBoolean("success", false)) {
                    // loadAllTypes only does work while allType is still null, so a repeated
                    // success broadcast does not rebuild the tabs.
                    loadAllTypes();
                } else {
                    pagerAdapter.setMode(ChannelPageAdapter.MODE_LOAD_FAILED);
                }
            } else if ("com.sysato.tv.intent.action.get_filter_cache".equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String type = extras.getString("type", null);
                    // Two nulls compare equal here, so a broadcast without a type matches an
                    // activity started without a "type" extra.
                    if (equalsNullable(type, channelType)) {
                        if (extras.getBoolean("success", false)) {
                            // Posted through the handler instead of calling applyFilterState
                            // directly, so the dialog update runs on the main looper.
                            handler.sendEmptyMessage(MSG_FILTER_CACHE_GET_SUCCESS);
                        } else {
                            handler.sendEmptyMessage(MSG_FILTER_CACHE_GET_FAILED);
                        }
                    }
                }
            } else if ("com.sysato.tv.intent.action.get_item_cache".equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    AllType.ChannelType currentType = getCurrentType();
                    String itemType = (currentType != null) ? currentType.key : null;
                    AllType.SubType curSubType = subTypeView.getCurSubType();
                    // A negative sub-type id is replaced by the channel's second sub-type (index
                    // 1). loadItemsFromCache and requestItems make the same substitution, so the
                    // id compared below matches the one that was requested.
                    if (currentType != null && curSubType != null && curSubType.id < 0) {
                        curSubType = currentType.subTypes[1];
                    }
                    int subType = (curSubType != null) ? curSubType.id : -1;
                    String cacheType = extras.getString("type");
                    int cacheSubType = extras.getInt("sub_type");
                    // A missing "sub_type" extra reads as 0. The result is applied only when both
                    // the type and the sub-type equal the current selection.
                    if (itemType != null && itemType.equals(cacheType) && subType == cacheSubType) {
                        if (extras.getBoolean("success", false)) {
                            // Reads both the list and the reported total from the cache again; if
                            // the total is negative, setItems falls back to the loading mode.
                            pagerAdapter.setItems(AppCleaner.getCachedItems(ChannelActivity.this, currentType.key, innerType, curSubType.id),
                                    AppCleaner.getItemTotal(currentType.key, innerType, curSubType.id));
                        } else {
                            pagerAdapter.setMode(ChannelPageAdapter.MODE_LOAD_FAILED);
                        }
                    }
                }
            } else if ("com.sysato.tv.intent.action.get_video_cache".equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String type = extras.getString("type", null);
                    int order = extras.getInt("order", -1);
                    int tag = extras.getInt("tag", -1);
                    String year = extras.getString("year");
                    String area = extras.getString("area");
                    // All five filter values must match the current selection. A missing order or
                    // tag reads as -1, which matches an unset tagValueInt.
                    if (equalsNullable(type, channelType) && order == orderValue && tag == tagValueInt &&
                            equalsNullable(year, yearValue) && equalsNullable(area, areaValue)) {
                        if (extras.getBoolean("success", false)) {
                            pagerAdapter.setItems(VideoListCache.getCachedVideos(ChannelActivity.this, channelType, innerType, orderValue, tagValueInt, yearValue, areaValue),
                                    VideoListCache.getVideoTotal(channelType, innerType, orderValue, tagValueInt, yearValue, areaValue));
                        } else {
                            pagerAdapter.setMode(ChannelPageAdapter.MODE_LOAD_FAILED);
                        }
                    }
                }
            }
        }
    };

    /**
     * Index of the tab to click once the sub-types are first loaded; -1 means no tab is clicked.
     */
    private int initialSubIndex = -1;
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
     * Keeps the adapter's currentPage in step with the pager and asks for more data when the last
     * page is reached while items are still missing. Each arrow is shown only when a page exists
     * on that side.
     */
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            pagerAdapter.currentPage = position;
            // Example: with 25 items loaded and 40 reported there are 4 pages. Selecting index 3
            // gives 10*4=40 > 25 and 40 > 25, so the next batch is requested.
            if (pagerAdapter.hasMoreLoading(position)) {
                loadNextPage();
            }
            if (pagerAdapter.getCount() > position + 1) {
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
        public void onPageScrollStateChanged(int state) {}
    };

    /**
     * Selecting a tab leaves filter mode. Asking for the filter reopens the dialog and reloads
     * with the filter values already stored.
     */
    private ChannelSubTypeView.SubTypeClickListener subTypeListener = new ChannelSubTypeView.SubTypeClickListener() {
        @Override
        public void onSubTypeSelected(AllType.SubType subType) {
            filterShown = false;
            filterText.setVisibility(View.GONE);
            refreshItems();
        }

        @Override
        public void onFilterRequested() {
            showFilterDialog();
            filterText.setVisibility(View.VISIBLE);
            // showFilterDialog, called just above, creates filterDialog if needed, so it is not
            // null here.
            String currentSelect = filterDialog.getSelectionText();
            if (!TextUtils.isEmpty(currentSelect)) {
                filterText.setText(currentSelect);
            }
            refreshItems();
        }
    };

    /**
     * Retry acts only when the last load failed and the pager is on the final page, which holds
     * the retry button.
     */
    private View.OnClickListener retryClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (pagerAdapter.isLoadEnd()) {
                loadNextPage();
                pager.setStateLoading();
            }
        }
    };
    /**
     * Channel key taken from the launching intent's "type" extra. It is matched against
     * ChannelType.key and sent with every video request.
     */
    private String channelType;
    private String innerType;
    /**
     * Taken from the "have_detail" extra. The value "0" makes an item click play at once instead
     * of opening the detail screen.
     */
    private String haveDetail;
    private ChannelPageAdapter pagerAdapter;
    private ChannelLayout layout;
    private Context appContext;
    private ChannelSubTypeView subTypeView;
    private DirectionViewPager pager;
    private ImageView prevArrow;
    private ImageView nextArrow;
    private TextView filterText;
    private ChannelFilterDialog filterDialog;
    private FilterList.FilterItem[] categoryFilters;
    private FilterList.FilterItem[] yearFilters;
    private FilterList.FilterItem[] areaFilters;
    /**
     * Together with tagValueInt, yearValue and areaValue, this is the current filter selection.
     * onFilterConfirm writes these values, and they key both VideoListCache requests and the
     * broadcast match.
     */
    private int orderValue;
    private String yearValue;
    private String areaValue;
    /**
     * Chooses the data source: true reads filtered videos from VideoListCache, false reads
     * sub-type items through AppCleaner.
     */
    private boolean filterShown = false;
    private AllType allType;
    /**
     * Id of the chosen tag filter, or -1 when no tag is chosen.
     */
    private int tagValueInt = -1;
    private int selectedVideoId = 0;

    /**
     * Holds all loaded items in one flat list, with page i showing items 10*i to 10*i+9. mode
     * decides both the page count and what each page shows. requestedCount is the total the cache
     * reported and tells whether more items remain to fetch.
     */
    private class ChannelPageAdapter extends BasePagerAdapter {
        // 加载模式
        private static final int MODE_NORMAL = 0;
        // 已成功加载
        private static final int MODE_PAGER = 1;
        // 加载失败
        private static final int MODE_LOAD_FAILED = 2;
        // 当前数值
        private List<BasicItem> items;
        private int mode = MODE_NORMAL;
        // 总数量
        private int itemTotal = 0;
        /**
         * Stays -1 until a total is known. Any negative total passed to setItems puts the adapter
         * back in MODE_NORMAL.
         */
        private int requestedCount = -1;
        // 选择当前位置
        public int currentPage = 0;

        private ChannelPageAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return computePageCount();
        }

        @Override
        public int getItemPosition(Object object) {
            // -2 is the value PagerAdapter uses for POSITION_NONE, which makes ViewPager rebuild
            // each page on notifyDataSetChanged, so a mode change reaches every page.
            return -2;
        }

        /**
         * requestCount is the total the cache reported; a negative value means nothing is cached
         * yet, so the adapter shows loading. A null list with a non-negative total is ignored and
         * the current state stays. The arrow updates repeat the logic in onPageSelected, because
         * the page count may have changed.
         */
        public void setItems(List<BasicItem> newItems, int requestCount) {
            if (requestCount < 0) {
                setMode(MODE_NORMAL);
            } else {
                if (newItems == null) {
                    return;
                }
                this.requestedCount = requestCount;
                this.items = newItems;
                this.itemTotal = this.items.size();
                setMode(MODE_PAGER);
                if (pagerAdapter.getCount() > currentPage + 1) {
                    nextArrow.setVisibility(View.VISIBLE);
                } else {
                    nextArrow.setVisibility(View.GONE);
                }
                if (currentPage == 0) {
                    prevArrow.setVisibility(View.GONE);
                } else {
                    prevArrow.setVisibility(View.VISIBLE);
                }
            }
        }

        private void setMode(int mode) {
            this.mode = mode;
            notifyDataSetChanged();
        }

        /**
         * True only in pager mode, on the last page, when that page needs more items than are
         * loaded and the reported total is larger than the loaded count.
         */
        public boolean hasMoreLoading(int index) {
            return (mode == MODE_PAGER) && (index == getCount() - 1) &&
                    (items != null) && 10 * (index + 1) > items.size() && requestedCount > items.size();
        }

        /**
         * The items list is kept. With itemTotal at 0 and MODE_NORMAL, however, the pager shows a
         * single loading page.
         */
        public void reset() {
            mode = MODE_NORMAL;
            itemTotal = 0;
            requestedCount = -1;
            currentPage = 0;
            notifyDataSetChanged();
        }

        /**
         * True when a load has failed and the user is on the last page, the one showing the retry
         * button.
         */
        public boolean isLoadEnd() {
            return (mode == MODE_LOAD_FAILED) && (currentPage == getCount() - 1);
        }

        /**
         * 计算页面
         */
        private int computePageCount() {
            // In MODE_NORMAL the result stays 1, a single loading page.
            int ret = 1;
            final boolean hasMoreLoading = (itemTotal < requestedCount);
            // 已加载内容量
            int realPageCount = itemTotal / 10;
            // 额外不足一页的情况
            if (itemTotal % 10 != 0) {
                ++realPageCount;
            }
            switch (mode) {
                case MODE_NORMAL:
                    break;
                case MODE_PAGER:
                    // One extra page stands for the items not yet fetched; instantiateItem shows
                    // it as loading.
                    if (hasMoreLoading) {
                        ++realPageCount;
                    }
                    // An empty result still yields one page, which shows the empty state.
                    ret = itemTotal == 0 ? 1 : realPageCount;
                    break;
                case MODE_LOAD_FAILED:
                    // The page after the loaded ones holds the retry button. For example, 20 items
                    // followed by a failure give 3 pages, the third one with retry.
                    ret = realPageCount + 1;
                    break;
                default:
                    ret = realPageCount;
                    break;
            }
            return ret;
        }

        @Override
        public View instantiateItem(int index, View view, ViewGroup container) {
            ChannelPageView pageView;
            if (view instanceof ChannelPageView) {
                pageView = (ChannelPageView) view;
            } else {
                pageView = new ChannelPageView(ChannelActivity.this);
                pageView.setItemClickListener(itemClick);
            }
            pageView.setId(index);
            switch (mode) {
                case MODE_NORMAL:
                    pageView.showLoading();
                    break;
                case MODE_PAGER:
                    if (items != null && items.size() == 0) {
                        pageView.showEmpty();
                    } else if (items != null && 10 * (index + 1) > items.size() && requestedCount > items.size()) {
                        pageView.showLoading();
                    } else {
                        pageView.contentGrid.setEmptyInfo(R.string.filter_no);
                        pageView.setPageItems(items, index);
                        // The selection is highlighted only when the layout reports focus type 1.
                        pageView.setSelected(layout.getCurrentFocusType() == 1);
                    }
                    break;
                case MODE_LOAD_FAILED:
                    // Only the last page becomes the retry page; earlier pages keep showing the
                    // items already loaded.
                    if (index == computePageCount() - 1) {
                        pageView.showRetry();
                        pageView.retryButton.setOnClickListener(retryClick);
                    } else {
                        pageView.setPageItems(items, index);
                    }
                    break;
            }
            return pageView;
        }
    }

    /**
     * Stores the clicked item's id in selectedVideoId. If the view carries no item, the previously
     * stored id is used.
     */
    private View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object tag = view.getTag();
            BasicItem item = (BasicItem) tag;
            if (item != null) {
                selectedVideoId = item.id;
            }
            if (!TextUtils.isEmpty(haveDetail) && haveDetail.equals("0")) {
                pendingPlayInfo = null;
                openVideo(view, selectedVideoId, -1);
            } else {
                Intent intent = new Intent(ChannelActivity.this, VideoDetailActivity.class);
                intent.putExtra("video_id", selectedVideoId);
                startActivity(intent);
            }
        }
    };

    private int lastKeyCode;
    /**
     * While a left or right key is held on the grid, turns one page per second. Each run removes
     * any queued copy of itself before re-posting, so at most one run is pending. Key-up in
     * onKeyEvent removes both tasks.
     */
    private Runnable scrollLeftTask = new Runnable() {
        @Override
        public void run() {
            if (layout.getCurrentView() instanceof ChannelGridView) {
                pager.pageSwitchLeft();
            }
            handler.removeCallbacks(this);
            handler.postDelayed(this, 1000);
        }
    };
    private Runnable scrollRightTask = new Runnable() {
        @Override
        public void run() {
            if (layout.getCurrentView() instanceof ChannelGridView) {
                pager.pageSwitchRight();
            }
            handler.removeCallbacks(this);
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Forwards messages to the activity through a SoftReference, so a queued message does not by
     * itself keep the activity reachable. Messages that arrive after the activity has been
     * reclaimed are dropped.
     */
    private static class ChannelHandler extends Handler {
        private SoftReference<ChannelActivity> activityRef;

        public ChannelHandler(ChannelActivity activity) {
            super(Looper.getMainLooper());
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ChannelActivity activity = activityRef.get();
            if (activity != null) {
                activity.dispatchMessage(msg);
            }
        }
    }

    /**
     * Shows whatever is already cached for the current channel and sub-type. Nothing happens until
     * both the channel type and a sub-type are known.
     */
    private void loadItemsFromCache() {
        clearPending();
        AllType.ChannelType currentType = getCurrentType();
        AllType.SubType curSubType = subTypeView.getCurSubType();
        if (currentType != null && curSubType != null) {
            if (curSubType.id < 0) {
                curSubType = currentType.subTypes[1];
            }
            pagerAdapter.setItems(AppCleaner.getCachedItems(this, currentType.key, innerType, curSubType.id),
                    AppCleaner.getItemTotal(currentType.key, innerType, curSubType.id));
        }
    }

    /**
     * Asks AppCleaner to fetch items for the current sub-type; the result arrives through the
     * get_item_cache broadcast.
     */
    private void requestItems() {
        clearPending();
        AllType.ChannelType currentType = getCurrentType();
        AllType.SubType curSubType = subTypeView.getCurSubType();
        if (currentType != null && curSubType != null) {
            if (curSubType.id < 0) {
                curSubType = currentType.subTypes[1];
            }
            AppCleaner.requestItems(this, currentType.key, innerType, curSubType.id);
            pager.setStateLoading();
        }
    }

    private void clearPending() {
    }

    /**
     * The dialog is built once and reused. applyFilterState(true) fills it from FilterCache if the
     * data is already there.
     */
    private void showFilterDialog() {
        if (filterDialog == null) {
            filterDialog = new ChannelFilterDialog(this, layout);
            filterDialog.setFilterListener(this);
        }
        filterShown = true;
        filterDialog.showFilters();
        applyFilterState(true);
    }

    private void hideFilterDialog() {
    }

    private void dismissFilter() {
        hideFilterDialog();
    }

    private boolean isFilterShowing() {
        return filterDialog != null && filterDialog.isShowing();
    }

    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case MSG_FILTER_CACHE_GET_SUCCESS:
                applyFilterState(true);
                break;
            case MSG_FILTER_CACHE_GET_FAILED:
                applyFilterState(false);
                break;
        }
    }

    /**
     * Null-safe string equality: two nulls are equal, while null and non-null are not.
     */
    private static boolean equalsNullable(String actual, String expect) {
        return (actual == null && expect == null) || (actual != null && actual.equals(expect));
    }

    /**
     * The cached array is read as three arrays in the order category, year, area. If the cache has
     * nothing yet, the dialog keeps its current lists.
     */
    private void applyFilterState(boolean actived) {
        if (actived) {
            FilterList.FilterItem[][] filterItems = FilterCache.getFilters(this, channelType);
            if (filterItems != null) {
                categoryFilters = filterItems[0];
                yearFilters = filterItems[1];
                areaFilters = filterItems[2];
                filterDialog.setYearFilters(yearFilters);
                filterDialog.setAreaFilters(areaFilters);
                filterDialog.setCategoryFilters(categoryFilters);
                if (!isFilterShowing()) {
                    filterDialog.showFilters();
                }
            }
        } else {
            dismissFilter();
        }
    }

    /**
     * Linear search of allType.types by key. Returns null when the types are not loaded or no key
     * matches.
     */
    private AllType.ChannelType getCurrentType() {
        if (allType != null && allType.types != null) {
            for (AllType.ChannelType type : allType.types) {
                if (type.key.equals(channelType)) {
                    return type;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Both arrows are hidden because the reset leaves the pager with a single page.
     */
    private void resetPager() {
        prevArrow.setVisibility(View.GONE);
        nextArrow.setVisibility(View.GONE);
        pagerAdapter.reset();
    }

    /**
     * Loads the channel types only once, then fills this channel's sub-type tabs, clicks the
     * starting tab if initialSubIndex is a valid index, refreshes focus and loads items. If the
     * cache returns null, allType stays null and the next call tries again.
     */
    private void loadAllTypes() {
        if (allType == null) {
            allType = AppCleaner.loadAllType(this);
            if (allType != null) {
                if (getCurrentType() != null) {
                    subTypeView.setSubTypes(getCurrentType().subTypes);
                    if (initialSubIndex < subTypeView.tabBar.tabs.length && initialSubIndex != -1) {
                        subTypeView.tabBar.tabs[initialSubIndex].performClick();
                        subTypeView.tabBar.setViewSelected(initialSubIndex);
                    }
                }
                layout.refreshFocus();
                refreshItems();
            }
        }
    }

    /**
     * Reads only from the cache; loadNextPage is the counterpart that sends a request. Both choose
     * the source by filterShown.
     */
    private void refreshItems() {
        if (filterShown) {
            loadVideos();
        } else {
            loadItemsFromCache();
        }
    }

    private void loadNextPage() {
        if (filterShown) {
            reloadVideos();
        } else {
            requestItems();
        }
    }

    /**
     * 访问视频
     */
    private void loadVideos() {
        clearPending();
        // Filtered videos go through the same setItems path, so a negative total also shows
        // loading.
        pagerAdapter.setItems(VideoListCache.getCachedVideos(this, channelType, innerType, orderValue, tagValueInt, yearValue, areaValue),
                VideoListCache.getVideoTotal(channelType, innerType, orderValue, tagValueInt, yearValue, areaValue));
    }

    private void reloadVideos() {
        clearPending();
        VideoListCache.requestVideos(this, channelType, innerType, orderValue, tagValueInt, yearValue, areaValue);
        pager.setStateLoading();
    }

    @Override
    protected View createContentView(Bundle savedInstanceState) {
        // Creates the main-looper handler and registers for the four cache broadcasts. It then
        // reads type, have_detail and inner_type from the intent, builds the layout and binds the
        // pager to a new adapter.
        handler = new ChannelHandler(this);
        appContext = getApplicationContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sysato.tv.intent.action.get_all_type");
        filter.addAction("com.sysato.tv.intent.action.get_item_cache");
        filter.addAction("com.sysato.tv.intent.action.get_video_cache");
        filter.addAction("com.sysato.tv.intent.action.get_filter_cache");
        registerReceiver(cacheReceiver, filter);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            channelType = extras.getString("type");
            haveDetail = extras.getString("have_detail");
            innerType = extras.getString("inner_type");
        }

        onBeforeCreateContent();
        layout = new ChannelLayout(this);
        subTypeView = layout.subTypeView;
        subTypeView.setOnSubTypeClickListener(subTypeListener);
        pager = layout.pager;
        prevArrow = layout.prevArrow;
        prevArrow.setOnClickListener(prevClick);
        nextArrow = layout.nextArrow;
        nextArrow.setOnClickListener(nextClick);
        filterText = layout.filterText;
        pagerAdapter = new ChannelPageAdapter();
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(pageListener);
        // Starts with a single loading page and both arrows hidden.
        resetPager();
        return layout;
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    layout.KeyBottom();
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (layout.getCurrentFocusType() == 0) {
                        layout.KeyLeft();
                    } else {
                        if (lastKeyCode != keyCode) {
                            lastKeyCode = keyCode;
                            layout.KeyLeft();
                            handler.removeCallbacks(scrollLeftTask);
                            handler.removeCallbacks(scrollRightTask);
                            handler.postDelayed(scrollLeftTask, 1000);
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (layout.getCurrentFocusType() == 0) {
                        layout.KeyRight();
                    } else {
                        if (lastKeyCode != keyCode) {
                            lastKeyCode = keyCode;
                            layout.KeyRight();
                            handler.removeCallbacks(scrollLeftTask);
                            handler.removeCallbacks(scrollRightTask);
                            handler.postDelayed(scrollRightTask, 1000);
                        }
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    layout.KeyTop();
                    break;
                case KeyEvent.KEYCODE_BACK:
                    // AppCleaner.clear runs before the activity finishes on back.
                    AppCleaner.clear();
                    finish();
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    View view = layout.getCurrentView();
                    if (view != null) {
                        view.performClick();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    View itemView = layout.getCurrentView();
                    if (itemView != null) {
                        Object tag = itemView.getTag();
                        // Play/pause plays the focused item directly, whatever the have_detail
                        // value.
                        if (tag != null && tag instanceof BasicItem) {
                            BasicItem item = (BasicItem) tag;
                            pendingPlayInfo = null;
                            openVideo(itemView, item.id, -1);
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_MENU:
                    showMenu();
                    break;
            }
        } else if (action == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Resetting lastKeyCode lets the next press of the same key start a new
                    // scroll.
                    if (lastKeyCode == keyCode) {
                        lastKeyCode = 0;
                    }
                    handler.removeCallbacks(scrollLeftTask);
                    handler.removeCallbacks(scrollRightTask);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (lastKeyCode == keyCode) {
                        lastKeyCode = 0;
                    }
                    handler.removeCallbacks(scrollLeftTask);
                    handler.removeCallbacks(scrollRightTask);
                    break;
                default:
                    handler.removeCallbacks(scrollLeftTask);
                    handler.removeCallbacks(scrollRightTask);
                    break;
            }
        }
        return true;
    }

    @Override
    protected void onRegisterReceivers() {
        unregisterSafely(cacheReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, but loadAllTypes only loads while allType is null.
        loadAllTypes();
    }

    @Override
    public void onFilterCancel() {
    }

    /**
     * A non-empty selection text copies order, tag, year and area from the dialog, with a missing
     * part becoming -1 or null, and switches to filtered videos. An empty selection clears every
     * filter value and returns to sub-type items. refreshItems then reads from the chosen cache.
     */
    @Override
    public void onFilterConfirm() {
        String currentSelect = filterDialog.getSelectionText();
        if (!TextUtils.isEmpty(currentSelect)) {
            filterText.setText(currentSelect);
            orderValue = filterDialog.selection.order;
            if (filterDialog.selection.tagItem != null) {
                tagValueInt = filterDialog.selection.tagItem.id;
            } else {
                tagValueInt = -1;
            }
            if (filterDialog.selection.yearItem != null) {
                yearValue = filterDialog.selection.yearItem.value;
            } else {
                yearValue = null;
            }
            if (filterDialog.selection.areaItem != null) {
                areaValue = filterDialog.selection.areaItem.value;
            } else {
                areaValue = null;
            }
            resetPager();
            filterShown = true;
        } else {
            tagValueInt = -1;
            areaValue = null;
            yearValue = null;
            orderValue = 0;
            filterText.setText("");
            filterText.setVisibility(View.GONE);
            filterShown = false;
        }
        refreshItems();
    }
}
