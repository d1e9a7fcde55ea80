/*
 * Builds the user-center screen and handles remote-control navigation for it. Its top row holds
 * three LauncherTopItem entries and a clock. Below that is a vertical scroll area holding a person
 * panel, a horizontal row of VIP items, and three HistoryPanel sections for watch history,
 * favorites and downloads. focusArea, together with topIndex, vipIndex and sectionIndex, records
 * what is selected, and the four Key* methods move between and within the areas by toggling
 * setSelected, adjusting margins and scrolling. Sizing follows the BaseItemView hooks. createRects
 * must run before layoutItems, and measureItems computes the sizes that onMeasure and layoutItems
 * use. Data arrives later through the set*Data methods, which rebind the panels and VIP row
 * already created in the constructor.
 */
package com.sysato.tv.view.layout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.sysato.db.VideoDb.DownloadInfo;
import com.sysato.db.VideoDb.FavoriteVideo;
import com.sysato.db.VideoDb.WatchHistory;
import com.sysato.tv.models.api.user.ApiUserServices;
import com.sysato.tv.view.BaseItemView;
import com.sysato.tv.view.LauncherTimer;
import com.sysato.tv.view.LauncherTopItem;
import com.sysato.tv.view.UserCenterPersonContent;
import com.sysato.tv.view.item.HistoryPanel;
import com.sysato.tv.view.item.VipItemView;
import com.sysato.tvbox.R;

import java.util.ArrayList;
import java.util.List;

public class UserCenterLayout extends BaseItemView {
    private static String TAG = UserCenterLayout.class.getCanonicalName();
    private int focusArea = 1; //0: top; 1: user info and vip; 2: history, favorite and download sections

    /**
     * Indexed by topIndex: 0 purchase, 1 message, 2 setting.
     */
    private LauncherTopItem[] topItems = new LauncherTopItem[3];
    private int topIndex;
    private int topMargin;
    private int topItemHeight;

    //left margin of the top items and right margin of the timer
    private int sideMargin;
    //vertical gap between top items and following content
    private int gapHeight;

    //width/height of timer
    private int timerWidth;
    private int timerHeight;

    private int contentWidth;
    private int contentHeight;

    private LauncherTimer timer;
    private ScrollView contentScroll;
    public UserCenterPersonContent personContent;

    private HorizontalScrollView vipScroll;
    private int vipViewportWidth;
    private LinearLayout vipContainer;
    //margin for the first vip item
    private int vipPadding;
    /**
     * Last service list received; null while the four placeholder VIP items are shown.
     */
    private ApiUserServices.ServicesBean[] vipServices;
    /**
     * Always replaced together with vipCount, so vipIndex ranges over 0..vipCount-1.
     */
    private VipItemView[] vipItems = new VipItemView[4];
    private int vipIndex;
    private int vipCount;
    /**
     * Width of the selected VIP item as read in setVipItemSelected; focus margins are one
     * twentieth of it.
     */
    private int vipItemWidth;

    private LinearLayout sectionContainer;
    private HistoryPanel[] sectionViews = new HistoryPanel[3];
    /**
     * Which of the three sections has focus while focusArea is 2.
     */
    private int sectionIndex;
    private View.OnClickListener videoClickListener;
    private View.OnClickListener favoriteClickListener;
    private View.OnClickListener downloadClickListener;
    private View.OnClickListener vipClickListener;
    private ArrayList<WatchHistory> videoList;
    private List<DownloadInfo> downloadList;
    private ArrayList<FavoriteVideo> favoriteList;

    private Rect purchaseRect;
    private Rect messageRect;
    private Rect settingRect;

    private Rect timerRect;
    private Rect contentRect;

    public LauncherTopItem purchaseItem;
    public LauncherTopItem messageItem;
    public LauncherTopItem settingItem;
    private int purchaseWidth;
    private int messageWidth;
    private int settingWidth;

    private UserCenterContentView contentView;

    public UserCenterLayout(Context context) {
        this(context, null);
    }

    public UserCenterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The constructor leaves the person panel selected with focusArea at 1, so the screen
        // opens with the user info focused.
        LayoutInflater.from(context).inflate(R.layout.user_center_layout, this);
        purchaseItem = (LauncherTopItem) findViewById(R.id.user_center_top_purchase);
        topItems[0] = purchaseItem;
        messageItem = (LauncherTopItem) findViewById(R.id.user_center_top_message);
        topItems[1] = messageItem;
        settingItem = (LauncherTopItem) findViewById(R.id.user_center_top_setting);
        topItems[2] = settingItem;
        //purchase item is the default top item
        topIndex = 0;
        for (LauncherTopItem item : topItems) {
            // toScaledSp converts the reference pixel size into the sp value that
            // setTextSize(float) expects.
            item.textView.setTextSize(toScaledSp(32));
        }

        timer = (LauncherTimer) findViewById(R.id.user_center_timer);

        contentScroll = (ScrollView) findViewById(R.id.user_center_content_scroll);
        contentScroll.setSmoothScrollingEnabled(true);
        contentScroll.setVerticalScrollBarEnabled(false);
        contentView = new UserCenterContentView(this.context);
        contentScroll.addView(contentView);

        personContent = contentView.personContent;
        personContent.setSelected(true);
        contentScroll.smoothScrollTo(0, 0);

        vipScroll = contentView.vipScroll;
        vipContainer = contentView.vipContainer;
        // Passing null builds four placeholder VIP items until setVipData delivers real services.
        setVipItems(null);

        sectionContainer = contentView.sectionContainer;
        // The history, favorite and download lists are still null here; the set*Data methods push
        // data into these panels once they exist.
        initSections();

        setBackgroundResource(R.drawable.main_bg);
    }

    /**
     * vipPadding is 40 px at 1920 wide and 26 px at 1280 wide. With services, one item is built
     * per service, and each binds vipClickListener as it stands at this moment.
     */
    private void setVipItems(ApiUserServices.ServicesBean[] vipServices) {
        vipIndex = 0;
        this.vipServices = vipServices;
        vipContainer.removeAllViews();
        vipPadding = screenWidth * 40 / 1920;
        vipScroll.setPadding(vipPadding, 0, 0, 0);
        vipScroll.smoothScrollTo(0, 0);
        VipItemView vipItem = null;
        if (vipServices == null) {
            vipCount = 4;
            vipItems = new VipItemView[4];
            for(int i = 0; i < 4; i++) {
                vipItem = new VipItemView(context);
                switch (i) {
                    case 0: {
                        vipItem.setBackgroundResource(R.drawable.live_vip_item_bg);
                        break;
                    }
                    case 1: {
                        vipItem.setBackgroundResource(R.drawable.sysato_vip_item_bg);
                        break;
                    }
                    case 2: {
                        vipItem.setBackgroundResource(R.drawable.children_vip_item_bg);
                        break;
                    }
                    case 3: {
                        vipItem.setBackgroundResource(R.drawable.cibn_vip_item_bg);
                        break;
                    }
                }
                vipItems[i] = vipItem;
                vipContainer.addView(vipItems[i], i);
            }
        } else {
            vipItems = new VipItemView[vipServices.length];
            vipCount = vipServices.length;
            for (int i = 0; i < vipServices.length; i++) {
                vipItem = new VipItemView(context);
                vipItem.bindData(vipServices[i], vipClickListener);
                vipItems[i] = vipItem;
                vipContainer.addView(vipItem, i);
            }
        }
        // When a VIP item held focus during the rebuild, vipIndex was just reset to 0, so the new
        // first item is selected to keep focus inside the row.
        if (focusArea == 1 && !personContent.isSelected()) {
            setVipItemSelected(true);
            contentScroll.smoothScrollTo(0, 0);
        }
    }

    /**
     * Clears the margin that setVipFocusFirst gave the first item and returns the row's left inset
     * to the scroll view padding.
     */
    private void resetFirstVipMargin() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vipItems[0].getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        vipItems[0].setLayoutParams(params);
        vipScroll.setPadding(vipPadding, 0, 0, 0);
    }

    private void initSections() {
        HistoryPanel historyPanel = null;
        sectionViews = new HistoryPanel[3];
        for (int i = 0; i < 3; i++) {
            historyPanel = new HistoryPanel(context);
            switch (i) {
                case 0: {
                    historyPanel.setData(i, videoList, videoClickListener);
                    break;
                }
                case 1: {
                    historyPanel.setData(i, favoriteList, favoriteClickListener);
                    break;
                }
                case 2: {
                    historyPanel.setData(i, downloadList, downloadClickListener);
                    break;
                }
            }
            sectionViews[i] = historyPanel;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i != 2) {
                // The negative bottom margin on the first two panels pulls each following panel up
                // by screenWidth*50/1920, which is 50 px at 1920 wide and 33 px at 1280.
                lp.setMargins(0, 0, 0, -screenWidth * 50 / 1920);
            }
            sectionContainer.addView(sectionViews[i], lp);
        }
        // Gives the content view a chance to update after the sections are added.
        contentView.refreshLayout();
    }

    //set margin for the first vip item
    private void setVipFocusFirst(boolean focused) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vipItems[0].getLayoutParams();
        // While the first item is focused, the left inset moves from the scroll padding into its
        // left margin, and it gets the same width/20 right margin that other focused items get.
        params.setMargins(focused?vipPadding:0, 0, focused?vipItemWidth/20:0, 0);
        vipItems[0].setLayoutParams(params);
        vipScroll.setPadding(focused?0:vipPadding, 0, 0, 0);
        vipContainer.requestLayout();
    }

    /**
     * A focused item gets width/20 margins on both sides, so it takes about 1.1 item widths; the
     * scroll offsets in KeyLeft and KeyRight rely on this. getWidth is 0 before the item has been
     * laid out, so no margin is added then.
     */
    private void setVipItemSelected(boolean selected) {
        vipItemWidth = vipItems[vipIndex].getWidth();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vipItems[vipIndex].getLayoutParams();
        if (selected) {
            if (vipIndex != 0) {
                params.setMargins(vipItemWidth / 20, 0, vipItemWidth / 20, 0);
                vipItems[vipIndex].setLayoutParams(params);
                // The first item can still hold focus margins from earlier, so they are cleared
                // whenever another item becomes focused.
                resetFirstVipMargin();
            } else if (vipIndex == 0){
                setVipFocusFirst(true);
            }
        } else {
            if (vipIndex != 0) {
                params.setMargins(0, 0, 0, 0);
                vipItems[vipIndex].setLayoutParams(params);
            }
            // Runs for every deselection, so the row's left padding is restored no matter which
            // item lost focus.
            setVipFocusFirst(false);
        }
        vipItems[vipIndex].setSelected(selected);
    }

    @Override
    public boolean KeyTop() {
        switch (focusArea) {
            case 0: {
                break;
            }

            // Moving up from the person panel or the VIP row always lands on the purchase item,
            // and vipIndex is reset so the row starts from its first item next time.
            case 1: {
                if (personContent.isSelected()) {
                    personContent.setSelected(false);
                } else {
                    setVipItemSelected(false);
                    vipIndex = 0;
                }
                topIndex = 0;
                topItems[topIndex].setSelected(true);
                focusArea = 0;
                break;
            }
            case 2: {
                // From the first section, focus returns to the person panel rather than to the VIP
                // row.
                if (sectionIndex == 0) {
                    sectionViews[sectionIndex].setSelected(false);
                    personContent.setSelected(true);
                    focusArea = 1;
                    contentScroll.smoothScrollTo(0, 0);
                    return true;
                }
                sectionViews[sectionIndex].setSelected(false);
                // The position inside the section being left is carried over to the section above,
                // so the vertical move keeps its column.
                int index = sectionViews[sectionIndex].getIndex();
                sectionIndex--;
                // Scrolls so the target section sits below the person panel. With panel height
                // 300, section height 400, screenWidth 1920 and sectionIndex now 1, it scrolls to
                // 400 + 300 + 50 = 750.
                contentScroll.smoothScrollTo(0, sectionIndex * sectionViews[sectionIndex].getHeight() + personContent.getHeight() + screenWidth * 50/1920);
                sectionViews[sectionIndex].setIndex(index);
                sectionViews[sectionIndex].setSelected(true);
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean KeyBottom() {
        switch (focusArea) {
            case 0: {
                topItems[topIndex].setSelected(false);
                personContent.setSelected(true);
                focusArea = 1;
                break;
            }
            case 1: {
                if (personContent.isSelected()) {
                    personContent.setSelected(false);
                } else {
                    setVipItemSelected(false);
                }
                sectionIndex = 0;
                sectionViews[sectionIndex].setSelected(true);
                // sectionIndex is 0 here, so the offset is just the person panel height plus
                // screenWidth*50/1920.
                contentScroll.smoothScrollTo(0, personContent.getHeight() + sectionIndex * sectionViews[sectionIndex].getHeight() + screenWidth * 50/1920);
                focusArea = 2;
                break;
            }

            case 2: {
                // Nothing happens below the third section, but the key is still reported as
                // handled.
                if (sectionIndex < 2) {
                    sectionViews[sectionIndex].setSelected(false);
                    int index = sectionViews[sectionIndex].getIndex();
                    sectionIndex++;
                    // With panel height 300, section height 400, screenWidth 1920 and sectionIndex
                    // now 2, it scrolls to 300 + 800 + 70 = 1170.
                    contentScroll.smoothScrollTo(0, personContent.getHeight() + sectionIndex * sectionViews[sectionIndex].getHeight() + screenWidth * 70 / 1920);
                    sectionViews[sectionIndex].setIndex(index);
                    sectionViews[sectionIndex].setSelected(true);
                }
            }
        }
        return true;
    }

    @Override
    public boolean KeyLeft() {
        switch (focusArea) {
            case 0: {
                if (topIndex > 0) {
                    topItems[topIndex].setSelected(false);
                    topIndex--;
                    topItems[topIndex].setSelected(true);
                }
                break;
            }
            case 1: {
                if (!personContent.isSelected()) {
                    // Pressing left on the first VIP item moves focus back to the person panel.
                    if (vipIndex == 0) {
                        setVipItemSelected(false);
                        personContent.setSelected(true);
                    } else {
                        setVipItemSelected(false);
                        vipIndex--;
                        if (vipIndex == 0) {
                            vipScroll.smoothScrollTo(0, 0);
                        } else {
                            int itemWidth = vipItems[vipIndex].getWidth();
                            vipViewportWidth = vipScroll.getWidth() - screenWidth * 40 / 1920;
                            // This centres the item with its focus margins in the visible width.
                            // With a 1920 scroll view, viewport 1880, item width 400 and vipIndex
                            // 2, the offset is 800 - (1880 - 440)/2 = 80.
                            vipScroll.smoothScrollTo((int)(vipIndex * itemWidth - (vipViewportWidth - itemWidth * 1.1)/2), 0);
                        }
                        setVipItemSelected(true);
                    }
                }
                break;
            }

            case 2:{
                sectionViews[sectionIndex].selectPrevious();
                break;
            }
        }
        return true;
    }

    @Override
    public boolean KeyRight() {
        switch (focusArea) {
            case 0: {
                if (topIndex < 2) {
                    topItems[topIndex].setSelected(false);
                    topIndex++;
                    topItems[topIndex].setSelected(true);
                }
                break;
            }
            case 1: {
                if (personContent.isSelected()) {
                    personContent.setSelected(false);
                    vipIndex = 0;
                    setVipItemSelected(true);
                    vipScroll.smoothScrollTo(0, 0);
                } else {
                    // Right is ignored on the last VIP item.
                    if (vipIndex + 1 <= vipCount - 1) {
                        setVipItemSelected(false);
                        vipIndex ++;
                        int itemWidth = vipItems[vipIndex].getWidth();
                        vipViewportWidth = vipScroll.getWidth() - screenWidth * 40 / 1920;
                        if (vipIndex == vipCount - 1) {
                            // The last item does not use the centring formula; the scroll goes
                            // past its left edge by vipPadding so the row ends up at its far
                            // right.
                            vipScroll.smoothScrollTo(vipIndex * itemWidth + vipPadding, 0);
                        } else {
                            vipScroll.smoothScrollTo((int) (vipIndex * itemWidth - (vipViewportWidth - itemWidth * 1.1) / 2), 0);
                        }
                        setVipItemSelected(true);
                    }
                }
                break;
            }

            case 2: {
                sectionViews[sectionIndex].selectNext();
                break;
            }
        }
        return true;
    }

    /**
     * Subtracts half a pixel, then divides by the font scale. With scaledDensity 2, 32 becomes
     * 15.75 sp, which renders at 31.5 px.
     */
    protected float toScaledSp(int pixel) {
        final float fontScale = getResources().getDisplayMetrics().scaledDensity;
        return (pixel - 0.5f)/fontScale;
    }

    /**
     * Returns the view that has focus in the current area; inside sections the panel decides which
     * child that is. Returns null when focusArea is outside 0–2.
     */
    @Override
    public View getCurrentView() {
        switch (focusArea) {
            case 0: {
                return topItems[topIndex];
            }

            case 1: {
                if (personContent.isSelected()) {
                    return personContent;
                } else {
                    return vipItems[vipIndex];
                }
            }

            case 2: {
                return sectionViews[sectionIndex].getCurrentView();
            }
        }
        return null;
    }

    /**
     * Margins scale with screen width against a 1920 reference. Each top item is measured with no
     * limit and then pinned to its natural width and the shared purchase height. The content area
     * fills what is left below the top row: at 1920×1080 with top items 60 px high, that is 1080 -
     * 20 - 60 = 1000.
     */
    @Override
    public void measureItems() {
        topMargin = screenWidth * 22/1920;
        sideMargin = screenWidth * 100/1920;

        measureUnspecified(purchaseItem);
        purchaseWidth = purchaseItem.getMeasuredWidth();
        topItemHeight = purchaseItem.getMeasuredHeight();
        measureExactly(settingItem, settingWidth, topItemHeight);

        measureUnspecified(messageItem);
        messageWidth = messageItem.getMeasuredWidth();
        measureExactly(messageItem, messageWidth, topItemHeight);

        measureUnspecified(settingItem);
        settingWidth = settingItem.getMeasuredWidth();
        measureExactly(settingItem, settingWidth, topItemHeight);

        timer.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        timerWidth = timer.getMeasuredWidth();
        timerHeight = timer.getMeasuredHeight();

        gapHeight = screenWidth * 20/1920;
        contentWidth = screenWidth;
        contentHeight = screenHeight - gapHeight - topItemHeight;
    }

    @Override
    public void onInitContext(Context context) {

    }

    /**
     * The three top items sit left to right from sideMargin, separated by gap, and the timer is
     * right-aligned sideMargin from the right edge. Content starts gapHeight below the top items
     * minus topMargin: with height 60, gap 20 and margin 22, the top is 58.
     */
    @Override
    public void layoutItems(boolean changed, int l, int t, int r, int b) {
        purchaseRect.left = sideMargin;
        purchaseRect.right = purchaseRect.left + purchaseWidth;
        purchaseRect.top = 0;
        purchaseRect.bottom = purchaseRect.top + topItemHeight;

        messageRect.left = purchaseRect.right + gap;
        messageRect.right = messageRect.left + messageWidth;
        messageRect.top = purchaseRect.top;
        messageRect.bottom = messageRect.top + topItemHeight;

        settingRect.left = messageRect.right + gap;
        settingRect.right = settingRect.left + settingWidth;
        settingRect.top = messageRect.top;
        settingRect.bottom = settingRect.top + topItemHeight;

        timerRect.right = screenWidth - sideMargin;
        timerRect.left = timerRect.right - timerWidth;
        timerRect.top = topMargin;
        timerRect.bottom = timerRect.top + timerHeight;

        contentRect.left = 0;
        contentRect.right = contentWidth;
        contentRect.top = gapHeight + purchaseRect.bottom - topMargin;
        contentRect.bottom = contentRect.top + contentHeight;
    }

    @Override
    public void createRects() {
        purchaseRect = new Rect();
        messageRect = new Rect();
        settingRect = new Rect();
        timerRect = new Rect();
        contentRect = new Rect();
    }

    @Override
    public void onCreateContext(Context context) {

    }

    /**
     * Data can arrive before or after the panels exist. It is stored so initSections can use it,
     * and it is also pushed into panel 0 right away when that panel exists.
     */
    public void setVideoData(ArrayList<WatchHistory> videoList, View.OnClickListener videoClickListener) {
        this.videoList = videoList;
        this.videoClickListener = videoClickListener;
        if (sectionViews[0] != null) {
            sectionViews[0].setData(0, this.videoList, this.videoClickListener);
        }
    }


    public void setDownloadData(List<DownloadInfo> downloadList,  View.OnClickListener clickListener) {
        this.downloadList = downloadList;
        downloadClickListener = clickListener;
        if (sectionViews[2] != null) {
            sectionViews[2].setData(2, this.downloadList, this.downloadClickListener);
        }
    }

    public void setFavoriteData(ArrayList<FavoriteVideo> favoriteList, View.OnClickListener favoriteClickListener) {
        this.favoriteList = favoriteList;
        this.favoriteClickListener = favoriteClickListener;
        if (sectionViews[1] != null) {
            sectionViews[1].setData(1, this.favoriteList, this.favoriteClickListener);
        }
    }

    @Override
    public void onRelease() {

    }

    public void refreshContent() {
        personContent.refreshUserInfo();
    }

    public void updateUserInfo() {
        refreshContent();
    }

    public void updateLoginState() {
        refreshContent();
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r ,b);
        layoutItem(purchaseItem, purchaseRect);
        layoutItem(messageItem, messageRect);
        layoutItem(settingItem, settingRect);
        layoutItem(timer, timerRect);
        layoutItem(contentScroll, contentRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measureItem(purchaseItem, purchaseWidth, topItemHeight);
        measureItem(messageItem, messageWidth, topItemHeight);
        measureItem(settingItem, settingWidth, topItemHeight);
        measureItem(timer, timerWidth, timerHeight);
        measureItem(contentScroll, contentWidth, contentHeight);
    }



    /**
     * Services are always stored, but the row is rebuilt only when the list is non-empty;
     * otherwise the current items stay. setmVipItemClickListener must be called first, because
     * each item binds the listener when it is built.
     */
    public void setVipData(ApiUserServices userServices) {
        vipServices = userServices.services;
        if (userServices.services != null && userServices.services.length > 0) {
            setVipItems(userServices.services);
        }
    }

    public void setmVipItemClickListener(View.OnClickListener vipItemClickListener) {
        vipClickListener = vipItemClickListener;
    }

}
