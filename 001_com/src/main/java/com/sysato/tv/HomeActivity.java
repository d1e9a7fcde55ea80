/*
 * Runs the home screen of a TV app: a three-tab switch view listing downloads, watch history and
 * favorites, each backed by an anonymous ItemListAdapter over an ArrayList field that starts out
 * null. The lists are first loaded on worker threads, then reloaded or redrawn when broadcasts
 * about history, favorites, download progress or finished download cleanup arrive, while a
 * main-looper Handler redraws the download rows every second as long as DownloadManager reports a
 * running download. D-pad and media keys are routed to HomeSwitchView, whose listener opens videos
 * or details on click and shows per-item action menus through the activity's id-based managed
 * dialogs. Each menu choice becomes an ActionType code handed to handleDownloadAction,
 * handleHistoryAction or handleFavoriteAction, which act directly or open a further confirmation
 * or setting dialog through showActionDialog.
 */
package com.sysato.tv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sysato.db.VideoDb.DownloadInfo;
import com.sysato.db.VideoDb.FavoriteInfo;
import com.sysato.db.VideoDb.FavoriteStore;
import com.sysato.db.VideoDb.HistoryInfo;
import com.sysato.download.manager.DownloadManager;
import com.sysato.tv.account.AccountSession;
import com.sysato.tv.account.SessionTracker;
import com.sysato.tv.util.AppCleaner;
import com.sysato.tv.util.CatchPathManager;
import com.sysato.tv.util.ToastUtil;
import com.sysato.tv.view.FeedbackDialog;
import com.sysato.tv.view.HomeSwitchView;
import com.sysato.tv.view.ItemListAdapter;
import com.sysato.tv.view.ItemView;
import com.sysato.tv.view.PromptView;
import com.sysato.tvbox.R;
import com.bravovio.AppConfig;
import com.bravovio.util.PrefsHelper;

import java.util.ArrayList;

public class HomeActivity extends BaseActivity {

    private static final String CLASS_NAME = HomeActivity.class.getCanonicalName();

    private HomeSwitchView switchView;
    //为true时点击收藏直接播放（播放键触发）
    private boolean menuPressed;

    /**
     * Bound to the main looper, so runnables posted from the loader threads and the refresh chain
     * run on the UI thread, where the list fields and adapters are changed.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Registered in createView and unregistered in releaseResources; each of the four actions
     * reloads or redraws one tab.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // History and favorite updates reload in place with sync true, skipping the loading
            // status and the half-second delay used at start-up.
            if ("com.sysato.tv.intent.action.update_history".equals(action)) {
                loadHistory(true);
            } else if ("com.sysato.tv.intent.action.update_favorite".equals(action)) {
                loadFavorites(true);
            } else if ("com.sysato.tv.intent.action.download_update".equals(action)) {
                // Progress broadcasts only redraw the rows while a download is running; the
                // download list itself is not re-read here.
                if (DownloadManager.isDownloading()) {
                    downloadAdapter.notifyDataSetInvalidated();
                }
            } else if ("com.sysato.tv.intent.action.finish_clean_download_video".equals(action)) {
                //更新下载列表
                if (downloads.size() == 0) {
                    // showProgress is called when the user confirms clearing all downloads in
                    // dialog 1006; the spinner is hidden here only once the current list is empty.
                    hideProgress();
                }
                downloadAdapter.notifyDataSetChanged();
            }
        }

    };

    /**
     * False until the first onResume, which follows the asynchronous load started in createView;
     * only later resumes reload downloads.
     */
    private boolean resumedOnce = false;
    /**
     * Self-rescheduling redraw: each run reposts itself after REFRESH_INTERVAL while a download is
     * active, then invalidates the download rows. Once downloading has stopped it redraws one last
     * time and does not repost, so the chain ends until startRefresh is called again.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if(DownloadManager.isDownloading()) {
                handler.postDelayed(this, HomeActivity.REFRESH_INTERVAL);
            }
            // Invalidation makes getView run again, which reads fresh status text from
            // DownloadManager.getStatusText for each row.
            downloadAdapter.notifyDataSetInvalidated();
        }
    };

    //下载界面
    private ArrayList<DownloadInfo> downloads;
    /**
     * Holds the tab position the download tab was added at in createView; the listener compares
     * incoming tab indexes against it.
     */
    private int downloadTabIndex;
    /**
     * Adapter for the download tab; every accessor tolerates a null list before the first load,
     * and out-of-range positions, by reporting zero items or returning null.
     */
    private ItemListAdapter downloadAdapter = new ItemListAdapter() {

        @Override
        public int getCount() {
            return downloads == null ? 0 : downloads.size();
        }

        @Override
        public Object getItem(int position) {
            return downloadAt(position);
        }

        // Shared bounds check for getItem and getView; with three downloads, positions 0 to 2
        // return entries while 3 or -1 return null.
        public DownloadInfo downloadAt(int position) {
            if (downloads == null || position < 0 || position >= downloads.size()) {
                return null;
            }

            return downloads.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View recycle, ViewGroup parent) {
           ItemView itemView = null;
           // Reuses the recycled row only when it is an ItemView; any other view type gets a fresh
           // ItemView.
           if (recycle != null && recycle instanceof ItemView) {
               itemView = (ItemView)recycle;
           } else {
               itemView = new ItemView(HomeActivity.this);
           }

            DownloadInfo downloadInfo = downloadAt(position);
            // A null entry leaves the row unbound, so a recycled view keeps whatever it last
            // showed.
            if (downloadInfo != null) {
                itemView.bindProgress(
                        downloadInfo.cover,
                        downloadInfo.title,
                        DownloadManager.getStatusText(HomeActivity.this, downloadInfo),
                        false);
            }
            return itemView;
        }

    };

    //观看记录
    private ArrayList<HistoryInfo> histories;
    /**
     * Position of the history tab, set in createView and used to route clicks and menus.
     */
    private int historyTabIndex;
    /**
     * History adapter with the same null and bounds handling as the download adapter; each row's
     * progress text is the saved play position.
     */
    private ItemListAdapter historyAdapter = new ItemListAdapter() {

        @Override
        public int getCount() {
            return histories == null ? 0 : histories.size();
        }

        @Override
        public Object getItem(int position) {
            if (histories == null || position < 0 || position >= histories.size()) {
                return null;
            }
            return histories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View recycle, ViewGroup parent) {
            ItemView itemView = null;
            if (recycle != null && recycle instanceof ItemView) {
                itemView = (ItemView)recycle;
            } else {
                itemView = new ItemView(HomeActivity.this);
            }

            HistoryInfo history = (HistoryInfo)getItem(position);
            if (history != null) {
                // formatPlayTime turns the stored position into a watched-up-to label, or the
                // finished label when the position is negative.
                itemView.bindProgress(
                        history.cover,
                        history.title,
                        formatPlayTime(history.position),
                        false);
            }
            return itemView;
        }
    };

    //我的收藏
    private ArrayList<FavoriteInfo> favorites;
    /**
     * Position of the favorites tab, set in createView and used to route clicks and menus.
     */
    private int favoriteTabIndex;
    /**
     * Favorites show a plain item row with cover, title and subtitle instead of a progress row.
     */
    private ItemListAdapter favoriteAdapter = new ItemListAdapter() {

        @Override
        public int getCount() {
            return favorites == null ? 0 : favorites.size();
        }

        @Override
        public Object getItem(int position) {
            if (favorites == null || position < 0 || position >= favorites.size()) {
                return null;
            }
            return favorites.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View recycle, ViewGroup parent) {
            ItemView itemView = null;
            if (recycle != null && recycle instanceof ItemView) {
                itemView = (ItemView)recycle;
            } else {
                itemView = new ItemView(HomeActivity.this);
            }

            FavoriteInfo favorite = (FavoriteInfo)getItem(position);
            if (favorite != null) {
                itemView.bindItem(favorite.cover, favorite.title, favorite.subtitle);
            }
            return itemView;
        }
    };
    /**
     * Read from and written back to preferences by showTipsOnce.
     */
    private boolean tipsShown;
    private PromptView promptView;

    /**
     * Reacts to the switch view: tab selection, item clicks and the menu key on an item. The tab
     * index fields set in createView decide which list an incoming index belongs to.
     */
    private HomeSwitchView.HomeSwitchListener tabListener = new HomeSwitchView.HomeSwitchListener() {

        @Override
        public void onTabSelected(int tabIndex) {
            boolean select = true;

            switch (tabIndex) {
                // Selecting the history tab while logged out opens the login prompt; its button
                // runs loginAndSync with syncCallback through retryClickListener.
                case 1: //观看记录
                    //未登录时提示登录
                    if (!PlayerSettings.isLoggedIn(HomeActivity.this)) {
                        showLoginPrompt(retryClickListener);
                    }
                    break;

                default:
                    break;
            }

            // The more-options hint is shown on every tab selection, whatever the tab.
            promptView.setPrompt(R.string.more_option, select);
            promptView.setVisibility(View.VISIBLE);
        }

        // Opens the item's action menu as a managed dialog: 1004 for downloads, 1007 for history,
        // 1008 for favorites. When the index has no entry the bundle is still passed but empty, so
        // onCreateDialog falls through to the shared settings menu.
        @Override
        public void onItemMenu(int tabIndex, int item) {
            //item actions
            if (tabIndex == downloadTabIndex) {
                DownloadInfo download = (DownloadInfo)downloadAdapter.getItem(item);
                Bundle bundle = new Bundle();
                if (download != null) {
                    // Downloads travel as Parcelable, history and favorites as Serializable;
                    // onCreateDialog reads each key back with the matching getter.
                    bundle.putParcelable("download_info", download);
                }
                showDialog(1004, bundle);
            } else if (tabIndex == historyTabIndex) {
                HistoryInfo history = (HistoryInfo)historyAdapter.getItem(item);
                Bundle bundle = new Bundle();
                if (history != null) {
                    bundle.putSerializable("history_info", history);
                }
                showDialog(1007, bundle);
            } else if (tabIndex == favoriteTabIndex) {
                FavoriteInfo favorite = (FavoriteInfo)favoriteAdapter.getItem(item);
                Bundle bundle = new Bundle();
                if (favorite != null) {
                    bundle.putSerializable("favorite_info", favorite);
                }
                showDialog(1008, bundle);
            }
        }

        // Clicks act per tab: finished downloads play, history entries resume their episode, and
        // favorites open either the player or the detail page depending on menuPressed.
        @Override
        public void onItemClick(int tabIndex, int itemIndex, View itemView) {

            if (tabIndex == downloadTabIndex) {

                DownloadInfo download = (DownloadInfo)downloadAdapter.getItem(itemIndex);
                if (download != null) {
                    // Status 2 is the only one treated as playable here; buildDownloadActions
                    // likewise offers PLAY only for it.
                    if (2 == download.status) {
                        //播放
                        handleDownloadAction(ActionType.PLAY.actionCode, download);
                    } else {
                        // Unfinished downloads only show a toast on click; starting, stopping or
                        // deleting them goes through the item menu.
                        ToastUtil.showToast(HomeActivity.this, R.string.download_not_finish, Toast.LENGTH_SHORT);
                    }
                }
            } else if (tabIndex == historyTabIndex) {
                HistoryInfo history = (HistoryInfo)historyAdapter.getItem(itemIndex);

                if (history != null) {
                    pendingOpen = null;
                    openVideo(itemView, history.videoId, history.episodeId);
                }
                // Reset after every history click so a play-key press cannot carry over to a later
                // favorite click.
                menuPressed = false;
            } else if (tabIndex == favoriteTabIndex) {

                FavoriteInfo favorite = (FavoriteInfo)favoriteAdapter.getItem(itemIndex);
                if (favorite != null) {
                    // menuPressed is true only when this click came from the play/pause key in
                    // dispatchKey; then the favorite plays directly with episode -1, otherwise its
                    // detail page opens.
                    if (menuPressed) {
                        pendingOpen = null;
                        openVideo(itemView, favorite.videoId, -1);
                    } else {
                        openDetail(favorite.videoId);
                    }
                }
                menuPressed = false;
            }
        }

        @Override
        public void onTabReselected(int tabIndex) {

        }

        @Override
        public void onTabUnselected(int tabIndex) {

        }

    };

    /**
     * Registers the broadcast receiver first, then builds the three tabs in a fixed order so the
     * stored indexes 0, 1 and 2 match the positions given to addTab. The listener is attached
     * before the loads start; each load first marks its adapter as loading with status 1 and fills
     * its list about half a second later on a worker thread.
     */
    @Override
    protected View createView(Bundle state) {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sysato.tv.intent.action.update_history");
        intentFilter.addAction("com.sysato.tv.intent.action.update_favorite");
        intentFilter.addAction("com.sysato.tv.intent.action.download_update");
        intentFilter.addAction("com.sysato.tv.intent.action.finish_clean_download_video");
        // Paired with unregisterReceiverSafely in releaseResources.
        registerReceiver(updateReceiver, intentFilter);

        initCommon();

        View root = LayoutInflater.from(this).inflate(R.layout.activity_home, null);

        switchView = (HomeSwitchView)root.findViewById(R.id.home_switch);

        getIntent().getIntExtra("activity_current_type", 0);

        switchView.setup(3, 1);

        //下载tab
        switchView.addTab(0, R.drawable.home_icon_download, R.string.download, R.string.download_empty, downloadAdapter);
        // Each index field must equal the first argument of its addTab call, because onItemMenu
        // and onItemClick route by these fields.
        downloadTabIndex = 0;
        //观看记录Tab
        switchView.addTab(1, R.drawable.home_icon_history, R.string.history, R.string.history_empty, historyAdapter);
        historyTabIndex = 1;
        //我的收藏Tab
        switchView.addTab(2, R.drawable.home_icon_favorite, R.string.favorite, R.string.favorite_empty, favoriteAdapter);
        favoriteTabIndex = 2;


        // Used by onTabSelected to show the more-options hint.
        promptView = (PromptView)root.findViewById(R.id.home_promote);

        switchView.setHomeListener(tabListener);

        //init data
        loadDownloads(false);
        loadHistory(false);
        loadFavorites(false);

        //初始化menu要设为false
        menuPressed = false;

        //显示提示信息
        showTipsOnce();

        return root;
    }

    /**
     * Carries out a download menu choice. PLAY starts PlayerActivity; START restarts the download
     * when the network is up and the file path passes CatchPathManager.isAvailable, then restarts
     * the refresh chain so progress shows; STOP stops it; DELETE asks for confirmation in dialog
     * 1005; any other code goes to showActionDialog.
     */
    protected void handleDownloadAction(int action, DownloadInfo info) {

        int videoId = info.videoId;
        int episodeNum = info.episodeId;
        String fn = info.filePath;

        if (action == ActionType.PLAY.actionCode) {
            Intent intent = new Intent(this, PlayerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("video_id", videoId);

            // A negative episodeId is left out of the bundle rather than passed on.
            if(episodeNum >= 0) {
                bundle.putInt("episode_id", episodeNum);
            }

            //判断观看记录
            HistoryInfo his = FavoriteStore.findHistory(videoId, episodeNum);
            // A saved history entry overrides the episode and adds the site type and resume
            // position; a negative position, which formatPlayTime shows as finished, becomes 0.
            // For example, position -1 gives cur_position 0 and position 90000 gives 90000.
            if (his != null) {
                bundle.putInt("episode_id", his.episodeId);
                bundle.putString("site_type", his.siteType);
                bundle.putInt("cur_position", his.position >= 0 ? his.position : 0);
            }

            intent.putExtras(bundle);
            startActivity(intent);
        } else
        if(action == ActionType.START.actionCode) {
            //start downloading
            if (!AppConfig.networkAvailable) {
                Toast.makeText(this, R.string.no_network_redownload_tip, Toast.LENGTH_SHORT).show();
            } else {
                // fn is the download's filePath; the restart goes ahead only if this check passes,
                // otherwise a long error toast is shown.
                if (CatchPathManager.isAvailable(fn)) {
                    //重新下载
                    DownloadManager.startDownload(this, videoId, episodeNum);
                    // startRefresh clears any pending refresh before posting, so calling it here
                    // while the chain from onResume is running does not double it.
                    startRefresh();

                } else {
                    Toast.makeText(this, R.string.download_file_error, Toast.LENGTH_LONG).show();
                }
            }
        } else
        if(action == ActionType.STOP.actionCode) {
            //stop downloading
            DownloadManager.stopDownload(this, videoId, episodeNum);
        } else
        if(action == ActionType.DELETE.actionCode) {

            Bundle bd = new Bundle();
            bd.putParcelable("download_info", info);
            // The entry travels in a fresh bundle; dialog 1005 reads it back and deletes only on
            // confirmation.
            showDialog(1005, bd);

        } else {
            showActionDialog(action);
        }

    }

    /**
     * Deletes a favorite from the store and from the in-memory list, or opens the detail page; any
     * other code goes to showActionDialog.
     */
    public void handleFavoriteAction(int action, FavoriteInfo favorite) {

        if (action == ActionType.FAVOR_DELETE.actionCode) {
            final int videoId = favorite.videoId;
            //删除收藏
            FavoriteStore.deleteFavorite(this, videoId);

            // The list change is passed to runOnUiThread, which runs it at once when already on
            // the UI thread and posts it otherwise.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //从收藏列表移除
                    for(FavoriteInfo fd : favorites) {
                        if(fd.videoId == videoId) {
                            // break follows the removal immediately, because continuing a for-each
                            // loop after removing from its list makes the iterator throw
                            // ConcurrentModificationException. Only the first entry with the
                            // matching videoId is removed.
                            favorites.remove(fd);
                            favoriteAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            });
        } else
        if(action == ActionType.DETAIL.actionCode) {
            //跳转detail
            Intent intent = new Intent(this, VideoDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("video_id", favorite.videoId);
            intent.putExtras(bundle);

            startActivity(intent);
        } else {
            showActionDialog(action);
        }
    }

    /**
     * Handles history menu choices: delete by videoId, open the detail page, or open a
     * FeedbackDialog for the entry; any other code goes to showActionDialog.
     */
    public void handleHistoryAction(int action, HistoryInfo history) {

        if (action == ActionType.HISTORY_DELETE.actionCode) {
            final int videoId = history.videoId;

            //删除历史
            FavoriteStore.deleteHistory(videoId);

            // As with favorites, the store deletion runs first and only the first list entry with
            // the same videoId is removed, with break ending the loop right after the removal.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //从历史列表移除
                    for (HistoryInfo dd : histories) {
                        if (dd.videoId == videoId) {
                            histories.remove(dd);
                            historyAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            });
        } else if(action == ActionType.DETAIL.actionCode) {
            //跳转detail
            Intent intent = new Intent(this, VideoDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("video_id", history.videoId);
            intent.putExtras(bundle);

            startActivity(intent);
        } else if(action == ActionType.PLAY_FEEDBACK.actionCode) {

            final FeedbackDialog dialog = new FeedbackDialog(this, history);
            // The key listener returns false for every key, leaving key handling to the dialog's
            // own defaults.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return false;
                }
            });

            dialog.show();

        } else {
            showActionDialog(action);
        }
    }

    /**
     * Handles key-down events only; every key it handles returns true, while key-up events and
     * unlisted keys return false.
     */
    @Override
    public boolean dispatchKey(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                switchView.moveUp();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                switchView.moveLeft();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                switchView.moveRight();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                switchView.moveDown();
                return true;
            case KeyEvent.KEYCODE_MENU:
                switchView.openMenu();
                return true;
            // Back resolves any pending callback with null and clears it, runs AppCleaner.clean
            // and finishes the activity, with no confirmation step.
            case KeyEvent.KEYCODE_BACK:
                //直接退出
                if(pendingCallback != null) {
                    //没有用户数据
                    pendingCallback.onResult(null);
                    pendingCallback = null;
                }
                AppCleaner.clean();
                finish();

                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            // Key code 66 takes the same path as the center key; both clear menuPressed so a
            // favorite click opens its detail page.
            case 66:
                menuPressed = false;
                switchView.clickItem();
                return true;

            // Volume keys are consumed with true and do nothing else here.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                //拦截音量键
                return true;
            // The play/pause key sets menuPressed before the click, which makes a favorite click
            // play directly instead of opening its details.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                //播放键：收藏直接播放
                menuPressed = true;
                switchView.clickItem();
                return true;

            }
        }
        return false;
    }

    @Override
    protected void releaseResources() {
        // Unregisters the receiver registered in createView.
        unregisterReceiverSafely(updateReceiver);
    }

    /**
     * Builds item menus for showDialog calls that carry a bundle: 1005 is the download delete
     * confirmation, while 1004, 1007 and 1008 are action lists for a download, history or favorite
     * entry. Each list puts the entry's own actions in front of the shared LINE_SETTING and
     * PLAY_FEEDBACK actions, and each click looks the action up by the same index as its label.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {

        // Calls without a bundle are passed to the base class unchanged.
        if (args == null) {
            return super.onCreateDialog(id, null);
        }

        final int dialogId = id;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling removes the dialog, so the next showDialog with this id builds a new
                // one from its new bundle instead of reusing this instance.
                removeDialog(dialogId);
            }
        };
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        builder.setOnCancelListener(cancel);

        // The delete confirmation needs the download in the bundle; without it null is returned
        // and no dialog is built.
        if(1005 == id) {
            final DownloadInfo dd = (DownloadInfo)args.getParcelable("download_info");
            if(dd == null) {
                return null;
            }
            builder.setTitle(dd.title);
            builder.setMessage(R.string.del_download);
            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    //在这里调用下载模块删除
                    HomeActivity.this.removeDialog(dialogId);

                    DownloadManager.deleteDownload(HomeActivity.this.getApplicationContext(), dd);
                }

            });
            builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    //不做操作
                    HomeActivity.this.removeDialog(dialogId);
                }

            });

            return builder.create();

        } else {
            //弹出对话框
            final ArrayList<ActionType> actionList = buildCommonActions();

            // Example for a running download with status 1: buildDownloadActions gives STOP,
            // DELETE, CLEAR, and addAll at index 0 puts them before the shared actions, so the
            // menu reads STOP, DELETE, CLEAR, LINE_SETTING, PLAY_FEEDBACK.
            if (1004 == id) {
                final DownloadInfo dd = (DownloadInfo)args.getParcelable("download_info");
                if (dd != null) {
                    //根据下载状态增加
                    actionList.addAll(0, buildDownloadActions(dd));

                    final String[] labels = toLabels(actionList);

                    builder.setTitle(dd.title);
                    builder.setItems(labels, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeDialog(dialogId);
                            // which is checked against the label count before indexing actionList;
                            // both come from the same list, so their sizes match.
                            if (which >= 0 && which < labels.length) {
                                handleDownloadAction(actionList.get(which).actionCode, dd);
                            }
                        }
                    });

                    return ((AlertDialog.Builder) builder).create();
                }
            } else
            if (1007 == id) {
                final HistoryInfo history = (HistoryInfo)args.getSerializable("history_info");
                if (history != null) {
                    //添加历史记录操作动作
                    builder.setTitle(history.title);
                    // Each add at index 0 pushes earlier items back, so the final order is DETAIL,
                    // HISTORY_DELETE, HISTORY_CLEAR, then LINE_SETTING and PLAY_FEEDBACK.
                    actionList.add(0, ActionType.HISTORY_CLEAR);
                    actionList.add(0, ActionType.HISTORY_DELETE);
                    actionList.add(0, ActionType.DETAIL);

                    final String[] labels = toLabels(actionList);
                    builder.setItems(labels, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeDialog(dialogId);
                            if (which >= 0 && which < labels.length) {
                                handleHistoryAction(actionList.get(which).actionCode, history);
                            }
                        }
                    });

                    return ((AlertDialog.Builder) builder).create();
                }
            } else
            if (1008 == id) {
                final FavoriteInfo favorite = (FavoriteInfo) args.getSerializable("favorite_info");
                if (favorite != null) {
                    //添加收藏操作动作
                    builder.setTitle(favorite.title);
                    // The final order is FAVOR_DELETE, FAVOR_CLEAR, LINE_SETTING, PLAY_FEEDBACK.
                    actionList.add(0, ActionType.FAVOR_CLEAR);
                    actionList.add(0, ActionType.FAVOR_DELETE);

                    final String[] labels = toLabels(actionList);
                    builder.setItems(labels, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeDialog(dialogId);
                            if (which >= 0 && which < labels.length) {
                                handleFavoriteAction(actionList.get(which).actionCode, favorite);
                            }
                        }
                    });

                    return ((AlertDialog.Builder) builder).create();
                }
            } else {
                // Ids other than 1004, 1005, 1007 and 1008 go to the base class with their bundle.
                return super.onCreateDialog(id, args);
            }

            //没有条目时显示设置对话框
            builder.setTitle(R.string.setting);

            // Reached when a 1004, 1007 or 1008 bundle lacks its entry, as onItemMenu sends for an
            // empty index; only the two shared actions are listed.
            final String[] labels = toLabels(actionList);
            builder.setItems(labels, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The fallback is removed, so the next showDialog call rebuilds it from the new bundle.
                    removeDialog(dialogId);
                    if (which >= 0 && which < labels.length) {
                        // Choices here go straight to showActionDialog instead of an item handler,
                        // since no entry is available.
                        showActionDialog(actionList.get(which).actionCode);
                    }
                }
            });

            return ((AlertDialog.Builder) builder).create();
        }
    }

    /**
     * Builds the confirmation and setting dialogs opened by showActionDialog. These close with
     * dismiss or dismissDialog rather than removeDialog, so after the first showDialog the managed
     * instance is kept and shown again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        AlertDialog.Builder builder;

        //需要共享的对话框，不带参数
        switch (id) {
            case 101:
                //确认一次
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.clear_history_confirm);

                builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //confirm to clear
                        dialog.dismiss();
                        // Clears the stored histories, then replaces the list field with a fresh
                        // read of the store and notifies the adapter.
                        FavoriteStore.clearHistories();
                        //update list views
                        histories = FavoriteStore.getHistories();
                        historyAdapter.notifyDataSetChanged();
                    }

                });

                builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });

                dialog = builder.create();
                break;

            case 102:
                //确认一次
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.clear_favorite_confirm);

                builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //confirm to clear
                        dialog.dismiss();
                        // Clears favorites through AccountSession and sets both cloud favorite
                        // settings to null before reloading the list from FavoriteStore.
                        AccountSession.clearFavorites(HomeActivity.this);

                        PlayerSettings.setCloudFavorites((Context) HomeActivity.this, (String) null);
                        PlayerSettings.setCloudFavoriteSync(HomeActivity.this, null);

                        //update list views
                        favorites = FavoriteStore.getFavorites();
                        favoriteAdapter.notifyDataSetChanged();
                    }

                });

                builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });

                dialog = builder.create();
                break;

            case 106:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.setting_change_user_line);
                builder.setCancelable(true);
                // The radio list preselects PlayerSettings.lineIndex; picking an entry passes its
                // position, 0 or 1, to PlayerSettings.setLine.
                builder.setSingleChoiceItems(new String[]{
                                getString(R.string.setting_domestic_line),
                                getString(R.string.setting_oversea_line)},
                        PlayerSettings.lineIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //选取线路
                                dialog.dismiss();
                                PlayerSettings.setLine(HomeActivity.this, which);
                            }
                        });
                dialog = builder.create();
                break;

            case 1006:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.clear_download);
                // Not cancelable, so only the two buttons close it.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dismissDialog(1006);
                        //删除所有文件
                        stopRefresh();
                        DownloadManager.clearDownloads(HomeActivity.this);
                        showProgress();
                    }

                });

                builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

                dialog = builder.create();
                break;

        default:
            return super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPause() {
        // Stops the one-second refresh while the screen is not in the foreground; onResume starts
        // it again.
        super.onPause();
        stopRefresh();
    }

    /**
     * Delay in milliseconds between download-list redraws, used by refreshTask and startRefresh.
     */
    private static long REFRESH_INTERVAL = 1000;

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the reload on the first resume because createView has just started an asynchronous
        // one.
        if(!resumedOnce) {
            resumedOnce = true;
        } else {
            // Later resumes reload downloads synchronously, but only while a download is running.
            if(DownloadManager.isDownloading())
                loadDownloads(true);
        }

        //区分是否登录
        if(PlayerSettings.isLoggedIn(this)) {
            //登录后继续
            SessionTracker.update(this);
        }

        // checkDownloads runs on every resume, before the refresh chain is started.
        DownloadManager.checkDownloads(this);

        startRefresh();
    }

    /**
     * Removing first keeps at most one refreshTask queued on the handler, however often this is
     * called.
     */
    private void startRefresh() {
        stopRefresh();
        handler.postDelayed(refreshTask, REFRESH_INTERVAL);
    }

    private void stopRefresh() {
        handler.removeCallbacks(refreshTask);
    }

    /**
     * Menu actions: actionCode is what the handle methods and showActionDialog compare against,
     * and labelRes is the string toLabels shows for the action.
     */
    enum ActionType {
        PLAY(0, R.string.play),
        START(1, R.string.start_download),
        STOP(2, R.string.stop_download),
        DELETE(4, R.string.del_download),
        CLEAR(5, R.string.clear_download),
        LINE_SETTING(7, R.string.setting_change_user_line),
        HISTORY_DELETE(8, R.string.histyory_delete),
        HISTORY_CLEAR(9, R.string.history_clear),
        FAVOR_DELETE(10, R.string.favorite_delete),
        FAVOR_CLEAR(11, R.string.favorite_clear),
        DETAIL(12, R.string.detail),
        PLAY_FEEDBACK(13, R.string.play_feedback);

        int actionCode;
        int labelRes;


        ActionType(int code, int label) {
            this.actionCode = code;
            this.labelRes = label;
        }

    }

    /**
     * Maps the download status to one leading action: 1 gives STOP, 0, 3 and 4 give START, 2 gives
     * PLAY, and any other status gives none. DELETE and CLEAR follow in every case, so the list
     * has two or three entries.
     */
    private ArrayList<ActionType> buildDownloadActions(DownloadInfo dd) {

        ArrayList<ActionType> actions = new ArrayList<>();

        //根据下载状态设置菜单动作
        if (dd.status == 1) {
            //暂停
            actions.add(ActionType.STOP);

        } else if (dd.status == 0) {
            //开始
            actions.add(ActionType.START);

        } else if (dd.status == 3
                || dd.status == 4) {
            actions.add(ActionType.START);

        } else if (dd.status == 2) {
            actions.add(ActionType.PLAY);
        }

        actions.add(ActionType.DELETE);

        actions.add(ActionType.CLEAR);

        return actions;
    }

    /**
     * The two actions appended to every item menu; a new list is built on each call, so callers
     * can insert into it freely.
     */
    private ArrayList<ActionType> buildCommonActions() {
        ArrayList<ActionType> actions = new ArrayList<>();

        //添加公共动作
        actions.add(ActionType.LINE_SETTING);

        actions.add(ActionType.PLAY_FEEDBACK);

        return actions;
    }

    /**
     * Resolves labels in list order, so label i always belongs to actions.get(i); the dialogs rely
     * on this to map a click position back to an action.
     */
    private String[] toLabels(ArrayList<ActionType> actions) {

        String[] labels = new String[actions.size()];
        for (int i=0; i<labels.length; i++) {
            labels[i] = getString(actions.get(i).labelRes);
        }
        return labels;
    }

    /**
     * 加载下载信息
     */
    private void loadDownloads(boolean sync) {
        // With sync true the list is read on the calling thread and shown at once; otherwise the
        // adapter is set to status 1 and notified first, and a worker thread reads the list after
        // a 500 ms pause and hands it back to the UI thread.
        if (sync) {
            //load once and sync
            downloads = DownloadManager.getDownloads();
            downloadAdapter.setStatus(0);

            //更新列表
            downloadAdapter.notifyDataSetChanged();

        } else {
            downloadAdapter.setStatus(1);
            downloadAdapter.notifyDataSetChanged();

            new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The wait is on the Runnable's own monitor, which no other code here
                        // notifies, so it simply pauses for 500 ms; an interrupt only ends the
                        // pause early.
                        synchronized (this) {
                            try {
                                wait(500);
                            } catch (InterruptedException e) {
                            }
                        }

                        final ArrayList<DownloadInfo> loaded = DownloadManager.getDownloads();

                        // The status goes back to 0 from the worker thread, while the list swap
                        // and the notification run on the UI thread through runOnUiThread.
                        downloadAdapter.setStatus(0);

                        //显示到前台
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                downloads = loaded;
                                downloadAdapter.notifyDataSetChanged();
                            }
                        });
                    }

                }).start();
        }
    }

    /**
     * Same pattern as loadDownloads, but the finished list reaches the UI thread through the
     * main-looper handler.
     */
    private void loadHistory(boolean sync) {
        if (sync) {
            // The synchronous path serves the update_history broadcast.
            histories = FavoriteStore.getHistories();
            historyAdapter.setStatus(0);
            historyAdapter.notifyDataSetChanged();
        } else {

            historyAdapter.setStatus(1);
            historyAdapter.notifyDataSetChanged();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (this) {
                        try {
                            wait(500);
                        } catch (InterruptedException e) {
                        }
                    }

                    // Here the list is read on the worker thread. The field swap and the adapter
                    // notification go to the main looper, 100 ms later.
                    final ArrayList<HistoryInfo> loaded = FavoriteStore.getHistories();

                    historyAdapter.setStatus(0);

                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            histories = loaded;
                            historyAdapter.notifyDataSetChanged();
                        }
                    }, 100);
                }
            }).start();
        }
    }

    private void loadFavorites(boolean sync) {
        if (sync) {
            // The synchronous path serves the update_favorite broadcast.
            favorites = FavoriteStore.getFavorites();
            favoriteAdapter.setStatus(0);
            favoriteAdapter.notifyDataSetChanged();
        } else {

            favoriteAdapter.setStatus(1);
            favoriteAdapter.notifyDataSetChanged();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (this) {
                        try {
                            wait(500);
                        } catch (InterruptedException e) {

                        }
                    }

                    // This follows the same pattern as loadHistory: the list is read on the worker
                    // thread and the field swap and notification are posted 100 ms later.
                    final ArrayList<FavoriteInfo> loaded = FavoriteStore.getFavorites();

                    favoriteAdapter.setStatus(0);
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            favorites = loaded;
                            favoriteAdapter.notifyDataSetChanged();
                        }
                    }, 100);
                }
            }).start();
        }
    }

    /**
     * Treats playTime as milliseconds: whole minutes come from dividing by 60000, hours from those
     * minutes, and one is added to the remaining minutes. For example, 3725000 ms is 62 minutes,
     * giving hour 1 and min 62 % 60 + 1 = 3; 30000 ms gives hour 0 and min 1, and 59 whole minutes
     * shows as 60.
     */
    private String formatPlayTime(int playTime) {
        if (playTime < 0) {
            //剧集观看完毕
            return getString(R.string.play_history_over);
        }
        int min = playTime / 60000;
        int hour = min / 60;
        min = min % 60 + 1;
        if (hour > 0) {
            return getString(R.string.play_history_hour_min, hour, min);
        } else  {
            return getString(R.string.play_history_min, min);
        }
    }

    /**
     * 展示设置对话框
     */
    private boolean showActionDialog(int actionCode) {
        //处理清空事件
        if (actionCode == ActionType.CLEAR.actionCode) {
            // Opens a dialog only for CLEAR, LINE_SETTING, HISTORY_CLEAR and FAVOR_CLEAR; other
            // codes open nothing, and true is returned either way.
            showDialog(1006);
        } else if (actionCode == ActionType.LINE_SETTING.actionCode) {
            showDialog(106);
        } else if (actionCode == ActionType.HISTORY_CLEAR.actionCode) {
            showDialog(101);
        } else if (actionCode == ActionType.FAVOR_CLEAR.actionCode) {
            showDialog(102);
        }
        return true;
    }

    /**
     * Button listener for the login prompt shown when the history tab is selected while logged
     * out.
     */
    DialogInterface.OnClickListener retryClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            //判断是否需要登录
            loginAndSync(HomeActivity.this.syncCallback);
        }
    };

    /**
     * Syncing and login failure each show a short toast; a finished sync does nothing here.
     */
    BaseActivity.CloudSyncListener syncCallback = new BaseActivity.CloudSyncListener() {
        @Override
        public void onSyncFinished() {

        }

        @Override
        public void onSyncing(int total) {
            ToastUtil.showText(HomeActivity.this, getResources().getString(R.string.is_syncing_cloud), Toast.LENGTH_SHORT);
        }

        @Override
        public void onLoginFailed(String err) {
            ToastUtil.showText(HomeActivity.this, getResources().getString(R.string.login_failed), Toast.LENGTH_SHORT);
        }
    };

    /**
     * Shows the centered home tip toast only while the preference flag is false, then stores true
     * so later launches skip it.
     */
    private void showTipsOnce() {

        tipsShown = PrefsHelper.getBoolean(this, "pre_home_tips_flag", false);
        if (!tipsShown) {

            ToastUtil.getInstance().make(this, R.string.home_tips)
                    .setGravity(Gravity.CENTER, 0, 0).show();
            PrefsHelper.putBoolean(this, "pre_home_tips_flag", true);
        }
    }


}
