/*
 * Shows the children-mode channel grid as pages of eight items in a pager, with a VIP status bar
 * added below it. onCreate registers a private EventBus, shows a loading dialog and asks
 * RecommendLoader for a list. Each ListResponse arrives in onEventMainThread, which builds the
 * adapter on the first response and refreshes it on later ones. Selecting the last loaded page
 * while hasMore is true triggers the next load. Remote keys go to the grid or to the VIP bar
 * according to focusArea, and clicking a grid item opens VideoDetailActivity with that item's id.
 */
package com.sysato.tv;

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

import com.sysato.tv.loader.RecommendLoader;
import com.sysato.tv.models.api.ApiStationChildChannelListResult;
import com.sysato.tv.models.api.user.ApiUserProfile;
import com.sysato.tv.util.TimeFormatter;
import com.sysato.tv.view.BasePagerAdapter;
import com.sysato.tv.view.HistoryGridView;
import com.sysato.tv.view.HistoryLayout;
import com.sysato.tv.view.VipStatusBar;
import com.sysato.tvbox.R;
import com.bravovio.web.ListResponse;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 描述: 儿童模式:全部频道
 * 每页加载8个item，每加载一页的最后一个item，请求下一页的列表数据并append进adapter，直到全部数据加载完
 */
public class ChildrenAllActivity extends BaseActivity {
    private HistoryLayout pageView;
    private EventBus eventBus;
    private ArrayList<ApiStationChildChannelListResult.ChildrenAllItem> items;
    /**
     * Copied from the latest response; while it is true, selecting the last loaded page requests
     * another list.
     */
    public boolean hasMore = true;
    /**
     * pageCount counts the pages built from the items loaded so far, while totalPages is derived
     * once from the server's total and only feeds the page-number text.
     */
    private int pageCount, totalPages = 0;
    private TextView pageNumberText;
    private ProgressDialog loadingDialog;
    private ChildrenAllPagerAdapter pagerAdapter;
    /**
     * Down moves focus from the grid to 1 only when the grid cannot move further down, and Up
     * moves it from the bar back to 0.
     */
    private int focusArea = 0;//0.DpadUp,1.payvip
    private VipStatusBar vipBar;


    //刷新vip状态
    private void refreshVipStatus() {

        // A missing user profile leaves endTime at 0, which is treated the same as being logged
        // out, so the bar shows the expired text instead of a date.
        ApiUserProfile.UserInfo userInfo = PlayerSettings.getUserInfo(this);
        long endTime = 0;
        if (userInfo != null) {
            endTime = userInfo.vipExpireTime;
        }
        if (!PlayerSettings.isLoggedIn(this) || endTime == 0) {
            vipBar.statusText.setText(R.string.vip_out_of_date);
            vipBar.updateView();
        } else {
            vipBar.statusText.setText(getString(R.string.vip_payed_date, TimeFormatter.formatDate(endTime)));
            vipBar.updateView();
        }
    }


    //启动详情页
    public void openVideoDetail(int id) {
        Intent i = new Intent();
        i.setClass(getApplicationContext(), VideoDetailActivity.class);
        i.putExtra("video_id", id);
        startActivity(i);
    }


    /*
     * Handle DIREND KEY EVENT
	 */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event restarts the idle timer, including key-up events that fall through to
        // false below.
        super.resetIdleTimer();
        int Action = event.getAction();
        int KeyCode = event.getKeyCode();

        if (Action == KeyEvent.ACTION_DOWN) {
            switch (KeyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // With the VIP bar focused, confirm clicks the bar itself; otherwise it clicks
                    // the view the grid reports as current, and does nothing if there is none.
                    if (focusArea == 1) {
                        //vip button
                        vipBar.performClick();
                        return true;
                    }
                    View currentView = pageView.getCurrentView();
                    if (currentView != null) {
                        currentView.performClick();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (focusArea == 0) {
                        pageView.KeyLeft();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (focusArea == 0) {
                        pageView.KeyRight();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (focusArea == 1) {
                        //vip button
                        focusArea = 0;
                        vipBar.setSelected(false);
                        pageView.setSelected(true);
                        return true;
                    }
                    pageView.KeyTop();
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (focusArea == 0) {
                        // KeyBottom returning false means the grid could not move further down, so
                        // focus passes to the VIP bar and the selected states are swapped.
                        if(!pageView.KeyBottom()){
                            focusArea = 1;
                            pageView.setSelected(false);
                            vipBar.setSelected(true);
                        }
                        //vip button
                    }
                    return true;
                case KeyEvent.KEYCODE_MENU:
                    pageView.onMenuKey();
                    return true;

                case KeyEvent.KEYCODE_BACK:
                    finish();
                    return true;
                // Volume and play/pause keys are consumed so they have no effect on this screen.
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_VOLUME_UP:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    //load data
    public void loadChannelList() {
        // Each call requests another list through this activity's eventBus, and the result is
        // delivered to onEventMainThread.
        RecommendLoader.load(eventBus, 16);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // A private EventBus is used rather than the default one, so only loaders given this
        // instance reach this activity; it is registered before the first load so the response is
        // received.
        if (eventBus == null) {
            eventBus = new EventBus();
        }
        eventBus.register(this);

        pageView = new HistoryLayout(this);
        pageView.titleImage.setImageResource(R.drawable.tv_children_all_title);
        pageNumberText = pageView.pageText;
        setContentView(pageView);

        //获取vip bar 在本layout显示
        vipBar = new VipStatusBar(this);
        vipBar.payButton.setBackground( getResources().getDrawable(R.drawable.tv_children_pay_textblack));
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT in both directions; the bar is added on top of
        // the pager layout set above.
        addContentView(vipBar, new ViewGroup.LayoutParams(-2, -2));
        vipBar.payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink("exampletv://vip_service/ExampleVIP");
            }
        });
        //设置状态
        refreshVipStatus();
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.launcher_loading));
        // Cancelling the dialog before any response arrives leaves no adapter, so the screen
        // closes; after the first page is shown, cancelling only shows a toast.
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Toast.makeText(ChildrenAllActivity.this, R.string.retry_data, Toast.LENGTH_LONG).show();
                if (pagerAdapter == null) {
                    finish();
                }
            }
        });
        loadingDialog.show();
        loadChannelList();
    }

    @Override
    protected void onDestroy() {
        if (eventBus != null) {
            eventBus.unregister(this);
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ListResponse<ApiStationChildChannelListResult.ChildrenAllItem> item) {
        // An empty or missing list ends loading: before the first page it closes the screen, and
        // afterwards the pages already shown stay.
        loadingDialog.dismiss();
        if (item.list == null || item.list.size() == 0) {
            Toast.makeText(this, R.string.set_network_title, Toast.LENGTH_LONG).show();
            if (pagerAdapter == null) {
                finish();
            }
        } else {
            items = item.list;
            hasMore = item.hasMore;

            if (pagerAdapter == null) {
                pagerAdapter = new ChildrenAllPagerAdapter(items);
                pageView.viewPager.setAdapter(pagerAdapter);
                pageCount = pagerAdapter.getPageCount();
                // Ceiling division by the page size of eight, done only once: for a total of 17,
                // 17 % 8 is 1, so totalPages is 17 / 8 + 1 = 3.
                if (totalPages == 0) {
                    totalPages = (item.total % 8 == 0) ? item.total / 8 : item.total / 8 + 1;
                    pageNumberText.setText(getString(R.string.grid_page_number, 1, totalPages));
                }
                pageView.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageSelected(int position) {
                        // 请求下一页的列表数据并append进adapter
                        if (position == pageCount - 1 && hasMore) {
                            loadChannelList();
                        }
                        pageNumberText.setText(getString(R.string.grid_page_number, position + 1, totalPages));
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });

            } else {
                // Later responses refresh the existing adapter and re-read its page count, so the
                // last-page check in onPageSelected moves forward.
                pagerAdapter.refresh();
                pageCount = pagerAdapter.getPageCount();
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        return;
    }

    /**
     * Splits a list of items into HistoryGridView pages of eight; itemCount is recomputed from the
     * list whenever getPageCount is called.
     */
    private class ChildrenAllPagerAdapter extends BasePagerAdapter {

        private ApiStationChildChannelListResult.ChildrenAllItem[] pageItems;
        private int pageCount = 0, itemCount;
        private ArrayList<ApiStationChildChannelListResult.ChildrenAllItem> items;


        public ChildrenAllPagerAdapter(ArrayList<ApiStationChildChannelListResult.ChildrenAllItem> i) {
            items = i;
            pageCount = 0;
            itemCount = items.size();
            computePageCount(itemCount);
        }

        @Override
        public int getPageCount() {
            // Re-reading the size keeps pageCount and itemCount in step with items added to the
            // list after construction.
            itemCount = items.size();
            computePageCount(itemCount);
            return pageCount;
        }

        @Override
        public View getPageView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = new HistoryGridView(ChildrenAllActivity.this, false);
            }

            // The page covers indices start to start + 7, clipped to itemCount: with 19 items,
            // position 2 starts at 16 and gets an array of 3.
            int start = position * 8;

            pageItems = new ApiStationChildChannelListResult.ChildrenAllItem[(itemCount - start) > 8 ? 8 : (itemCount - start)];

            for (int i = 0; (i < 8) && (itemCount > (start + i)); i++) {
                pageItems[i] = new ApiStationChildChannelListResult.ChildrenAllItem();
                pageItems[i] = items.get(start + i);
            }
            ((HistoryGridView) view).setData(pageItems);
            ((HistoryGridView) view).setItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = (Integer) v.getTag();
                    openVideoDetail(id);
                }
            });
            return view;
        }

        public void computePageCount(int itemCount) {
            // Same ceiling division as totalPages: 16 items give 2 pages, 17 give 3, and 0 items
            // give 0.
            pageCount = itemCount % 8 == 0 ? itemCount / 8 : itemCount / 8 + 1;
        }

    }

}
