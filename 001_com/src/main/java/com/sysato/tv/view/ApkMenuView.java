/*
 * Builds a vertical popup menu of actions, shown inside an AlertDialog, for either an APK download
 * task or an installed, system or recently used app. The constructor does all the setup in order.
 * It picks the titles and action codes from menuMode and the download status, creates one TextView
 * per entry, and derives padding, item and view sizes from the screen. The menu can be driven by
 * clicks or by selectNext, selectPrevious and clickSelected. Either way onMenuClick runs the
 * action for the chosen code and then dismisses the dialog. Launch and uninstall need setDataInfo
 * to have been called first.
 */
package com.sysato.tv.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sysato.db.ApkDb.ApkDownloadInfo;
import com.sysato.download.services.manager.DownloadTask;
import com.sysato.tv.models.api.AppLaunchInfo;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.util.PackageUtils;
import com.sysato.tvbox.R;

public class ApkMenuView extends ViewGroup {

    /**
     * One Rect per entry, filled in onMeasure and read back in onLayout.
     */
    private Rect[] itemRects;
    private TextView[] menuItems;
    /**
     * Index i of menuTitles labels the action code at index i of menuTypes, and that code is also
     * used as the TextView id.
     */
    private String[] menuTitles;
    private int[] menuTypes;

    // 度量
    private int itemWidth;
    private int itemHeight;

    private int screenWidth;
    private int screenHeight;

    private int viewHeight;

    private int viewWidth;

    private ApkDownloadInfo apkInfo;
    private AppLaunchInfo dataInfo;

    private int selectedIndex = 0;

    /**
     * 0 means a download task, 1 an installed app, 2 a recently used app and 3 a system app, as
     * marked in resolveMenuTypes.
     */
    private int menuMode;
    private AlertDialog dialog;

    private int topPadding;
    private int bottomPadding;
    private int leftMargin;
    private int rightMargin;

    public ApkMenuView(Context context) {
        this(context, null);
    }

    public ApkMenuView(Context context, int menuType, AlertDialog dialog) {
        this(context, menuType, dialog, null);
    }

    /**
     * menuTitles and menuTypes pair by index and must have equal length. menuMode must be 0 to 3,
     * and in mode 0 apkInfo must be set with status from 0 to 4, or menuTitles stays null.
     */
    private void resolveMenuTypes(Context context) {

        // APK下载任务
        if (menuMode == 0) {
            // Every status gives three entries ending in codes 2 and 3, and only the first code
            // changes: 0 for status 0, 1 for status 1, 4 for statuses 3 and 4, and 5 or 6 for
            // status 2.
            switch (apkInfo.status) {
                case 0:
                    menuTitles = getResources().getStringArray(R.array.download_apk_menu_status_pause);
                    menuTypes = new int[]{0, 2, 3};
                    break;

                case 1:
                    menuTitles = getResources().getStringArray(R.array.download_apk_menu_status_start);
                    menuTypes = new int[]{1, 2, 3};
                    break;

                case 3:
                case 4:
                    menuTitles = getResources().getStringArray(R.array.download_apk_menu_status_fial);
                    menuTypes = new int[]{4, 2, 3};
                    break;

                case 2:
                    // For state 2 the entry depends on whether package apkInfo.packageName is installed:
                    // type 5 if it is, 6 if not.
                    if (PackageUtils.isInstalled(context.getApplicationContext(), apkInfo.packageName)) {
                        menuTitles = getResources().getStringArray(R.array.download_apk_menu_status_installed);
                        menuTypes = new int[]{5, 2, 3};

                    } else {
                        menuTitles = getResources().getStringArray(R.array.download_apk_menu_status_no_install);
                        menuTypes = new int[]{6, 2, 3};
                    }
                    break;
            }

            // 已安装应用
        } else if (menuMode == 1) {
            menuTitles = getResources().getStringArray(R.array.app_menu_already_install);
            menuTypes = new int[]{7, 8, 3};

            // 系统应用
        } else if (menuMode == 3) {
            menuTitles = getResources().getStringArray(R.array.app_menu_system_install);
            menuTypes = new int[]{7, 3};

            // 最近使用应用
        } else if (menuMode == 2) {
            menuTitles = getResources().getStringArray(R.array.app_menu_recent_use);
            menuTypes = new int[]{7, 9, 3};
        }
    }

    private void createMenuItems(Context context) {
        // menuTitles must already be set by resolveMenuTypes, since its length fixes how many
        // items are created.
        int length = menuTitles.length;
        menuItems = new TextView[length];
        for (int i = 0; i < length; i++) {
            TextView textView = new TextView(context);
            textView.setTextColor(getResources().getColorStateList(R.color.download_apk_text_selector_bg));
            textView.setBackgroundResource(R.drawable.download_apk_item_selector_bg);
            textView.setText(menuTitles[i]);
            textView.setGravity(Gravity.CENTER);
            // Storing the action code as the view id lets the shared click listener pass the code
            // straight to onMenuClick.
            textView.setId(menuTypes[i]);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.down_load_layout_prompt));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuClick(v.getId());
                }
            });
            addView(textView);
            menuItems[i] = textView;
        }
        // The first item starts highlighted to match selectedIndex 0.
        menuItems[0].setSelected(true);
    }

    private void onMenuClick(int menuType) {

        // Codes 6, 7 and 8 act here, and any other code only dismisses the dialog; a caller can
        // read getClickMenuType to handle those codes itself.
        switch (menuType) {

            // 取消
            case 3:
                dialog.dismiss();
                break;

            // 已下载未安装
            case 6:
                if (apkInfo != null) {
                    // Installs the file whose name DownloadTask.buildFileName derives from the
                    // download record.
                    DeviceAppUtils.installApk(getContext(), DownloadTask.buildFileName(apkInfo));
                }
                break;

            // 启动应用
            case 7:
                // subtitle is used as the package name to launch; if dataInfo is unset or subtitle
                // is empty, nothing is launched.
                if (dataInfo != null && !TextUtils.isEmpty(dataInfo.subtitle)) {
                    String packageName = dataInfo.subtitle;
                    PackageUtils.launchPackage(getContext(), packageName);
                }
                break;

            // 卸载应用
            case 8:
                if (dataInfo != null && !TextUtils.isEmpty(dataInfo.subtitle)) {
                    DeviceAppUtils.uninstallApp(getContext(), dataInfo.subtitle);
                }
                break;

            default:
                break;
        }

        // Runs after every branch, so any choice closes the dialog.
        dialog.dismiss();
    }

    public ApkMenuView(Context context, int menuType, AlertDialog dialog, ApkDownloadInfo apkInfo) {
        // Sets up the plain ViewGroup first, then applies the menu background.
        this(context);
        setBackgroundResource(R.drawable.download_apk_item_selector_bg);
        this.menuMode = menuType;
        this.dialog = dialog;
        this.apkInfo = apkInfo;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        // The order matters: titles must exist before items and rects are created, and margins and
        // item size must exist before computeViewSize adds them up.
        resolveMenuTypes(context);
        createMenuItems(context);
        computeMargins();
        createItemRects();
        computeItemSize();
        computeViewSize();
    }

    private void createItemRects() {
        int menuNum = menuTitles.length;
        itemRects = new Rect[menuNum];
        for (int i = 0; i < menuNum; i++) {
            itemRects[i] = new Rect();
        }
    }

    private void computeMargins() {
        // Vertical padding is scaled from screen height. Example: on 1920x1080, 1080*98/1920 gives
        // 55 px above and below the items.
        topPadding = screenHeight * 98 / 1920;
        bottomPadding = topPadding;

        leftMargin = screenWidth * 295 / 1920;
        rightMargin = leftMargin;
    }

    private void computeItemSize() {
        // Example on 1920x1080: item width 350 px and item height 1080*95/1080 = 95 px.
        itemWidth = screenWidth * 350 / 1920;
        itemHeight = screenHeight * 95 / 1080;
    }

    private void computeViewSize() {
        // Example with three entries on 1920x1080: height 55 + 55 + 95*3 = 395 and width 295 + 295
        // + 350 = 940.
        viewHeight = topPadding + bottomPadding + itemHeight * menuTitles.length;
        viewWidth = leftMargin + rightMargin + itemWidth;
    }

    public ApkMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void selectNext() {
        // Stops at the last entry without wrapping, and moves the highlight along with the index.
        if (selectedIndex < menuTitles.length - 1) {
            menuItems[selectedIndex].setSelected(false);
            selectedIndex++;
            menuItems[selectedIndex].setSelected(true);
        }
    }

    public void selectPrevious() {
        // Stops at the first entry without wrapping.
        if (selectedIndex > 0) {
            menuItems[selectedIndex].setSelected(false);
            selectedIndex--;
            menuItems[selectedIndex].setSelected(true);
        }
    }

    public void clickSelected() {
        // Runs the highlighted entry exactly as a click on it would, including dismissing the
        // dialog.
        onMenuClick(menuTypes[selectedIndex]);
    }

    public int getClickMenuType() {
        return menuTypes[selectedIndex];
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int length = menuTitles.length;
        for (int i = 0; i < length; i++) {
            // Places each item in the Rect that onMeasure filled, so onMeasure must run before
            // layout.
            menuItems[i].layout(itemRects[i].left, itemRects[i].top, itemRects[i].right, itemRects[i].bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (TextView textView : menuItems) {
            // Every item is forced to the same fixed size, whatever its text.
            textView.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
        }

        int menuNum = menuTitles.length;
        for (int i = 0; i < menuNum; i++) {
            // Items stack in one column starting at the left margin. Entry i's top is topPadding +
            // itemHeight*i, so with 95 px items the second entry starts at 55 + 95 = 150.
            itemRects[i].left = leftMargin;
            itemRects[i].right = itemRects[i].left + itemWidth;
            itemRects[i].top = topPadding + itemHeight * i;
            itemRects[i].bottom = itemRects[i].top + itemHeight;
        }

        // Reports the size fixed at construction and does not use the parent's measure specs.
        setMeasuredDimension(viewWidth, viewHeight);
    }

    public void setDataInfo(AppLaunchInfo dataInfo) {
        // Source of the package name used by the launch and uninstall actions.
        this.dataInfo = dataInfo;
    }
}
