/*
 * Plays a live room's stream full screen and overlays a paged, remote-driven room list that
 * switches playback to another room. The launch intent supplies the room ID and channel list; the
 * server returns a script, the script resolves to a URL, and the player plays that URL. Player,
 * script and network callbacks update shared fields such as currentUrl, rooms, page and
 * requesting, and move the overlay between loading, buffering, retry and error states. Key events
 * drive list selection, list visibility and retries by hand. A broadcast receiver tracks Wi-Fi
 * state, which decides whether finished playback restarts.
 */
package com.sysato.tv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysato.tv.models.api.zhanqi.ApiLiveRoomResult;
import com.sysato.tv.models.api.zhanqi.ApiLiveRoomsListResult;
import com.sysato.tv.models.api.zhanqi.ApiRoomPlayResult;
import com.sysato.tv.network.LiveApi;
import com.sysato.tv.view.LiveRoomItemView;
import com.sysato.tvbox.R;
import com.bravovio.player.PlayerController;
import com.bravovio.player.view.VideoSurfaceView;
import com.bravovio.script.ResultCallback;
import com.bravovio.script.ScriptResult;
import com.bravovio.script.ScriptUtils;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebRequests;
import com.bravovio.web.WebResponse;

import java.util.ArrayList;

/**
 * The activity is built in onCreate: the receiver is registered, then the views, the callbacks,
 * the player and the list are set up. onDestroy stops the player and unregisters the receiver.
 */
public class LiveRoomPlayActivity extends Activity {
    private RelativeLayout playerContainer;//播放器外部容器
    private FrameLayout surfaceContainer;//surface的容器
    private TextView loadingText;//显示状态的TextView
    private ProgressBar progressBar;//显示状态时的ProgressBar
    private LinearLayout loadingPage;//在surface上面显示的状态页，包括载入中和报错
    private RecyclerView roomListView;//房间列表
    private RoomListAdapter roomAdapter;//列表数据源
    private StaggeredGridLayoutManager layoutManager;//列表布局

    private int screenWidth;//屏幕宽度
    private ConnectivityManager connectivityManager;//网络状态
    private PlayerController player;//播放器
    private VideoSurfaceView surfaceView;//播放器的surface
    private SurfaceHolder surfaceHolder;
    /**
     * Stays null until the first page of rooms loads. The adapter treats null as "still loading"
     * or "failed", depending on requesting.
     */
    private ArrayList<ApiLiveRoomsListResult.RoomInfo> rooms;//列表中的房间
    private ApiLiveRoomsListResult.RoomInfo currentRoom;//当前的房间
    /**
     * Replaced by the launch intent extra, and later by the videoId of a room clicked in the list.
     */
    private String liveId = "";//当前的房间ID
    private String channelList = "";//房间的channel id
    /**
     * An empty value means no URL has been resolved yet, so a retry asks the server again instead
     * of replaying.
     */
    private String currentUrl = "";//当前播放地址
    /**
     * Set while a room list page request is in flight, so binding the loading row does not start a
     * second request for the same page.
     */
    private boolean requesting = false;//是否在访问网络
    private int page = 0;//房间列表的分页数据
    private int totalCount = 0;//房间总数
    /**
     * Adapter position of the highlighted row. It starts at 1 because position 0 holds the list
     * header.
     */
    private int selectedIndex = 1;//当前选择的行

    public static final int NETSTAT_INIT = 0;//网络初始状态
    public static final int NETSTAT_CELLULAR = 1;//wifi未连接
    public static final int NETSTAT_WIFI = 2;//wifi

    /**
     * Stays NETSTAT_INIT until the receiver sees its first Wi-Fi network-state broadcast.
     */
    private int networkState = NETSTAT_INIT;//网络状态
    private NetworkConnectChangedReceiver networkReceiver = new NetworkConnectChangedReceiver();//网络切换监听
    private WebCallback roomPlayCallback; //视频源回调
    private ResultCallback scriptCallback;

    /**
     * The %s is replaced by liveId to build the URL for the room-info request.
     */
    private String roomUrlFormat = "http://www.zhanqi.tv/api/static/live.roomid/%s.json";
    private long playStartTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);

        setContentView(R.layout.activity_live_room_play);

        screenWidth = getWindowManager().getDefaultDisplay().getWidth();

        playerContainer = (RelativeLayout) findViewById(R.id.live_player);
        playerContainer.setGravity(Gravity.CENTER);

        surfaceContainer = (FrameLayout) findViewById(R.id.live_surface_container);

        loadingText = (TextView) findViewById(R.id.live_loading);
        // The text size scales from 45px on a 1920-wide screen. For example, a 1280-wide screen
        // gives 45*1280/1920 = 30px.
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * screenWidth / 1920);
        progressBar = (ProgressBar) findViewById(R.id.live_progress);
        loadingPage = (LinearLayout) findViewById(R.id.live_loading_page);

        showLoadingState();

        scriptCallback = new ResultCallback() {
            @Override
            public boolean onResult(ScriptResult scriptResult, Bundle bundle) {
                if(scriptResult != null) {
                    // Only the first resolved URL is used, and it is kept so a retry can replay it
                    // without resolving the script again.
                    currentUrl = scriptResult.urls[0];
                    playUrl(currentUrl);

                } else {
                    // the script runs on its own thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showError(getString(R.string.room_rest));
                        }
                    });
                }
                return false;
            }

            public boolean onError(String message, Bundle bundle) {
                return false;
            }
        };

        roomPlayCallback = new WebCallback() {
            @Override
            public void onResponse(final WebResponse response) {
                // Any response that is null or not an ApiRoomPlayResult counts as a network
                // failure and offers a retry. A valid result without a script shows an error
                // instead.
                if(response != null && response.data instanceof ApiRoomPlayResult) {
                    final ApiRoomPlayResult apiRoomPlayResult = ((ApiRoomPlayResult)response.data);
                    if(apiRoomPlayResult.data.script != null) {
                        // Resolution runs asynchronously, and its result comes back through
                        // scriptCallback.
                        ScriptUtils.resolveAsync(apiRoomPlayResult.data.script, true, scriptCallback, null);
                    } else {
                        showError(getString(R.string.room_unkown));
                    }
                } else {
                    showRetryState();
                }
            }
        } ;

        setupPlayer();

        setupRoomList();
    }

    /**
     * 设置播放器
     */
    private void setupPlayer() {
        player = new PlayerController();
        player.setDecodeMode(0);

        surfaceView = new VideoSurfaceView(this);
        surfaceContainer.addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setKeepScreenOn(true);

        player.setSurfaceView(surfaceView);

        Intent startIntent = getIntent();
        liveId = startIntent.getStringExtra("live_id");
        channelList = startIntent.getStringExtra("live_channel_list");

        // Room info is fetched at the same time as the play URL request. It only fills
        // currentRoom, and playback does not wait for it.
        WebRequests.fetchAsync(HttpRequest.create(String.format(roomUrlFormat, liveId)), ApiLiveRoomResult.class, new WebCallback() {
            @Override
            public void onResponse(WebResponse response) {
                if(response != null && response.data != null && response.data instanceof ApiLiveRoomResult) {
                    currentRoom = ((ApiLiveRoomResult)response.data).room;
                }
            }
        }, 0, null);

        // Runs last, so the surface and the intent extras are already in place when the play URL
        // comes back.
        requestPlayUrl();
    }

    /**
     * 向服务器请求地址
     */
    private void requestPlayUrl() {
        LiveApi.loadRoomPlay(channelList, liveId, roomPlayCallback);
    }

    public void playUrl(final String playUrl){
        // The old stream stops and its listener is cleared before the new listener is attached, so
        // events from the stopped stream cannot change the overlay for the new one.
        player.stop();
        player.setPlayerListener((PlayerController.PlayerListener)null);
        player.setPlayerListener(new PlayerEventListener());
        // The URL is played as a one-entry playlist with an effectively unlimited duration,
        // starting at entry 0, position 0.
        player.play(new String[]{playUrl}, new int[]{Integer.MAX_VALUE}, 0, 0);

        playStartTime = System.currentTimeMillis();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.stop();
        unregisterReceiver(networkReceiver);
    }

    /**
     * 设置room列表
     */
    private void setupRoomList() {
        roomListView = new RecyclerView(this);
        // The list starts hidden. The menu key shows it.
        roomListView.setSelected(true);
        roomListView.setVisibility(View.INVISIBLE);
        roomListView.setBackgroundColor(getResources().getColor(R.color.one_quater_black));

        roomAdapter = new RoomListAdapter();
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        roomListView.setLayoutManager(layoutManager);

        // Width scales from 535px on a 1920-wide screen, so 1280 wide gives 356px.
        playerContainer.addView(roomListView, new FrameLayout.LayoutParams(535 * screenWidth / 1920, FrameLayout.LayoutParams.MATCH_PARENT));
        roomListView.setAdapter(roomAdapter);

        // Requests page 0 with 20 rooms per page. requesting is set so the adapter shows its
        // loading row and does not request the page again.
        LiveApi.loadRooms(page, 20, channelList, new RoomListCallback());
        requesting = true;
    }


    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        // Only key-down events are acted on. Other actions return false without reaching the
        // superclass.
        if (action != KeyEvent.ACTION_DOWN) {
            return false;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back closes the room list first, and finishes the activity only when the list is
                // already hidden.
                if (roomListView.isShown()) {
                    roomListView.setVisibility(View.INVISIBLE);
                } else {
                    finish();
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                handled = true;
                if (roomListView.isShown()) {
                    roomListView.setVisibility(View.INVISIBLE);
                } else {
                    roomListView.setVisibility(View.VISIBLE);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                // The up key stops at row 1, so the header at position 0 can never be selected.
                if (selectedIndex > 1) {
                    selectedIndex--;
                    layoutManager.smoothScrollToPosition(roomListView, null, selectedIndex);
                    roomAdapter.notifyDataSetChanged();
                }
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // The down key can go one row past the last loaded room, onto the loading row,
                // which fetches the next page when it is bound. For example, with 20 of 45 rooms
                // loaded it moves from 20 to 21 and then stops, since 21 <= 20 fails. With all 45
                // loaded it stops at 45.
                if (rooms != null && selectedIndex <= rooms.size() && rooms.size() <= totalCount && selectedIndex < totalCount) {
                    selectedIndex++;
                    layoutManager.smoothScrollToPosition(roomListView, null, selectedIndex);
                    roomAdapter.notifyDataSetChanged();
                }
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                handled = false;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                if (roomListView.isShown()) {
                    if (rooms == null) {
                        // With no rooms loaded, position 0 is the status row. Clicking it retries
                        // when that row is showing the retry text.
                        selectedIndex = 0;
                    } else if (selectedIndex == rooms.size() + 1) {
                        // the row after the last room is not clickable
                        handled = false;
                        break;
                    }
                    // Clicking goes through the bound view, so only room rows that have a
                    // RoomClickListener attached switch rooms.
                    View selectedView = layoutManager.findViewByPosition(selectedIndex);
                    if (selectedView != null) {
                        selectedView.performClick();
                    }
                    handled = true;

                } else {
                    // When the list is hidden, confirm only acts in the retry or error state,
                    // where the text shows but the progress bar does not. It replays the known
                    // URL, or asks for a new one if none is known.
                    if (!progressBar.isShown() && loadingText.isShown()) {
                        showLoadingState();
                        if (TextUtils.isEmpty(currentUrl)) {
                            requestPlayUrl();
                        } else {
                            playUrl(currentUrl);
                        }
                    }
                }
                break;
            }
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                handled = false;
                break;
            default:
                break;
        }

        return handled;
    }

    /**
     * A holder fills only one of its two fields: roomView for room rows, messageView for header
     * and status rows.
     */
    public class RoomViewHolder extends RecyclerView.ViewHolder {
        public LiveRoomItemView roomView;
        public TextView messageView;

        public RoomViewHolder(LiveRoomItemView view) {
            super(view);
            roomView = view;
        }

        public RoomViewHolder(TextView textView) {
            super(textView);
            messageView = textView;

        }
    }

    private class RoomListAdapter extends RecyclerView.Adapter<RoomViewHolder> {

        @Override
        public int getItemCount() {
            // The row count is the header plus the loaded rooms, plus one loading row while fewer
            // than totalCount rooms are loaded. For example, 20 of 45 loaded gives 22 rows. With
            // no rooms there is a single status row.
            int size = rooms == null || rooms.size() == 0 ? 1 : rooms.size() + 1;
            return rooms != null && rooms.size() < totalCount ? size + 1 : size;
        }

        @Override
        public int getItemViewType(int position) {
            // View types are 1 loading, 2 retry, 4 empty, 0 header, 5 load-more row, and 3 room.
            // Checks run in that order, so a null or empty list always yields a status type at
            // every position.
            return rooms == null && requesting == true ? 1 :
                    rooms == null && requesting == false ? 2 :
                            rooms.size() == 0 ? 4 :
                                    position == 0 ? 0 :
                                            position == rooms.size() + 1 && rooms.size() < totalCount ? 5 : 3;
        }

        @Override
        public RoomViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            TextView textView = new TextView(LiveRoomPlayActivity.this);
            textView.setSingleLine(true);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * screenWidth / 1920);
            RoomViewHolder viewHolder;
            // Type 3 is the only type that uses a LiveRoomItemView. The TextView created above is
            // left unused in that case.
            if (viewType == 3) {
                viewHolder = new RoomViewHolder(new LiveRoomItemView(LiveRoomPlayActivity.this));
            } else if (viewType != 0 && viewType != 5) {
                // status rows are centred vertically in the list
                textView.setGravity(Gravity.CENTER);
                // Pads the status text evenly top and bottom using the list's measured height, so
                // the single message sits in the middle.
                int padding = (roomListView.getMeasuredHeight() - textView.getMeasuredHeight()) / 2;
                textView.setPadding(0, padding, 0, padding);
                viewHolder = new RoomViewHolder(textView);
            } else {
                // Header and load-more rows get a scaled left indent twice the base padding, with
                // the padding halved top and bottom.
                int padding = 40 * screenWidth / 1920;
                textView.setPadding(padding * 2, padding / 2, padding, padding / 2);
                viewHolder = new RoomViewHolder(textView);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RoomViewHolder viewHolder, int position) {
            switch (getItemViewType(position)) {
                case 0: {
                    viewHolder.messageView.setGravity(Gravity.CENTER_VERTICAL);
                    viewHolder.messageView.setText(getString(R.string.room_list));
                    break;
                }
                case 1: {
                    viewHolder.messageView.setText(getString(R.string.loading));
                    break;
                }
                case 2: {
                    viewHolder.messageView.setText(getString(R.string.click_retry_data));
                    viewHolder.messageView.setOnClickListener(new RetryClickListener());
                    break;
                }
                case 4: {
                    viewHolder.messageView.setText(getString(R.string.no_live_program));
                    break;
                }
                case 3: {
                    // The highlight is applied at bind time. That is why key navigation calls
                    // notifyDataSetChanged after changing selectedIndex.
                    if (position == selectedIndex) {
                        viewHolder.roomView.setSelected(true);
                        viewHolder.roomView.setFocusable(true);
                    } else {
                        viewHolder.roomView.setSelected(false);
                        viewHolder.roomView.setFocusable(false);
                    }
                    // Row numbers are zero-padded to two digits, so 7 becomes "07" and 12 stays
                    // "12".
                    viewHolder.roomView.indexView.setText(position < 10 ? "0" + String.valueOf(position) : String.valueOf(position));
                    // Room rows start at position 1, so position p shows rooms[p - 1].
                    viewHolder.roomView.titleView.setText(rooms.get(position - 1).title);
                    viewHolder.roomView.setTag(rooms.get(position - 1));
                    // Rooms with status 0 or 1 get no click listener, and a recycled holder has
                    // its previous listener removed.
                    if(rooms.get(position - 1).status != 1 && rooms.get(position - 1).status != 0) {
                        viewHolder.roomView.setOnClickListener(new RoomClickListener());
                    } else {
                        viewHolder.roomView.setOnClickListener(null);
                    }
                    break;
                }
                case 5: {
                    viewHolder.messageView.setGravity(Gravity.CENTER);
                    viewHolder.messageView.setText(getString(R.string.loading));
                    // Binding the load-more row is what triggers the next page. The requesting
                    // flag keeps repeated binds from advancing page more than once per request.
                    if (!requesting) {
                        page++;
                        LiveApi.loadRooms(page, 20, channelList, new RoomListCallback());
                        requesting = true;
                    }
                }
            }
        }

        /**
         * append rooms, notify data change
         */
        public void addRooms(ApiLiveRoomsListResult.RoomInfo[] roomInfos) {
            if (roomInfos != null) {
                for (int i = 0; i < roomInfos.length; i++) {
                    // Inserts at page*20 + i, which expects the earlier pages to have filled
                    // exactly page*20 entries. ArrayList.add throws when the index is past the
                    // current size.
                    rooms.add(page * 20 + i, roomInfos[i]);
                }
            }
            notifyDataSetChanged();
        }
    }

    private class RoomListCallback implements WebCallback {
        @Override
        public void onResponse(WebResponse response) {
            // Cleared before the response is checked, so a failed request also allows a new one.
            requesting = false;
            if (response != null && response.data instanceof ApiLiveRoomsListResult) {
                totalCount = ((ApiLiveRoomsListResult) response.data).roomList.count;
                // A fresh first page replaces the list and resets the selection to the first room.
                if (page == 0) {
                    rooms = new ArrayList<>();
                    selectedIndex = 1;
                }
                roomAdapter.addRooms(((ApiLiveRoomsListResult) response.data).roomList.rooms);
            } else {
                if (page == 0) {
                    roomAdapter.notifyDataSetChanged();
                } else {
                    // On a failed later page, page is stepped back, so the next bind of the
                    // load-more row asks for the same page again.
                    page--;
                    roomAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private class RoomClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The room comes from the tag set in onBindViewHolder.
            currentRoom = (ApiLiveRoomsListResult.RoomInfo)(view.getTag());
            if (currentRoom != null) {
                liveId = currentRoom.videoId;
                // Detaching the listener first keeps completion or error events from the old
                // stream from overwriting the loading state for the new room.
                player.setPlayerListener((PlayerController.PlayerListener)null);
                showLoadingState();
                // Cleared so that a retry after a failure requests this room's URL rather than
                // replaying the previous room's stream.
                currentUrl = "";
                requestPlayUrl();
            }
        }
    }

    private class RetryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Restarts paging from the first page. The notify redraws the status row, which now
            // reads as loading because requesting is true.
            page = 0;
            LiveApi.loadRooms(page, 20, channelList, new RoomListCallback());
            requesting = true;
            roomAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Hides the video surface and shows the text and spinner. The confirm key uses the spinner's
     * visibility to tell this state apart from the retry and error states.
     */
    private void showLoadingState() {
        surfaceContainer.setVisibility(View.INVISIBLE);
        loadingText.setVisibility(View.VISIBLE);
        loadingText.setText(getString(R.string.loading));
        loadingPage.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * 获取地址失败时的状态
     */
    private void showRetryState() {
        surfaceContainer.setVisibility(View.INVISIBLE);
        loadingPage.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.VISIBLE);
        loadingText.setText(getString(R.string.click_retry_data));
        progressBar.setVisibility(View.GONE);
        // Selection is set on the label so it stands out as the clickable target. Its listener
        // repeats the confirm-key retry logic.
        loadingText.setSelected(true);
        loadingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoadingState();
                if (TextUtils.isEmpty(currentUrl)) {
                    requestPlayUrl();
                } else {
                    playUrl(currentUrl);
                }
            }
        });
    }

    /**
     * Unlike the loading state, this leaves the surface visibility unchanged, so the current
     * picture stays behind the overlay.
     */
    private void showBufferingState(){
        loadingText.setVisibility(View.VISIBLE);
        loadingText.setText(getString(R.string.bufferring));
        loadingPage.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The spinner is removed so that the confirm key treats this state as retryable.
     */
    private void showError(String info) {
        surfaceContainer.setVisibility(View.INVISIBLE);
        loadingText.setVisibility(View.VISIBLE);
        loadingText.setText(info);
        loadingPage.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Shows the surface and hides every overlay element. It runs when the player reports 702, 3 or
     * 801 in info.
     */
    private void hideLoadingState() {
        surfaceContainer.setVisibility(View.VISIBLE);
        loadingPage.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        loadingText.setVisibility(View.INVISIBLE);
    }

    public class NetworkConnectChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the Wi-Fi network-state action updates networkState. The other registered
            // actions arrive here but are ignored.
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo winfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                boolean isAvailable = winfo.isConnected() && winfo.isAvailable();
                networkState = isAvailable ? NETSTAT_WIFI : NETSTAT_CELLULAR;
            }
        }
    }

    /**
     * Fits the video inside the display while keeping its aspect ratio. The aspect ratios are
     * compared by cross-multiplying, with no division.
     */
    private void resizeSurface(int videoWidth, int videoHeight) {
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight();
        if (width > 0 && height > 0) {
            // A wider video keeps the full width and shrinks the height; a taller one keeps the
            // height and shrinks the width. On 1920x1080, a 640x480 video gives 640*1080 <
            // 1920*480, so width = 1080*640/480 = 1440, for 1440x1080.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else if (videoWidth * height < width * videoHeight) {
                width = height * videoWidth / videoHeight;
            }

            // New layout params are set only when the size actually changes, which avoids a
            // relayout on repeated size reports.
            if (surfaceView.getMeasuredHeight() != height || surfaceView.getMeasuredWidth() != width) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
                surfaceView.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * The player calls back on its own thread: the views change on the UI thread.
     */
    private class PlayerEventListener implements PlayerController.PlayerListener {
        @Override
        public void onCompletion() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    completed();
                }
            });
        }

        private void completed() {
            // Restarting is considered only on an active Wi-Fi or Ethernet connection. Any other
            // case, including no network at all, falls through to the retry state.
            NetworkInfo winfo = connectivityManager.getActiveNetworkInfo();
            boolean isWired = winfo != null && winfo.getType() == ConnectivityManager.TYPE_ETHERNET;
            boolean isConnected = winfo != null && winfo.isConnected() && winfo.isAvailable()
                    && (winfo.getType() == ConnectivityManager.TYPE_WIFI || isWired);
            if(isConnected) {
                // If no Wi-Fi broadcast has arrived yet, the end of the stream is shown as an
                // error rather than restarted.
                if(networkState == NETSTAT_INIT) {
                    player.stop();
                    showError(getString(R.string.room_rest));
                } else if(networkState == NETSTAT_WIFI || isWired) {
                    if (TextUtils.isEmpty(currentUrl)) {
                        requestPlayUrl();
                    } else {
                        playUrl(currentUrl);
                    }
                }
            } else {
                showRetryState();
            }
        }

        @Override
        public void onPlaylistSet(String[] urls, int[] durations, int index, int position) {}

        @Override
        public void onPlaybackStalled() {}

        @Override
        public boolean onInfo(final int what, int extra) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    info(what);
                }
            });
            return false;
        }

        private void info(int what) {
            // 701 shows the buffering overlay; 702, 3 and 801 hide the overlay. Other codes are
            // ignored.
            switch (what){
                case 701:
                    showBufferingState();
                    break;

                case 702:
                    hideLoadingState();
                    break;

                case 3:
                    hideLoadingState();
                    break;

                case 801:
                    hideLoadingState();
                    break;
            }
        }

        @Override
        public boolean onError(final int what, int extra) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    error(what);
                }
            });
            return false;
        }

        private void error(int what) {
            // Any code not listed below leaves info empty, so showError shows a blank message.
            String info = "";
            switch (what) {
                case -1004:
                case -110:
                    showRetryState();
                    return;

                // This code changes nothing on screen.
                case -10000:
                    return;

                case 1:
                    info = getString(R.string.room_unkown);
                    break;

                case 100:
                    info = getString(R.string.room_rest);
                    break;

                case -1010:
                case -1007:
                    info = getString(R.string.room_unsupported);
                    break;
            }

            showError(info);
        }

        @Override
        public void onVideoSizeChanged(final int width, final int height) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resizeSurface(width, height);
                }
            });
        }

        @Override
        public boolean shouldPlaySegment(int index) {
            // Every segment is allowed to play.
            return true;
        }

        @Override
        public void onSegmentStart(int index, boolean forceStart) {}

        @Override
        public void onPrepared() {}

        @Override
        public void onBufferingUpdate(int percent) {}
    }

}
