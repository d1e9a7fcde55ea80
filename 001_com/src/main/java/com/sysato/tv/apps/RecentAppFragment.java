/*
 * Shows up to 30 recently used apps as a five-column grid, launches the clicked app and offers a
 * per-item menu that can delete an entry. buildGrid installs the click listener and a Handler,
 * then starts loadRecentApps. DeviceAppUtils delivers the list to a callback, which filters it and
 * purges stale database rows, then messages the Handler. The Handler displays the list and
 * registers a receiver for uninstalled packages. mode must be set through createItemViewArray
 * before loading starts, because the callback reads it. The receiver and the menu's delete action
 * both change items while holding its lock.
 */
package com.sysato.tv.apps;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sysato.db.RecentUseAppDb.RecentAppDao;
import com.sysato.tv.models.api.AppLaunchInfo;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.util.ListCallback;
import com.sysato.tv.util.PackageUtils;
import com.sysato.tv.view.ApkMenuView;
import com.sysato.tv.view.BaseGridFragment;
import com.sysato.tvbox.R;

import java.util.ArrayList;
import java.util.Iterator;

public class RecentAppFragment extends BaseGridFragment {
    public static final String CLASS_NAME = RecentAppFragment.class.getCanonicalName();

    /**
     * With 1, only packages listed in the game preference are shown; any other value shows every
     * loaded app.
     */
    protected int mode;
    /**
     * Created in buildGrid with no looper argument, so it runs on the thread that called
     * buildGrid; the load callback reaches the display step only through it.
     */
    private Handler mHandler;
    /**
     * Keeps the grid and the database in step with uninstalls; registered in mHandler and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) && items != null) {
                // The data string has the form package:<name>, so dropping the first eight
                // characters leaves the package name that items store in subtitle.
                String pkg = intent.getDataString().substring(8);
                if (!TextUtils.isEmpty(pkg)) {
                    // This takes the same lock as the delete action in showItemMenu, so the two
                    // never change the list at the same time.
                    synchronized (items) {
                        // Caching the length is sound only because the loop breaks right after the
                        // one removal; only the first entry with that package is removed.
                        int length = items.size();
                        for (int i = 0; i < length; ++i) {
                            AppLaunchInfo info = (AppLaunchInfo) items.get(i);
                            if (info != null && !TextUtils.isEmpty(info.subtitle) && info.subtitle.equals(pkg)) {
                                items.remove(i);
                                // Keeps the selection inside the shorter list: with 3 items and
                                // selectedIndex 2, one removal leaves size 2 and index 1; removing
                                // the last item leaves -1.
                                if (selectedIndex >= items.size()) {
                                    selectedIndex = items.size() - 1;
                                }
                                setItems(items);
                                RecentAppDao.delete(info.subtitle);
                                break;
                            }
                        }
                    }
                }
            }
        }
    };
    /**
     * Left false when game mode loads an empty list.
     */
    private boolean hasRecords = false;
    /**
     * Set in onDestroy so that a load result arriving afterwards is dropped by mHandler.
     */
    private boolean destroyed = false;

    /**
     * 绑定grid点击事件
     */
    @Override
    protected void buildGrid() {
        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each grid view carries its item index as its tag; a view without a tag is
                // ignored.
                if (v.getTag() != null) {
                    int index = (Integer) v.getTag();
                    // Clears the old selection only when a different cell is clicked, then marks
                    // the clicked view as focused and selected.
                    if (index != selectedIndex) {
                        focusedView.setSelected(false);
                        selectedIndex = index;
                    }
                    focusedView = v;
                    if (!v.isSelected()) {
                        v.setSelected(true);
                    }

                    //选中图标启动应用
                    AppLaunchInfo info = (AppLaunchInfo) items.get(index);
                    onFocusChanged(true);
                    // subtitle holds the package name; it is used both to launch the app and as
                    // the key for RecentAppDao.
                    String pkg = info.subtitle;
                    PackageUtils.launchPackage(getActivity(), pkg);
                }
            }
        };

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A load can finish after the fragment is destroyed or detached, and getActivity
                // would then be unusable for the toast and the registration.
                if (destroyed || getActivity() == null) {
                    return;
                }
                setItems(items);
                // The empty-list prompt is shown only in game mode; in any other mode an empty
                // list still counts as having records.
                if (items.size() == 0 && mode == 1) {
                    hasRecords = false;
                    Toast.makeText(getActivity(), getString(R.string.no_game_record_prompt), Toast.LENGTH_LONG).show();
                } else {
                    hasRecords = true;
                }

                // Registration happens here, after the first list is on screen, so the receiver
                // never sees a null items list.
                IntentFilter filter = new IntentFilter();
                filter.addDataScheme("package");
                filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                getActivity().registerReceiver(packageReceiver, filter);
            }
        };
        loadRecentApps();
    }

    /**
     * 设置mode，mode为1时只加载游戏记录
     */
    public void createItemViewArray(int mode) {
        this.mode = mode;
    }

    /**
     * 加载最近应用，数量为30
     */
    public void loadRecentApps() {
        // Loads at most 30 entries; the fragment's list is built in onListLoaded.
        DeviceAppUtils.loadRecentApps(getActivity(), getActivity().getPackageManager(), 30, new ListCallback() {
            @Override
            public void onListLoaded(ArrayList<AppLaunchInfo> list) {
                Log.i("list_length", list.size() + "");
                if (mode == 1) {
                    items = new ArrayList<>();
                    String array = Preferences.getGamePackageArray(getActivity());

                    if (!TextUtils.isEmpty(array)) {
                        // Preference entries are split on single spaces, so a list "a b" matches
                        // packages a and b exactly.
                        String[] arrays = array.split(" ");

                        for (AppLaunchInfo temp : list) {
                            String packageName = temp.subtitle;

                            for (String s : arrays) {
                                if (packageName.equals(s)) {
                                    // Matching apps without an icon are purged from the database
                                    // instead of shown. With preference "a b" and loaded [a with
                                    // icon, c, b without icon], items becomes [a] and b's row is
                                    // deleted.
                                    if (temp.icon != null) {
                                        items.add(temp);
                                    } else {
                                        RecentAppDao.delete(temp.subtitle);
                                    }
                                    break;
                                }
                            }
                        }
                    }

                } else {
                    //从数据库删除无效内容
                    items = list;
                    AppLaunchInfo appInfo;

                    // Removing through the iterator avoids a ConcurrentModificationException. Only
                    // entries that have no icon and are still in the database are dropped.
                    for (Iterator iterator = items.iterator(); iterator.hasNext();) {
                        appInfo = (AppLaunchInfo) iterator.next();

                        if (appInfo.icon == null && RecentAppDao.contains(appInfo.subtitle)) {
                            RecentAppDao.delete(appInfo.subtitle);
                            iterator.remove();
                        }
                    }
                }

                // Hands display, the empty check and receiver registration to mHandler's thread.
                mHandler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * 显示应用菜单弹窗
     */
    @Override
    public boolean showItemMenu() {
        // Acts on the current selectedIndex, so a selection must exist before the menu opens.
        AppLaunchInfo info = (AppLaunchInfo) items.get(selectedIndex);
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setCancelable(true);
        dialog.show();

        dialog.getWindow();
        ApkMenuView menu = new ApkMenuView(getActivity(), 2, dialog);
        menu.setDataInfo(info);

        dialog.setContentView(menu);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Handles only ACTION_DOWN, so each key press acts once rather than on both down
                // and up.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK: {//点击遥控back键，关闭系统弹窗
                            dialog.dismiss();
                            break;
                        }
                        case KeyEvent.KEYCODE_DPAD_UP: {//选择上一个菜单
                            menu.selectPrevious();
                            break;
                        }
                        case KeyEvent.KEYCODE_DPAD_DOWN: {//选择后一个菜单
                            menu.selectNext();
                            break;
                        }
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            menu.clickSelected();

                            // 删除项目
                            int clickMode = menu.getClickMenuType();
                            if (clickMode == 9) {
                                AppLaunchInfo info = (AppLaunchInfo) items.get(selectedIndex);

                                if (info != null && !TextUtils.isEmpty(info.subtitle)) {
                                    RecentAppDao.delete(info.subtitle);

                                    synchronized (items) {
                                        items.remove(info);
                                        if (selectedIndex >= items.size()) {
                                            selectedIndex = items.size() - 1;
                                        }

                                        setItems(items);
                                    }
                                }
                            }
                            break;
                    }
                }
                // Returning false leaves the key unconsumed, so the dialog's own key handling
                // still runs.
                return false;
            }
        });
        return true;
    }

    /**
     * Reports 0 until the first load has assigned items.
     */
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        // Sizes scale from a 1920-wide design: on a 1280-pixel screen, 180×1280/1920 = 120 and
        // 230×1280/1920 = 153. Multiplying before dividing avoids truncating the ratio to zero.
        itemWidth = screenWidth * 180 / 1920;
        itemHeight = screenWidth * 230 / 1920;
        itemType = 1;
        columnCount = 5;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before unregistering so that a pending mHandler message stops early.
        destroyed = true;
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, as when the fragment is destroyed before the first load finishes.
            getActivity().unregisterReceiver(packageReceiver);
        } catch (IllegalArgumentException e) {

        }
    }
}
