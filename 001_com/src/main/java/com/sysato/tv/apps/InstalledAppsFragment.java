/*
 * Lists installed launchable apps in a five-column grid, showing either all of them or only those
 * named in the stored games list, and launches an app on click. onCreate shows a blocking progress
 * dialog, and buildGrid starts a load whose callback filters the result into items and signals a
 * Handler. The Handler dismisses the dialog, fills the grid, warns when the list is empty and only
 * then registers a receiver for package installs and removals. That receiver edits items in place
 * and redraws. onDestroy sets a flag so a late load result is ignored, and unregisters the
 * receiver.
 */
package com.sysato.tv.apps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sysato.tv.models.api.AppLaunchInfo;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.util.PackageUtils;
import com.sysato.tv.view.ApkMenuView;
import com.sysato.tv.view.BaseGridFragment;
import com.sysato.tvbox.R;

import java.util.ArrayList;

/**
 * 已安装应用页面 (包括游戏和普通应用
 */
public class InstalledAppsFragment extends BaseGridFragment {

	public static final String TAG = InstalledAppsFragment.class.getCanonicalName();

    // Filter mode, set through createItemViewArray()
    protected int filterMode;
    /**
     * Created and shown in onCreate and dismissed by the handler, so the grid stays covered until
     * the app list arrives.
     */
    private ProgressDialog pd;
    /**
     * Receives the load callback's signal, so the grid update and receiver registration run on the
     * thread that created it in buildGrid.
     */
    private Handler h;
    // Set in onDestroy so a late load result does nothing.
    private boolean destroyed;

    @Override
    protected void buildGrid() {
        itemClickListener = new View.OnClickListener() {

            @Override
            public void onClick (final View v) {
                // The tag is the item index; the previous focused view is deselected when the
                // index differs.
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
                    final AppLaunchInfo appInfo = (AppLaunchInfo) items.get (index);
                    onFocusChanged (true);
                    // subtitle carries the package name in this class; the add/remove receiver
                    // matches on it too.
                    final String packageName = appInfo.subtitle;
                    PackageUtils.launchPackage (getActivity (), packageName);
                }
            }
        };
        h = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (destroyed) return;
                if(pd.isShowing()) pd.dismiss();
                InstalledAppsFragment.this.setItems(items);
                if (items.size() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.no_game_prompt), Toast.LENGTH_LONG).show();
                }

                // Add a intent filter to receive intents for package changes
                IntentFilter filter = new IntentFilter();
                filter.addDataScheme("package");
                filter.addAction("android.intent.action.PACKAGE_ADDED");
                filter.addAction("android.intent.action.PACKAGE_REMOVED");
                getActivity().registerReceiver( packageReceiver, filter ) ;
            }
        };
        DeviceAppUtils.loadInstalledApps (getActivity().getPackageManager(), new DeviceAppUtils.AppListCallback() {
            @Override
            public void onAppsLoaded(ArrayList<AppLaunchInfo> appList) {
                // 1: only the packages listed as games
                if (filterMode == 1) {
                    // Games mode builds a fresh list; with no stored games string it stays empty,
                    // which triggers the empty-list toast.
                    items = new ArrayList<AppLaunchInfo>();
                    String gameStringArr = Preferences.getGamePackageArray(getActivity());
                    if(!TextUtils.isEmpty(gameStringArr)) {
                        // The stored value is space-separated package names, and each app is added
                        // once, at its first matching name. Example: "x.a x.b" keeps only apps
                        // whose subtitle is x.a or x.b.
                        String[] gameStrings = gameStringArr.split(" ");
                        for(AppLaunchInfo appLaunchInfo: appList) {
                            final String packageName = appLaunchInfo.subtitle;
                            for(String pkg: gameStrings) {
                                if(packageName.equals(pkg)) {
                                    items.add(appLaunchInfo);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    items = appList;
                }
                // The message carries nothing; items is already assigned and the handler reads it
                // from the field.
                h.sendEmptyMessage(0);
            }
        });
    }

    public void createItemViewArray (final int filterMode) {
        // Must be called before buildGrid, since the load callback reads filterMode; 1 keeps only
        // stored games, and any other value keeps every app.
        this.filterMode = filterMode;
    }

    @Override
    protected void setItems(ArrayList int_items) {
        super.setItems(int_items);
    }

    public int getItemCount () {
        // Valid once the load has assigned items.
        return items.size ();
    }

    // == 右键选择 ==
    @Override
    public boolean showItemMenu () {
        final AppLaunchInfo appInfo = (AppLaunchInfo) items.get (selectedIndex);
        final AlertDialog dialog = new AlertDialog.Builder (getActivity ()).create ();
        dialog.setCancelable (true);
        dialog.show ();
        dialog.getWindow ();

        // Mode 3 for items whose selected flag is set, 1 otherwise; the menu view performs its own
        // action on click, so the key listener below only moves and triggers it.
        final int menuMode = appInfo.selected ? 3 : 1;
        final ApkMenuView menuView = new ApkMenuView (getActivity (), menuMode, dialog);
        menuView.setDataInfo (appInfo);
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
                            menuView.clickSelected ();
                            break;
                        case KeyEvent.KEYCODE_BACK:
                            dialog.dismiss ();
                            break;
                    }
                }
                // Returning false leaves each key unconsumed, so the dialog's default handling
                // also sees it.
                return false;
            }
        });
        return true;
    }

//============ Event handlers ============

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The dialog can't be cancelled and stays up until the handler dismisses it after loading.
        pd = new ProgressDialog(getActivity());
        pd.setCancelable(false);
        pd.setMessage(getString(R.string.launcher_loading));
        pd.show();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	screenWidth =
    			getResources ().getDisplayMetrics ().widthPixels;
    	// Sizes scale from a 1920-pixel design width: at 1920 pixels items are 180 by 230, and at
    	// 1280 pixels they are 120 by 153.
    	itemWidth = screenWidth*180/1920;
    	itemHeight = screenWidth*230/1920;
    	itemType = 1;
    	columnCount = 5;
        return super.onCreateView (inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy () {
        super.onDestroy ();
        // Checked by the handler, so a result arriving after destruction neither touches the views
        // nor registers a receiver.
        destroyed = true;
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, which happens if the fragment is destroyed before loading finished.
            getActivity ().unregisterReceiver(packageReceiver);
        } catch (IllegalArgumentException e) {
            //Ignore, not registered
        }
    }

    private BroadcastReceiver packageReceiver = new BroadcastReceiver () {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();

            if (action.equals (Intent.ACTION_PACKAGE_REMOVED) && items != null) {
                // The data string has the form "package:<name>"; dropping the 8-character scheme
                // prefix leaves the package name.
                String packageName = intent.getDataString ().substring (8);
                if (!TextUtils.isEmpty (packageName)) {
                    // Only the first matching entry is removed and the loop then stops, so the
                    // index shift after removal never affects the iteration.
                    synchronized (items) {
                        int count = items.size();
                        for (int i = 0; i < count; i++) {
                            AppLaunchInfo info = (AppLaunchInfo) items.get (i);
                            if (info != null && !TextUtils.isEmpty (info.subtitle) &&
                                    info.subtitle.equals (packageName)) {
                                items.remove (i);
                                // Keeps the selection in range: with five items and the last one
                                // selected, removing it leaves four and moves the selection to
                                // index 3; an emptied list leaves -1.
                                if (selectedIndex >= items.size ()) {
                                    selectedIndex = items.size() - 1;
                                }
                                setItems (items);
                                break;
                            }
                        }
                    }
                }
            } else if (action.equals (Intent.ACTION_PACKAGE_ADDED) && items != null) {
            	synchronized (items) {
            		// The new package is appended at the end of the list; in games mode only if it is listed as a game.
            		String addedPackage = intent.getDataString().substring(8);
            		if (filterMode == 1) {
            			String gameStringArr = Preferences.getGamePackageArray(getActivity());
            			if (TextUtils.isEmpty(gameStringArr)
            					|| !java.util.Arrays.asList(gameStringArr.split(" ")).contains(addedPackage)) {
            				return;
            			}
            		}
            		// The entry is built from the package name and appended at the end, unsorted.
            		items.add(DeviceAppUtils.getLauncherAppInfo(getActivity(), addedPackage));
            		setItems(items);
				}
            }
        }
    };

}
