/*
 * Lists recent watch history in pages of eight and plays the chosen entry. onCreate loads the
 * history from VideoDao, finishes with a toast if the list is empty, and binds HistoryPageAdapter,
 * which slices the list for each page. A page-change listener keeps the page-number text current,
 * and remote keys are mapped in dispatchKeyEvent. Item clicks go to playHistoryItem, which starts
 * the player only for a logged-in user whose VIP time has not expired.
 */
package com.sysato.tv;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.db.VideoDb.VideoDao;
import com.sysato.db.VideoDb.WatchHistory;
import com.sysato.tv.activity.base.PlayerBaseActivity;
import com.sysato.tv.models.api.user.ApiUserProfile;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.view.RecyclingPagerAdapter;
import com.sysato.tv.view.item.ChildHistoryGridView;
import com.sysato.tv.view.layout.ChildHistoryLayout;
import com.sysato.tvbox.R;

import java.util.ArrayList;

public class ChildHistoryActivity extends PlayerBaseActivity {

    private ChildHistoryLayout layout;
    private TextView pageIndicator;
    private ArrayList<WatchHistory> historyItems;
    private HistoryPageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new ChildHistoryLayout(this);
        layout.titleImage.setImageResource(R.drawable.tv_children_history_title);
        pageIndicator = layout.pagesText;
        setContentView(layout);

        // 加载数据
        historyItems = VideoDao.getRecentHistory(-1);
        if (historyItems.size() == 0) {
            finish();
            Toast.makeText(getApplicationContext(), R.string.children_history_empty, Toast.LENGTH_SHORT).show();
        }
        adapter = new HistoryPageAdapter(historyItems);
        layout.pager.setAdapter(adapter);
        layout.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                pageIndicator.setText(getString(R.string.grid_page_number, position + 1, adapter.getCount()));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // The idle timer is reset for every key event. Volume and play/pause are consumed with no
        // effect. Key-up events and unlisted keys return false, so default handling applies to
        // them.
        resetIdleTimer();
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:                     // 菜单
                    layout.showMenu();
                    return true;
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    return true;
                case KeyEvent.KEYCODE_BACK:                     // 返回
                    finish();
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:              // 确认
                case KeyEvent.KEYCODE_ENTER:
                    View currentView = layout.getCurrentView();
                    if (currentView != null) {
                        currentView.performClick();
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:         // 暂停/播放
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:                  // 向上
                    layout.KeyTop();
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:                // 向左
                    layout.KeyLeft();
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:                // 向下
                    layout.KeyBottom();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:               // 向右
                    layout.KeyRight();
                    return true;
            }
        }
        return false;
    }

    private class HistoryPageAdapter extends RecyclingPagerAdapter {

        private int pageCount = 0;
        private ArrayList<WatchHistory> items;

        public HistoryPageAdapter(ArrayList<WatchHistory> items) {
            super();
            this.items = items;
            // Ceiling division by eight: 17 items give 2 full pages plus 1, so 3 pages, while 16
            // items give exactly 2. The indicator starts at page 1 of that count.
            pageCount = this.items.size() % 8 == 0 ? this.items.size() / 8 : this.items.size() / 8 + 1;
            pageIndicator.setText(getString(R.string.grid_page_number, 1, pageCount));
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public View createPageView(int position, View view, ViewGroup container) {
            // Reuses a recycled grid if one is given. Example slice: page 2 of 17 items starts at
            // index 16, and end is capped at 17, so the page holds only item 16.
            ChildHistoryGridView grid = (ChildHistoryGridView) view;
            if (grid == null) {
                grid = new ChildHistoryGridView(ChildHistoryActivity.this, true);
            }
            int end = 8 * (position + 1);
            if (end > items.size()) {
                end = items.size();
            }
            ArrayList<WatchHistory> tmp = new ArrayList<WatchHistory>();
            for (int i = position * 8; i < end; i++) {
                tmp.add(items.get(i));
            }
            grid.setData(tmp);
            grid.setItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WatchHistory item = (WatchHistory) v.getTag();
                    playHistoryItem(item);
                }
            });
            return grid;
        }
    }

    /**
     * 播放视频列表
     */
    private void playHistoryItem(WatchHistory video) {
        // Missing user info counts as no VIP. A user who is not logged in or whose VIP has expired
        // is sent to the address passed to loadWithTimeout instead of playing.
        ApiUserProfile.UserInfo user = Preferences.getUserInfo(this);
        boolean hasChilrenVip = false;
        if (user != null) {
            hasChilrenVip = DeviceAppUtils.isNotExpired(user.vipExpireTime);
        }
        if (!Preferences.isLoggedIn(this) || !hasChilrenVip) {
            loadWithTimeout("truecolor-kankan://vip_service/星河VIP");
        } else {
            // Entries with a negative video id are skipped, and a negative last position starts
            // playback at 0. The player receives the video, episode, site type and position, plus
            // the is_children_video flag.
            if (video != null && video.videoId >= 0) {
                Intent toPlayIntent = new Intent(getApplicationContext(), PlayerActivity.class);
                Bundle bundtle = new Bundle();
                bundtle.putInt("video_id", video.videoId);
                bundtle.putInt("episode_id", video.episodeIndex);
                bundtle.putString("site_type", video.sourceType);
                if (video.lastPosition < 0) {
                    bundtle.putInt("cur_position", 0);
                } else {
                    bundtle.putInt("cur_position", video.lastPosition);
                }
                bundtle.putBoolean("is_children_video", true);
                toPlayIntent.putExtras(bundtle);
                startActivity(toPlayIntent);
            }
        }
    }
}
