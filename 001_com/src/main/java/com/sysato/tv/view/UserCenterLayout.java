/*
 * Builds the user-center screen: a person-info card, notice/service/setting tiles, a divider, a
 * row of four history/collect/purchased/download tiles and two recommendation cards. Sizes are
 * scaled in measureChildren from a 1920x1080 design, stored in Rects by layoutChildren, and
 * applied in onMeasure/onLayout. Remote-control keys move a selection across a fixed ten-entry
 * focus list, using a static index plus a row counter. bindItems must run before any key handler,
 * because it creates that list and marks the first selected view.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.sysato.tv.models.api.ApiUsersUserRecommendsResult;
import com.sysato.tvbox.R;
import com.bravovio.image.ImageLoader;
import com.bravovio.util.PrefsHelper;

import java.util.LinkedList;
import java.util.List;

public class UserCenterLayout extends BaseTvItemView {
    private static String TAG = UserCenterLayout.class.getCanonicalName();
    /**
     * Static, so every instance shares it and it keeps its value across bindItems calls, which
     * reselect the view at this index; resetFocus puts it back to 0.
     */
    private static int focusIndex = 0;
    private int historyHeight;
    private int collectWidth;
    private int collectHeight;
    private int purchasedWidth;
    private int purchasedHeight;
    private int downloadWidth;
    private int downloadHeight;
    private int vipWidth;
    private int vipHeight;
    private int spreadWidth;
    private int spreadHeight;
    private int dividerWidth;
    private int dividerHeight;
    private int marginLeft;
    private int vipTop;
    private int gap;
    private int rowTop;
    private int smallGap;

    private Rect personInfoRect;
    private Rect notifyRect;
    private Rect serviceRect;
    private Rect settingRect;
    private Rect historyRect;
    private Rect collectRect;
    private Rect purchasedRect;
    private Rect downloadRect;
    private Rect vipRect;
    private Rect spreadRect;
    private Rect dividerRect;
    /**
     * Set from the focus list size (10); KeyRight stops at focusCount - 1.
     */
    private int focusCount;
    /**
     * Grid row of the selected view: 0 holds indices 0-3, 1 holds 4-7, 2 holds 8-9.
     */
    private int focusRow;
    /**
     * Stays null until bindItems runs, so the key handlers and getCurrentView depend on that call
     * coming first.
     */
    private List<View> focusList;

    private View focusedView;
    private int personInfoWidth;
    private int personInfoHeight;

    public UserCenterPersonInfo personInfoView;

    // 系统通知和我的客服布局
    private int notifyWidth;
    private int notifyHeight;
    private int serviceWidth;
    private int serviceHeight;
    private int settingWidth;
    private int settingHeight;
    public UserCenterItemView systemNotifyView;
    public UserCenterItemView myServiceView;
    public UserCenterItemView historyView;
    public UserCenterItemView collectView;
    public UserCenterItemView purchasedView;
    public UserCenterItemView downloadView;
    public UserCenterItemView settingView;
    public UserCenterItemImageView vipView;
    public UserCenterItemImageView spreadView;

    private int historyWidth;

    private View dividerView;

    public UserCenterLayout(Context context) {
        this(context, null);
    }

    public UserCenterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this as root attaches the layout's children here, so the findViewById
        // casts below only work if the XML ids have these view types.
        LayoutInflater.from(context).inflate(R.layout.user_center_layout, this);
        personInfoView = (UserCenterPersonInfo) findViewById(R.id.person_info);
        systemNotifyView = (UserCenterItemView) findViewById(R.id.system_notify);
        myServiceView = (UserCenterItemView) findViewById(R.id.my_service);
        historyView = (UserCenterItemView) findViewById(R.id.user_center_history);
        collectView = (UserCenterItemView) findViewById(R.id.user_center_collect);
        purchasedView = (UserCenterItemView) findViewById(R.id.user_center_purchased);
        downloadView = (UserCenterItemView) findViewById(R.id.user_center_download);
        settingView = (UserCenterItemView) findViewById(R.id.card_view_setting);
        vipView = (UserCenterItemImageView) findViewById(R.id.card_view_vip);
        spreadView = (UserCenterItemImageView) findViewById(R.id.card_view_spread);
        dividerView = findViewById(R.id.user_center_divide);
        setBackgroundResource(R.drawable.user_center_bg);
        // The setting tile gets its data once here; the other tiles are filled in bindItems.
        settingView.setData(2, R.drawable.user_center_setting, null, null);
    }

    /**
     * Rebuilds the list in a fixed order, top row left to right, then the tile row, then the two
     * cards; the key handlers' hard-coded indices 1, 3, 4, 7 and 8 depend on this order.
     */
    private void initFocusList() {
        focusList = new LinkedList<>();
        if (focusList.size() == 0) {
            focusList.add(personInfoView);
            focusList.add(systemNotifyView);
            focusList.add(myServiceView);
            focusList.add(settingView);
            focusList.add(historyView);
            focusList.add(collectView);
            focusList.add(purchasedView);
            focusList.add(downloadView);
            focusList.add(vipView);
            focusList.add(spreadView);
        }
        focusCount = focusList.size();
    }

    /**
     * Moves down a row and returns true when the key is consumed. At the bottom row the row is
     * clamped to 2 and the key is still consumed. Into row 1 the index moves by one column width
     * of 4; into row 2 it always lands on the VIP card.
     */
    @Override
    public boolean KeyBottom() {
        focusRow++;
        if (focusRow > 2) {
            focusRow = 2;
            return true;
        } else {
            switch (focusRow) {
                case 1:
                    if (focusedView != null) {
                        focusedView.setSelected(false);
                    }
                    // From row 0, index 1 (notice) goes to 5 (collect) and 3 (setting) goes to 7
                    // (download), so the check below passes for every row-0 start.
                    focusIndex = focusIndex + 4;
                    if (focusIndex <= focusList.size() - 1) {
                        focusedView = focusList.get(focusIndex);
                        if (focusedView != null) {
                            focusedView.setSelected(true);
                        }
                        return true;
                    }
                    // Falling through returns false, which lets the caller treat the key as not
                    // handled.
                    break;
                case 2:
                    if (focusedView != null) {
                        focusedView.setSelected(false);
                    }
                    // Every tile in row 1 leads down to the VIP card at index 8, whichever column
                    // it is in.
                    focusIndex = 8;
                    focusedView = focusList.get(focusIndex);
                    if (focusedView != null) {
                        focusedView.setSelected(true);
                    }
                    return true;
                default:
                    return super.KeyBottom();
            }
        }
        return false;
    }

    /**
     * Steps to the previous entry in list order, so from the first tile of a row it wraps to the
     * last entry of the row above. Returns false at index 0 so the caller can handle the key.
     */
    @Override
    public boolean KeyLeft() {
        if (focusIndex > 0) {
            if (focusedView != null) {
                focusedView.setSelected(false);
            }
            focusIndex--;
            focusedView = focusList.get(focusIndex);
            if (focusedView != null) {
                focusedView.setSelected(true);
            }
            // Landing on 3 or 7 means the step crossed from the start of a row to the end of the
            // row above, so the row counter follows.
            if (focusIndex == 3) {
                focusRow--;
            } else if (focusIndex == 7) {
                focusRow--;
            }
            return true;
        }
        return false;
    }

    /**
     * Steps to the next entry in list order and wraps into the next row. Returns false at the last
     * entry (spread card, index 9).
     */
    @Override
    public boolean KeyRight() {
        if (focusIndex < focusCount - 1) {
            if (focusedView != null) {
                focusedView.setSelected(false);
            }
            focusIndex++;
            focusedView = focusList.get(focusIndex);
            if (focusedView != null) {
                focusedView.setSelected(true);
            }
            // Reaching 4 or 8 means the step crossed into the next row.
            if (focusIndex == 4) {
                focusRow++;
            } else if (focusIndex == 8) {
                focusRow++;
            }
            return true;
        }
        return false;
    }

    /**
     * Moves up a row. At row 0 it clamps and still consumes the key. Entering row 0 always selects
     * the notice tile. Entering row 1 subtracts 3, so VIP (8) goes to collect (5) and spread (9)
     * goes to purchased (6).
     */
    @Override
    public boolean KeyTop() {
        focusRow--;
        if (focusRow < 0) {
            focusRow = 0;
            return true;
        } else {
            switch (focusRow) {
                case 0:
                    if (focusedView != null) {
                        focusedView.setSelected(false);
                    }
                    focusIndex = 1;
                    focusedView = focusList.get(focusIndex);
                    if (focusedView != null) {
                        focusedView.setSelected(true);
                    }
                    return true;
                case 1:
                    if (focusedView != null) {
                        focusedView.setSelected(false);
                    }
                    focusIndex = focusIndex - 3;
                    focusedView = focusList.get(focusIndex);
                    if (focusedView != null) {
                        focusedView.setSelected(true);
                    }
                    return true;
                default:
                    return super.KeyTop();
            }
        }
    }

    /**
     * Converts design pixels from a 1920x1080 layout to the current screen. Multiplying before
     * dividing keeps integer precision: on a 1280-wide screen smallGap = 28*1280/1920 = 18.
     * Padding is added so that the focus backgrounds fit around the scaled content.
     */
    @Override
    public void measureChildren() {
        smallGap = 28 * screenWidth / 1920;
        vipTop = 676 * screenHeight / 1080;
        marginLeft = 98 * screenWidth / 1920;
        gap = 52 * screenWidth / 1920;
        rowTop = 352 * screenHeight / 1080;
        /** 1.个人信息布局*/
        personInfoWidth = 685 * screenWidth / 1920;
        personInfoHeight = 127 * screenHeight / 1080;

        /** 2.系统通知和我的客服布局*/
        serviceWidth = 308 * screenWidth / 1920 + horizontalPadding * 2;
        serviceHeight = 147 * screenHeight / 1080 + verticalPadding * 2;
        notifyHeight = serviceHeight;
        notifyWidth = serviceWidth;
        settingHeight = serviceHeight;
        // Setting width comes from its height, so the setting tile is the square of the shared
        // height plus extra horizontal padding.
        settingWidth = settingHeight + horizontalPadding * 2;

        /** 3.分割线*/
        dividerWidth = 1800 * screenWidth / 1920;
        // Divider thickness comes from a dimension resource and is not scaled by screen height.
        dividerHeight = getResources().getDimensionPixelSize(R.dimen.divider_height);

        /** 4.历史，收藏，购买，下载布局*/
        historyWidth = 421 * screenWidth / 1920 + horizontalPadding;
        historyHeight = 250 * screenHeight / 1080 + verticalPadding * 2;
        collectWidth = historyWidth;
        collectHeight = historyHeight;
        purchasedWidth = historyWidth;
        purchasedHeight = historyHeight;
        downloadWidth = historyWidth;
        downloadHeight = historyHeight;

        /** 5.会员和推广卡片*/
        vipWidth = 836 * screenWidth / 1920 + horizontalPadding * 2;
        // Card height also includes one horizontal padding on top of the vertical padding.
        vipHeight = 330 * screenHeight / 1080 + verticalPadding * 2 + horizontalPadding;
        spreadWidth = vipWidth;
        spreadHeight = vipHeight;
    }

    /**
     * Always writes the count into the collect tile, but shows the badge only when the
     * "is_open_favorite" preference is false and num is non-zero. For example, num 3 with the
     * preference false shows it; num 0 always hides it.
     */
    public void updateCollectBadge(int num) {
        collectView.setMsgNum(num);
        if (PrefsHelper.getBoolean(viewContext, "is_open_favorite", false) || num == 0)
            collectView.message.setVisibility(INVISIBLE);
        else
            collectView.message.setVisibility(VISIBLE);
    }

    @Override
    public void setupViews(Context context) {

    }

    /**
     * Fills the Rects that onLayout applies. The top row is built right to left: setting is
     * anchored to the right edge, then service, then notify are each placed left of the previous
     * one. The other sections use fixed offsets from the scaled values.
     */
    @Override
    public void layoutChildren(boolean changed, int l, int t, int r, int b) {
        /** 1.用户个人信息布局*/
        personInfoRect.left = marginLeft;
        personInfoRect.right = personInfoRect.left + personInfoWidth;
        // The top margin reuses the left margin value.
        personInfoRect.top = personInfoRect.left;
        personInfoRect.bottom = personInfoRect.top + personInfoHeight;

        // Adding padding back moves the setting tile's padded background past the margin, so its
        // visible content lines up with the margin.
        settingRect.right = layoutWidth - marginLeft + horizontalPadding * 2;
        settingRect.left = settingRect.right - settingWidth;
        // Centres the taller setting tile on the person-info card, then pushes it down by half a
        // small gap. For example, a setting height of 207 and a card height of 127 moves it up by
        // 40 before that shift.
        settingRect.top = personInfoRect.top - (settingHeight - personInfoHeight) / 2 + smallGap / 2;
        settingRect.bottom = settingRect.top + settingHeight + horizontalPadding * 2;

        /** 2.系统通知和我的客服*/
        serviceRect.right = settingRect.left - gap + horizontalPadding * 3;
        serviceRect.left = serviceRect.right - serviceWidth;
        serviceRect.top = settingRect.top;
        serviceRect.bottom = serviceRect.top + serviceHeight + horizontalPadding * 2;

        notifyRect.right = serviceRect.left - gap + horizontalPadding * 3;
        notifyRect.left = notifyRect.right - notifyWidth;
        notifyRect.top = serviceRect.top;
        notifyRect.bottom = notifyRect.top + notifyHeight + horizontalPadding * 2;
        /** 3.分割线*/
        dividerRect.left = (layoutWidth - dividerWidth) / 2;
        dividerRect.right = layoutWidth - dividerRect.left;
        dividerRect.top = serviceRect.bottom + gap - horizontalPadding * 2;
        dividerRect.bottom = dividerRect.top + dividerHeight;


        /** 4.会员和推广*/
        vipRect.left = marginLeft - horizontalPadding;
        vipRect.right = vipRect.left + vipWidth;
        vipRect.top = vipTop - verticalPadding;
        vipRect.bottom = vipRect.top + vipHeight;
        spreadRect.left = vipRect.right + gap - horizontalPadding * 2;
        spreadRect.right = spreadRect.left + spreadWidth;
        spreadRect.top = vipRect.top;
        spreadRect.bottom = vipRect.bottom;
        /** 5.历史，收藏，购买，下载*/
        historyRect.left = marginLeft - horizontalPadding;
        historyRect.right = historyRect.left + historyWidth;
        historyRect.top = rowTop;
        historyRect.bottom = historyRect.top + historyHeight;
        // Each following tile is offset by gap - smallGap - horizontalPadding; at 1920 width that
        // is 24 px minus padding.
        collectRect.left = historyRect.right + gap - smallGap - horizontalPadding;
        collectRect.right = collectRect.left + collectWidth;
        collectRect.top = historyRect.top;
        collectRect.bottom = historyRect.bottom;
        purchasedRect.left = collectRect.right + gap - smallGap - horizontalPadding;
        purchasedRect.right = purchasedRect.left + purchasedWidth;
        purchasedRect.top = historyRect.top;
        purchasedRect.bottom = historyRect.bottom;
        downloadRect.left = purchasedRect.right + gap - smallGap - horizontalPadding;
        downloadRect.right = downloadRect.left + downloadWidth;
        downloadRect.top = historyRect.top;
        downloadRect.bottom = historyRect.bottom;
    }

    /**
     * Binds a one-element array to the VIP card only, and a two-element array to both cards. Any
     * other length leaves both cards as they were, and a null array throws on length. Each card's
     * tag holds the link of its entry.
     */
    public void bindRecommends(ApiUsersUserRecommendsResult.RecommendsResult[] result) {
        if (result.length == 1) {
            ImageLoader.loadImage(result[0].image, vipView.image,
                    R.color.white);
            vipView.setTag(result[0].link);
        } else if (result.length == 2) {
            ImageLoader.loadImage(result[0].image, vipView.image,
                    R.color.white);
            vipView.setTag(result[0].link);
            ImageLoader.loadImage(result[1].image, spreadView.image,
                    R.color.white);
            spreadView.setTag(result[1].link);
        }
    }

    @Override
    public void createRects() {
        personInfoRect = new Rect();
        notifyRect = new Rect();
        serviceRect = new Rect();
        settingRect = new Rect();
        dividerRect = new Rect();
        historyRect = new Rect();
        collectRect = new Rect();
        purchasedRect = new Rect();
        downloadRect = new Rect();
        vipRect = new Rect();
        spreadRect = new Rect();
    }

    @Override
    public void onRelease(Context context) {

    }

    @Override
    public void onDetach() {

    }

    // bindItem
    public void bindItems() {
        // Type 0 gives icon-only tiles and type 1 gives icon tiles with a label string; the
        // trailing nulls are passed through unchanged.
        systemNotifyView.setData(0, R.drawable.user_center_notice, null, null);
        myServiceView.setData(0, R.drawable.user_center_service, null, null);
        historyView.setData(1, R.drawable.user_center_history, getResources().getString(R.string.user_center_history), null);
        collectView.setData(1, R.drawable.user_center_collect, getResources().getString(R.string.user_center_collect), null);
        purchasedView.setData(1, R.drawable.user_center_purchased, getResources().getString(R.string.user_center_purchased), null);
        downloadView.setData(1, R.drawable.user_center_download, getResources().getString(R.string.user_center_download), null);
        // The focus list is built here, after the tiles have their data, and replaces any earlier
        // list.
        initFocusList();
        if (focusedView != null) {
            focusedView.setSelected(false);
        }
        // Reselects the entry at the shared static index, so focus comes back to where it was
        // unless resetFocus ran before this call.
        focusedView = focusList.get(focusIndex);
        focusedView.setSelected(true);
        // Derives the row from the index, for example index 6 gives row 1 and index 9 gives row 2,
        // so the up and down keys start out consistent.
        focusRow = focusIndex < 4 ? 0 : (focusIndex < 8 ? 1 : 2);
    }

    public void resetFocus() {
        // Only the index changes; the currently selected view stays selected until the next
        // bindItems.
        focusIndex = 0;
    }

    @Override
    public View getCurrentView() {
        return focusedView;
    }

    /**
     * Places each child at the Rect from layoutChildren; those Rects must already exist
     * (createRects) and be filled.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutChild(personInfoView, personInfoRect);
        layoutChild(settingView, settingRect);
        layoutChild(myServiceView, serviceRect);
        layoutChild(systemNotifyView, notifyRect);
        layoutChild(dividerView, dividerRect);
        layoutChild(vipView, vipRect);
        layoutChild(spreadView, spreadRect);
        layoutChild(historyView, historyRect);
        layoutChild(collectView, collectRect);
        layoutChild(purchasedView, purchasedRect);
        layoutChild(downloadView, downloadRect);
    }

    /**
     * Forces every child to the exact size computed in measureChildren, whatever its own layout
     * parameters say.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildExactly(personInfoView, personInfoWidth, personInfoHeight);
        measureChildExactly(systemNotifyView, notifyWidth, notifyHeight);
        measureChildExactly(myServiceView, serviceWidth, serviceHeight);
        measureChildExactly(settingView, settingWidth, settingHeight);
        measureChildExactly(dividerView, dividerWidth, dividerHeight);
        measureChildExactly(historyView, historyWidth, historyHeight);
        measureChildExactly(collectView, collectWidth, collectHeight);
        measureChildExactly(purchasedView, purchasedWidth, purchasedHeight);
        measureChildExactly(downloadView, downloadWidth, downloadHeight);
        measureChildExactly(vipView, vipWidth, vipHeight);
        measureChildExactly(spreadView, spreadWidth, spreadHeight);
    }
}
