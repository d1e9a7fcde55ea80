/*
 * Shows a paged grid of stars, ten per page, in a ViewPager, and opens a star's special page when
 * one is clicked. onCreate builds the layout, wires the adapter and arrow buttons, registers a
 * connectivity receiver and calls loadData, which starts at most one request at a time.
 * loadCallback hands the result to PeoplePagerAdapter.bindResult, which switches the adapter state
 * and makes the pager rebuild its pages. Page changes and bindResult both toggle the arrow images
 * from the adapter's currentPage and page count. After a failure the adapter adds a trailing error
 * page whose click retries through loadData, and a connectivity change with a network available
 * also retries. Key events are routed to StarLayout for focus movement and clicks.
 */
package com.sysato.tv.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sysato.tv.activity.base.PlayerBaseActivity;
import com.sysato.tv.models.api.ApiTvPeopleResult;
import com.sysato.tv.network.TvApi;
import com.sysato.tv.util.NetworkUtils;
import com.sysato.tv.view.RecyclingPagerAdapter;
import com.sysato.tv.view.grid.PeopleGrid;
import com.sysato.tv.view.layout.StarLayout;
import com.sysato.tv.view.pager.DirectionViewPager;
import com.sysato.tvbox.R;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

/**
 * 明星列表页面，分页展示明星，点击明星进入明星专题。
 */

public class StarActivity extends PlayerBaseActivity {
    public static final String CLASS_NAME = StarActivity.class.getCanonicalName();

    private StarLayout layout;
    private DirectionViewPager pager;

    /**
     * True while a people request is in flight. loadData sets it and only loadCallback clears it,
     * after the result is bound, so broadcasts and retries that arrive meanwhile do not start a
     * second request.
     */
    private boolean loading;
    private PeoplePagerAdapter adapter;

    private ImageView leftArrow;
    private ImageView rightArrow;

    /**
     * Reloads when the connectivity broadcast arrives and NetworkUtils reports a network, so a
     * list that failed offline fills in once the device reconnects. loadData ignores the call if a
     * request is already running.
     */
    private final  BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action) &&
                    NetworkUtils.isNetworkAvailable(StarActivity.this)) {

                loadData();
            }
        }
    };

    /**
     * Starts TvApi.loadPeople unless a request is already pending; the result arrives in
     * loadCallback, which resets the flag.
     */
    private void loadData() {
        if (loading) {
            return;
        }

        loading = true;

        TvApi.loadPeople(loadCallback);
    }

    /**
     * Pages over the loaded people array, ten per page. It shows one loading page before the first
     * result and adds a trailing error page after a failure. Each state change calls
     * notifyDataSetChanged so the pager rebuilds its pages.
     */
    private class PeoplePagerAdapter extends RecyclingPagerAdapter {
        /**
         * State codes read by computePageCount and createPageView; only bindResult and setState
         * change the current one.
         */
        private static final int STATE_LOADING = 0;
        private static final int STATE_OK = 1;
        private static final int STATE_ERROR = 2;

        /**
         * 已加载的明星数据。
         */
        private ApiTvPeopleResult.PeopleItem[] items;

        /**
         * 当前翻页状态，分为loading、ok和error。
         */
        private int state = STATE_LOADING;

        /**
         * 当前加载过的item总数，不包含loading和error页
         */
        private int itemCount = 0;

        /**
         * 当前页面，用int值表示
         */
        public int currentPage = 0;

        /**
         * 每页10个item。
         * 加载中固定为一页；加载成功为item的页数（没有item时为一页）；
         * 出错时为item的页数再加一页error页。
         * @return  返回应显示的项目页数。
         */
        private int computePageCount() {
            // Pages needed for itemCount at ten per page, rounding up: 23 items give 2 + 1 = 3
            // pages, 20 give 2 and 0 give 0.
            int ret = (itemCount / 10) + ((itemCount % 10) == 0 ? 0 : 1);
            int count = 1;

            // Loading keeps one page, and OK with no items also keeps one. OK with items falls
            // through into default and uses ret, and error uses ret plus the error page. itemCount
            // keeps its last value, so an error after 23 loaded items gives 4 pages, while an
            // error before any load gives 1, the error page alone.
            switch (state) {
                case STATE_LOADING: {
                    break;
                }

                case STATE_OK: {
                    if (itemCount == 0) {
                        break;
                    }
                }

                default: {
                    count = ret;
                    break;
                }

                case STATE_ERROR: {
                    count = ret + 1;
                    break;
                }
            }

            return count;
        }



        @Override
        public int getCount() {
            return computePageCount();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes ViewPager discard and recreate every page on
            // notifyDataSetChanged. A switch from loading to content or error therefore redraws
            // pages that are already on screen.
            return POSITION_NONE;
        }

        @Override
        public View createPageView(int position, View convertView, ViewGroup parent) {
            PeopleGrid grid;
            // Reuses a recycled PeopleGrid when given one; the item click listener is attached
            // only when a grid is created and stays with it on reuse.
            if (convertView instanceof PeopleGrid) {
                grid = (PeopleGrid) convertView;
            } else {
                grid = new  PeopleGrid(StarActivity.this);
                grid.setItemClickListener(itemClickListener);
            }

            // The page position becomes the view id, so each page's grid gets a distinct id.
            grid.setId(position);

            switch (state) {
                case STATE_LOADING: {
                    grid.showLoadingView();
                    break;
                }

                case STATE_ERROR: {
                    // Only the last page, index computePageCount() - 1, is the error page, and
                    // earlier pages still show the items loaded before the failure. With 23 items,
                    // pages 0 to 2 show stars and page 3 shows the retry view.
                    if (position != computePageCount() - 1) {
                        grid.setPeoplePage(items, position);
                    } else {
                        grid.showErrorView();
                        grid.errorView.setOnClickListener(retryListener);
                    }

                    break;
                }

                case STATE_OK: {
                    // 没有任何明星数据。
                    if (items != null && items.length == 0) {
                        grid.showContentView();
                    } else {
                        // Binds this page's slice of the items and marks the grid selected; the
                        // empty-info text is set first for the grid's content view.
                        grid.contentView.setEmptyInfo(R.string.filter_no);
                        grid.setPeoplePage(this.items, position);

                        grid.setSelected(true);
                    }

                    break;
                }
            }

            return grid;
        }

        /**
         * A null result or null people array switches the adapter to the error state, which adds a
         * trailing error page.
         */
        public void bindResult(ApiTvPeopleResult result) {

            // On failure the loaded items and itemCount are kept, so earlier pages stay visible
            // ahead of the error page.
            if (result == null
                    || result.people == null) {

                setState(STATE_ERROR);
                return;
            }

            // The array is kept by reference and its length drives computePageCount.
            items = result.people;

            itemCount = items.length;

            setState(STATE_OK);

            // The right arrow shows only when a page exists after currentPage. With 3 pages and
            // currentPage 1, 3 > 2 so it is visible, and on page 2 it hides. currentPage is not
            // reset here, so a reload keeps the arrows for the page the user was on.
            if (adapter.getCount() > currentPage + 1) {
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

        public void setState(int state) {
            this.state = state;
            // Every state change refreshes the pager, which rebuilds all pages because
            // getItemPosition returns POSITION_NONE.
            notifyDataSetChanged();
        }

        /**
         * True only in the error state with the trailing error page selected. retryListener uses
         * it so that a click on the error view retries only when that page is current.
         */
        public boolean isLastPage() {
            return state == STATE_ERROR
                    &&currentPage == getCount() - 1;
        }
    }


    private WebCallback loadCallback = new WebCallback() {

        @Override
        public void onResponse(WebResponse response) {
            // A missing response, missing data or data of another type is passed on as null, which
            // bindResult turns into the error state.
            if (response != null
                    && response.data != null
                    && response.data instanceof ApiTvPeopleResult) {

                ApiTvPeopleResult tvResult =
                        (ApiTvPeopleResult) response.data;

                adapter.bindResult(tvResult);
            } else {
                adapter.bindResult(null);
            }

            // Cleared after binding so the next retry or connectivity broadcast can start a new
            // request.
            loading = false;
        }
    };

    /**
     * The arrow images forward clicks to the pager's own left and right page switch.
     */
    private View.OnClickListener leftArrowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pager.pageSwitchLeft();
        }
    };

    private View.OnClickListener rightArrowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pager.pageSwitchRight();
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener =
            new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) { }
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        // Records the selected page in the adapter for isLastPage and bindResult. It then shows
        // the left arrow on every page except 0, and the right arrow only when a later page
        // exists.
        @Override
        public void onPageSelected(int position) {
            adapter.currentPage = position;
            pager.setSelected(true);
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
    };


    private View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Retries only from the trailing error page. loadData ignores the call if a request is
            // pending, and the pager switches to its loading state while waiting.
            if (adapter.isLastPage()) {
                loadData();
                pager.setStateLoading();
            }
        }
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each star view carries its PeopleItem as its tag; a view without one does nothing
            // when clicked.
            ApiTvPeopleResult.PeopleItem item =
                    (ApiTvPeopleResult.PeopleItem) v.getTag();
            if (item != null) {
                Intent intent = new Intent(StarActivity.this, VideoSpecialActivity.class);
                // VideoSpecialActivity receives the type "star" and the star's id through these
                // extras.
                intent.putExtra("special_type", "star");
                intent.putExtra("special_id", item.id);
                startActivity(intent);
            }
        }
    };

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event, down or up, resets the base class idle timer before it is handled.
        super.resetIdleTimer();

        final int action = event.getAction();
        final int keyCode = event.getKeyCode();

        // Only key-down events are handled; key-up and other actions return false without being
        // passed to the superclass.
        switch (action) {
            case KeyEvent.ACTION_DOWN: {
                switch (keyCode) {
                    // Menu, play/pause and the volume keys are consumed here with no action.
                    case KeyEvent.KEYCODE_MENU:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                        break;
                    }

                    case KeyEvent.KEYCODE_BACK: {
                        finish();
                        break;
                    }

                    // D-pad directions move focus through StarLayout rather than through the
                    // standard focus search.
                    case KeyEvent.KEYCODE_DPAD_UP: {
                        layout.KeyTop();
                        break;
                    }

                    case KeyEvent.KEYCODE_DPAD_DOWN: {
                        layout.KeyBottom();
                        break;
                    }

                    case KeyEvent.KEYCODE_DPAD_LEFT: {
                        layout.KeyLeft();
                        break;
                    }

                    case KeyEvent.KEYCODE_DPAD_RIGHT: {
                        layout.KeyRight();
                        break;
                    }

                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER: {
                        // Enter or center clicks the view that StarLayout reports as current, if
                        // there is one.
                        View view = layout.getCurrentView();
                        if (null != view){
                            view.performClick();
                        }{
                            break;
                        }
                    }

                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN: {
                        break;
                    }

                    // Unlisted keys return false so they are not consumed; every listed key ends
                    // at return true.
                    default: { return false; }
                }
                return true;
            }
        }

        return false;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // StarLayout is built in code and supplies the back view, both arrows and the pager used
        // below.
        layout = new StarLayout(this);
        setContentView(layout);


        layout.setSelected(true);

        layout.backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        leftArrow = layout.leftArrow;
        leftArrow.setOnClickListener(leftArrowListener);
        rightArrow = layout.rightArrow;
        rightArrow.setOnClickListener(rightArrowListener);
        pager = layout.viewPager;
        adapter = new PeoplePagerAdapter();
        // The adapter starts in the loading state, so the pager shows one loading page until the
        // first result.
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(pageChangeListener);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // The receiver is registered before the first load and released in onDestroy.
        registerReceiver(networkReceiver, intentFilter);

        // Clears the guard so the first loadData call sends a request.
        loading = false;
        loadData();
    }

    @Override
    protected void onDestroy() {
        // unregisterSafely, from the base class, releases the receiver registered in onCreate.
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

        if (null != layout){
            // Lets StarLayout resume its own work when the activity returns to the foreground.
            layout.resume();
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
