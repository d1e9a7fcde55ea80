/*
 * Shows the APK download list as a one-column grid and keeps it current by polling. buildGrid
 * installs a click handler that acts on the clicked entry according to its status, loads the list
 * from ApkDownloadManager and starts a 200 ms poll. While any download is active, the poll reloads
 * and redraws the list. The context menu from showItemMenu runs the same manager actions plus
 * delete, open and install, then restarts polling. Losing focus or emptying the list stops the
 * poll; the click handler, the poll and the menu all share the handler, the list and the selected
 * task.
 */
package com.sysato.tv.apps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sysato.db.ApkDb.ApkDownloadInfo;
import com.sysato.download.services.manager.DownloadTask;
import com.sysato.download.task.ApkDownloadManager;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.util.PackageUtils;
import com.sysato.tv.view.ApkMenuView;
import com.sysato.tv.view.BaseGridFragment;

import java.util.ArrayList;

/**
 * 下载列表页面
 */
public class DownloadListFragment extends BaseGridFragment {

	public static final String TAG = DownloadListFragment.class.getCanonicalName();

    /**
     * Bound to the main looper, so the poll's redraws always run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Replaced on each poll; positions match the grid items' tags, so a tag read from a view
     * indexes straight into this list.
     */
    private ArrayList<ApkDownloadInfo> downloadTasks;
    /**
     * The entry the open context menu acts on, taken from the current selection when the menu
     * opens.
     */
    private ApkDownloadInfo selectedTask;

    @Override
    protected void buildGrid() {
        // Each item view's tag holds its list index; a click moves the selection to that view,
        // deselecting the previous focused view, before acting on the task.
        itemClickListener = new View.OnClickListener() {

            @Override
            public void onClick (final View v) {
                if (v.getTag() != null) {
                    int index = (Integer) v.getTag();
                    if (index != selectedIndex) {
                        focusedView.setSelected (false);
                        selectedIndex = index;
                    }
                    focusedView = v;
                    if (!v.isSelected()) {
                        v.setSelected (true);
                    }

                    final ApkDownloadInfo task = downloadTasks.get(index);
                    // Gaining focus also restarts the poll, so the row shows the change once the
                    // manager reports it.
                    onFocusChanged(true);

                    // Status 1 cancels, 0 resumes and 3 restarts, each followed by a fresh poll; 2
                    // installs the downloaded file, or launches the app if it is already
                    // installed, and starts no poll. Any other status does nothing.
                    switch (task.status) {
                        // downloading
                        case 1:
                            ApkDownloadManager.cancelDownload(getActivity(), task.id);
                            startRefresh();
                            break;
                        // paused
                        case 0:
                            ApkDownloadManager.resumeDownload(getActivity(), task.id);
                            startRefresh();
                            break;
                        // finished
                        case 2:
                            /*安装应用*/
                            if(!PackageUtils.isInstalled( getActivity(), task.packageName )) { // 未安装
                                DeviceAppUtils.installApk(getActivity(), DownloadTask.buildFileName(task));
                            } else { // 已安装
                                final String packageName = task.packageName;
                                PackageUtils.launchPackage (getActivity (), packageName);
                            }
                            break;
                        // failed
                        case 3:
                            ApkDownloadManager.restartDownload(getActivity(), task.id);
                            startRefresh();
                            break;
                    }
                }
            }
        };

        downloadTasks = ApkDownloadManager.getDownloadList();
        setItems(downloadTasks);
        startRefresh();
    }

    @Override
    public void onFocusChanged (boolean hasFocus) {
        super.onFocusChanged(hasFocus);
        if (hasFocus) {
            startRefresh();
        } else {
            stopRefresh();
        }
    }

    /**
     * Removing any pending run first keeps at most one poll queued, so repeated calls from clicks,
     * focus gains and menu actions don't stack into several loops. The first reload comes 200 ms
     * later.
     */
    public void startRefresh() {
        stopRefresh();
        handler.postDelayed(refreshRunnable, 200);
    }

    /**
     * Each run reposts itself for another 200 ms while a download is active; otherwise nothing is
     * queued, but the list is still redrawn once more so the last state change shows. Example:
     * when the only active download finishes, the next run sees no active download, stops and
     * draws the finished row. If the grid view is gone, the run it just reposted is removed,
     * ending the loop.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (ApkDownloadManager.hasActiveDownload()) {
                handler.postDelayed(this, 200);
            } else {
                stopRefresh();
            }
            downloadTasks = ApkDownloadManager.getDownloadList();
            if (gridLayout != null) {
                setItems(downloadTasks);
            } else {
                stopRefresh();
            }
        }
    };

    // == 右键选择 ==
    @Override
    public boolean showItemMenu () {
        // selectedIndex comes from the base grid and must be inside the current list.
        selectedTask = downloadTasks.get(selectedIndex);
        final AlertDialog dialog = new AlertDialog.Builder (getActivity ()).create ();
        dialog.setCancelable (true);
        dialog.show ();

        final ApkMenuView menuView = new ApkMenuView (getActivity (), 0, dialog, selectedTask);
        dialog.setContentView (menuView);
        dialog.setOnKeyListener (new DialogInterface.OnKeyListener () {
            @Override
            public boolean onKey (DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (event.getAction () == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            menuView.selectPrevious ();
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            menuView.selectNext ();
                            break;
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            // The clicked entry's type picks the action: 0 cancel, 1 resume, 2
                            // delete, 4 retry, 5 open, 6 install. Cancel, resume and retry fall
                            // through to startRefresh below, while delete, open, install and any
                            // other type return at once without restarting the poll.
                            menuView.clickSelected ();
                            switch (menuView.getClickMenuType()) {
                                case 0:
                                    ApkDownloadManager.cancelDownload(getActivity(), selectedTask.id);
                                    break;
                                case 1:
                                    // resume
                                    ApkDownloadManager.resumeDownload(getActivity(), selectedTask.id);
                                    break;
                                case 2:
                                    // delete
                                    if (selectedTask == null || TextUtils.isEmpty(selectedTask.url)) return false;
                                    // The download record is deleted through the manager, the task
                                    // is dropped from both the manager's list and this fragment's
                                    // list, and the grid is redrawn before the selection is fixed.
                                    ApkDownloadManager.deleteDownload(getActivity(),
                                            ApkDownloadManager.findDownload(selectedTask.id));
                                    ApkDownloadManager.remove(selectedTask);
                                    synchronized (downloadTasks) {
                                        downloadTasks.remove(selectedTask);
                                        setItems(downloadTasks);
                                        if (downloadTasks != null && downloadTasks.size() > 0) {
                                            View selectedView;
                                            // When the deleted entry was the last one,
                                            // selectedIndex now equals the size and is stepped
                                            // back. Example: deleting index 2 of three entries
                                            // leaves two, so selection moves to index 1; otherwise
                                            // the entry that slid into the old index is selected.
                                            if (selectedIndex != downloadTasks.size()) {
                                                selectedView = gridLayout.getChildAt(selectedIndex);
                                            } else {
                                                --selectedIndex;
                                                if (selectedIndex < 0) {
                                                    selectedIndex = 0;
                                                    return false;
                                                }
                                                selectedView = gridLayout.getChildAt(selectedIndex);
                                            }
                                            selectedView.setSelected(true);
                                        } else {
                                            // With nothing left, dropping focus stops the poll.
                                            onFocusChanged(false);
                                        }
                                    }

                                    return false;
                                case 4:
                                    // retry
                                    ApkDownloadManager.restartDownload(getActivity(), selectedTask.id);
                                    break;
                                case 5:
                                    // open
                                    final String packageName = selectedTask.packageName;
                                    PackageUtils.launchPackage (getActivity (), packageName);
                                    return false;
                                case 6:
                                    /*安装应用*/
                                    DeviceAppUtils.installApk(getActivity(), DownloadTask.buildFileName(selectedTask));
                                    return false;
                                default:
                                    return false;
                            }

                            // Reached after cancel, resume and retry so the list tracks the new
                            // state.
                            startRefresh();

                            break;
                        case KeyEvent.KEYCODE_BACK:
                            // Restarts polling before closing the menu, since the list keeps focus.
                            startRefresh();
                            dialog.dismiss ();
                            break;
                    }
                }
                return false;
            }
        });
        return true;
    }

    @Override
    public View getFocusedView() {
        // focusedView is the base class's field, updated by the click handler.
        return this.focusedView;
    }

    public void stopRefresh() {
        // Cancels the queued poll, if any; called before each new post and whenever focus leaves.
        handler.removeCallbacks(refreshRunnable);
    }

    public int getItemCount () {
        // Valid once buildGrid has loaded the list.
        return downloadTasks.size ();
    }

//============ Event handlers ============

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sizes scale from a 1920-pixel design width, multiplying before dividing to keep integer
        // precision. Example: a 1280-pixel screen gives items 949 by 108. itemType 2 and one
        // column make the base grid a single-column list.
        screenWidth =
                getResources ().getDisplayMetrics ().widthPixels;
        itemWidth = screenWidth*1424/1920;
        itemHeight = screenWidth*163/1920;
        itemType = 2;
        columnCount = 1;
        return super.onCreateView (inflater, container, savedInstanceState);
    }

}
