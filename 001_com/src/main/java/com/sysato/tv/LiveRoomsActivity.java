/*
 * Shows a paged grid of live rooms for one category identified by the "special_id" extra. onCreate
 * builds the LiveRoomsLayout, wires the thumbnail, refresh and close clicks, attaches the adapter
 * and page listener, and registers a connectivity receiver. It then makes the first loadRooms
 * call. loadRooms asks for one page of six rooms at the current page number, and dataListener
 * receives the reply. Remote key-downs are routed to the layout, and back finishes the activity.
 */
package com.sysato.tv;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.sysato.tv.api.LiveApiRequests;
import com.sysato.tv.models.api.zhanqi.ApiLiveRoomsListResult;
import com.sysato.tv.view.DirectionViewPager;
import com.sysato.tv.view.LiveRoomsLayout;
import com.bravovio.web.Listener;

public class LiveRoomsActivity extends BaseActivity {
    
    public static final String CLASS_NAME = LiveRoomsActivity.class.getCanonicalName();

    DirectionViewPager viewPager;
    ImageView thumbnailView;
    ImageView refreshView;
    
    private LiveRoomsLayout liveLayout;

    LiveRoomsAdapter roomAdapter;

    String specialId;

    ApiLiveRoomsListResult roomsResult;

    boolean loading;

    /**
     * Starts at 0 and is passed unchanged as the page argument of each request.
     */
    int page = 0;

    /**
     * The loading flag lets only one request run at a time: until something sets it back to false,
     * further calls do nothing.
     */
    final void loadRooms() {
        if (!loading) {
            loading = true;
            // Shows the adapter's loading indicator (0 is View.VISIBLE) before the request starts.
            roomAdapter.setLoadingVisibility(0);
            // Six rooms per page; specialId may be null if the extra was absent, and it is sent as
            // is.
            LiveApiRequests.getLiveRooms(page, 6, specialId, dataListener);
        }
    }

    private Listener dataListener = new LiveRoomsDataListener(this);

    private View.OnClickListener thumbnailClickListener = new LiveRoomsThumbnailClickListener(this);

    private View.OnClickListener refreshClickListener = new LiveRoomsRefreshClickListener(this);

    private ViewPager.OnPageChangeListener pageChangeListener = new LiveRoomsPageChangeListener(this);

    View.OnClickListener backClickListener = new LiveRoomsBackClickListener(this);

    View.OnClickListener titleClickListener = new LiveRoomsTitleClickListener(this);
    
    private BroadcastReceiver networkReceiver = new LiveRoomsNetworkReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.liveLayout = new LiveRoomsLayout(this);
        setContentView(this.liveLayout);
        this.liveLayout.setSelected(true);

        Intent intent = getIntent();
        specialId = intent.getStringExtra("special_id");

        this.liveLayout.backView.setOnClickListener(new LiveRoomsCloseClickListener(this));
        thumbnailView = this.liveLayout.thumbnailView;
        thumbnailView.setOnClickListener(thumbnailClickListener);
        refreshView = this.liveLayout.refreshView;
        refreshView.setOnClickListener(refreshClickListener);

        this.viewPager = this.liveLayout.viewPager;
        roomAdapter = new LiveRoomsAdapter(this);
        this.viewPager.setAdapter(roomAdapter);
        this.viewPager.setOnPageChangeListener(pageChangeListener);

        IntentFilter networkFilter = new IntentFilter();
        networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, networkFilter);

        this.liveLayout.titleView.setText(intent.getStringExtra("special_name"));

        // Cleared just before the first load so that the guard in loadRooms lets it through.
        loading = false;
        // Runs after the adapter is attached, because loadRooms calls roomAdapter.
        loadRooms();
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        super.onKeyInput();
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                // Unlike the launcher, menu is swallowed here along with volume and play/pause.
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MENU:
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    // Back closes this screen immediately without a confirmation dialog.
                    finish();
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    this.liveLayout.KeyLeft();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    this.liveLayout.KeyRight();
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    this.liveLayout.KeyTop();
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    this.liveLayout.KeyBottom();
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    View v = this.liveLayout.getCurrentView();
                    if (v != null) {
                        v.performClick();
                    }
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        window.getDecorView().setSystemUiVisibility(10);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.liveLayout != null) {
            this.liveLayout.refreshStatus();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Undoes the onCreate registration before the superclass tears down.
        unregisterReceiverSafely(this.networkReceiver);
        super.onDestroy();
    }
}
