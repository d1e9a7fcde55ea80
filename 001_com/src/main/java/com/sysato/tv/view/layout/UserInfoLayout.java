/*
 * Shows the user's profile panel with the stored profile fields, a paged list of purchase records
 * fetched once from a web API, and a logout button. The constructor inflates the views, adds four
 * reusable record rows plus a message view to the record container, and starts the request. The
 * request's callback either leaves a message in place or stores the records and draws page 1.
 * Paging keeps every record in memory and refills the same four rows for each page, while a slider
 * along a track marks the current page. Up and down move selection between the record list and the
 * logout button, and left or right page only while logout is not selected.
 */
package com.sysato.tv.view.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravovio.imagecache.ImageLoader;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebRequests;
import com.bravovio.web.WebResponse;
import com.sysato.tv.activity.HasLoginedActivity;
import com.sysato.tv.models.api.UserConsumeRecord;
import com.sysato.tv.models.api.user.ApiUserProfile;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.view.BaseItemView;
import com.sysato.tv.view.item.TitleSubtitleItemView;
import com.sysato.tvbox.R;

public class UserInfoLayout extends BaseItemView {
    private ImageView backgroundImage, shadowImage;
    private TextView backButton;
    private ImageView avatarImage;
    private TextView nicknameView, idView;

    private TextView balanceTypeView;
    private ImageView balanceIconView;
    private TextView balanceView;

    private LinearLayout recordContainer;
    private View sliderBg, slider;
    private TextView logoutButton;
    private TextView emptyView;
    private HasLoginedActivity activity;

    private int leftWidth, panelHeight;
    private int shadowWidth, shadowHeight;
    private int titleWidth, titleHeight;
    private int avatarWidth, avatarHeight;
    private int nicknameWidth, nicknameHeight;
    private int idWidth, idHeight;
    private int balanceTypeWidth, balanceTypeHeight;
    private int balanceIconWidth, balanceIconHeight;
    private int balanceWidth, balanceHeight;
    private int recordWidth, recordHeight;
    private int sliderBgWidth, sliderBgHeight;
    private int sliderItemWidth;
    private int logoutWidth, logoutHeight;
    private Rect bgRect, shadowRect, backRect;
    private Rect avatarRect;
    private Rect nicknameRect, idRect;
    private Rect balanceTypeRect, balanceIconRect, balanceRect;
    private Rect recordRect;
    private Rect sliderBgRect, sliderRect;
    private Rect logoutRect;
    /**
     * pageCount stays 0 until a non-empty result arrives.
     */
    private int recordCount = 0, pageCount = 0, currentPage = 1;  //总记录数，总页数，当前页(从1开始)
    /**
     * Holds the whole result in memory. Null means nothing has loaded yet, and movePage refuses to
     * page while it is null.
     */
    private UserConsumeRecord.Data[] records;
    /**
     * The four rows match the page size of 4 that refreshRecords assumes.
     */
    private TitleSubtitleItemView[] recordItems = new TitleSubtitleItemView[4];
    private boolean paging = false;  //是否正在加载

    //构造函数
    public UserInfoLayout(HasLoginedActivity ctx) {
        super(ctx);
        LayoutInflater.from(ctx).inflate(R.layout.activity_has_logined, this);
        this.activity = ctx;

        backgroundImage = (ImageView) findViewById(R.id.logined_bg);
        shadowImage = (ImageView) findViewById(R.id.logined_bg_shadow);
        backButton = (TextView) findViewById(R.id.logined_back);
        avatarImage = (ImageView) findViewById(R.id.logined_avatar);
        idView = (TextView) findViewById(R.id.logined_id);
        nicknameView = (TextView) findViewById(R.id.logined_nickname);
        balanceTypeView = (TextView) findViewById(R.id.logined_balance_type);
        balanceIconView = (ImageView) findViewById(R.id.logined_balance_icon);
        balanceView = (TextView) findViewById(R.id.logined_balance);
        recordContainer = (LinearLayout) findViewById(R.id.consume_record);
        sliderBg = findViewById(R.id.slider_bg);
        slider = findViewById(R.id.slider);
        logoutButton = (TextView) findViewById(R.id.log_out);
        // The logout button starts selected and focusable, so left and right do not page until
        // KeyTop moves selection to the records.
        logoutButton.setFocusable(true);
        logoutButton.setSelected(true);

        // Four record rows, filled page by page; the first drops its top gap.
        for (int i = 0; i < recordItems.length; i++) {
            recordItems[i] = new TitleSubtitleItemView(activity);
            recordItems[i].setIsFirst(i == 0);
            recordItems[i].setVisibility(View.GONE);
            // Row heights use a 1342-wide scale, 48 for the first row and 56 for the rest, which
            // is 48 and 56 at screenWidth 1342.
            recordContainer.addView(recordItems[i], new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, screenWidth * (i == 0 ? 48 : 56) / 1342));
        }

        // emptyView goes after the four rows and fills the container until records load.
        emptyView = new TextView(activity);
        showMessage(activity.getString(R.string.loading_data));

        // The request starts as soon as the view is constructed.
        getUserInfo();
    }

    @Override
    public void initSizes() {
        // The left panel is 504 of 1342 of the screen width, which is 721 at 1920 wide. Most sizes
        // below use the same 1342 scale.
        leftWidth = screenWidth * 504 / 1342;
        panelHeight = screenHeight;
        shadowWidth = screenWidth * 20 / 1342;
        shadowHeight = screenHeight;

        // The text size is scaled first, then the button is measured to wrap so its width follows
        // the text. The height is fixed at 50 of 1342.
        backButton.setTextSize(scaleTextSize(backButton, (screenWidth * 33 / 1342)));
        measureWrap(backButton);
        titleWidth = backButton.getMeasuredWidth();
        titleHeight = screenWidth * 50 / 1342;

        avatarWidth = screenWidth * 152 / 1342;
        avatarHeight = avatarWidth;

        nicknameWidth = leftWidth;
        nicknameHeight = screenWidth * 50 / 1342;

        idWidth = leftWidth;
        idHeight = screenWidth * 50 / 1342;

        balanceIconHeight = screenWidth * 28 / 1342;
        balanceIconWidth = balanceIconHeight;

        // The balance and balance-type widths are taken from their text as it stands when
        // initSizes runs, and onMeasure forces those widths exactly.
        balanceView.setTextSize(scaleTextSize(balanceView, screenWidth * 56 / 1342));
        measureWrap(balanceView);
        balanceWidth = balanceView.getMeasuredWidth();
        balanceHeight = screenWidth * 54 / 1342;

        balanceTypeView.setTextSize(scaleTextSize(balanceTypeView, screenWidth * 26 / 1342));
        measureWrap(balanceTypeView);
        balanceTypeWidth = balanceTypeView.getMeasuredWidth();
        // The balance-type height is half the balance height.
        balanceTypeHeight = balanceHeight / 2;

        recordHeight = screenWidth * 272 / 1342;
        recordWidth = screenWidth * 380 / 1342;
        recordContainer.setPadding(screenWidth * 30 / 1342, screenWidth * 22 / 1342, screenWidth * 13 / 1342, 0);

        // The track is inset 25 of 1342 on each side of the record box, so at screenWidth 1342 it
        // is 380 minus 50, giving 330.
        sliderBgWidth = recordWidth - screenWidth * 25 / 1342 * 2;        //滑块背景条宽
        // Unlike the other sizes, the track height uses a 1920 scale, giving 8 at 1920 wide.
        sliderBgHeight = screenWidth * 8 / 1920;        //滑块背景条高
        logoutWidth = screenWidth * 226 / 1342;
        logoutHeight = screenWidth * 50 / 1342;
    }

    @Override
    public void initViews(Context ctx) {
    }

    @Override
    public void computeRects(boolean changed, int left, int top, int right, int bottom) {
        bgRect.top = 0;
        bgRect.bottom = screenHeight;
        bgRect.left = 0;
        bgRect.right = leftWidth;
        shadowRect.top = 0;
        shadowRect.bottom = shadowHeight;
        shadowRect.left = leftWidth;
        shadowRect.right = shadowRect.left + shadowWidth;

        // The back button has equal top and left insets of 30 of 1342.
        backRect.top = (screenWidth * 30 / 1342);
        backRect.bottom = backRect.top + titleHeight;
        backRect.left = backRect.top;
        backRect.right = backRect.left + titleWidth;

        // The avatar top scales the height left after 630 of 1342 by 132/162 and then subtracts
        // 58. At 1342 by 755 that is (755 − 630) × 132 / 162 = 101, minus 58, giving 43.
        avatarRect.top = (((screenHeight - (screenWidth * 630 / 1342)) * 132 / 162) - (screenWidth * 58 / 1342));
        avatarRect.bottom = avatarRect.top + avatarHeight;
        avatarRect.left = (leftWidth - avatarWidth) / 2;
        avatarRect.right = avatarRect.left + avatarWidth;

        nicknameRect.top = avatarRect.bottom;
        nicknameRect.bottom = nicknameRect.top + nicknameHeight;
        nicknameRect.left = 0;
        nicknameRect.right = leftWidth;

        idRect.top = nicknameRect.bottom;
        idRect.bottom = idRect.top + idHeight;
        idRect.left = 0;
        idRect.right = leftWidth;

        // The icon, balance and type have staggered tops relative to idRect.bottom (+8, −10 and
        // +12 on the 1342 scale) and sit side by side with gaps 8 wide.
        balanceIconRect.top = idRect.bottom + screenWidth * 8 / 1342;
        balanceIconRect.bottom = balanceIconRect.top + balanceIconHeight;
        //图标、余额、余额类型连同两个8dp间距整体居中
        balanceIconRect.left = (leftWidth - balanceIconWidth - balanceWidth - balanceTypeWidth - screenWidth * 16 / 1342) / 2;
        balanceIconRect.right = balanceIconRect.left + balanceIconWidth;

        balanceRect.top = idRect.bottom - screenWidth * 10 / 1342;
        balanceRect.bottom = balanceRect.top + balanceHeight;
        balanceRect.left = balanceIconRect.right + screenWidth * 8 / 1342;
        balanceRect.right = balanceRect.left + balanceWidth;

        balanceTypeRect.top = idRect.bottom + screenWidth * 12 / 1342;
        balanceTypeRect.bottom = balanceTypeRect.top + balanceTypeHeight;
        balanceTypeRect.left = balanceRect.right + screenWidth * 8 / 1342;
        balanceTypeRect.right = balanceTypeRect.left + balanceTypeWidth;

        // The records sit 10 below the balance text and are centred in the left panel.
        recordRect.top = balanceRect.bottom + screenWidth * 10 / 1342;
        recordRect.bottom = recordRect.top + recordHeight;
        recordRect.left = (leftWidth - recordWidth) / 2;
        recordRect.right = recordRect.left + recordWidth;

        // The track top is 340 of 1920 below the top of the record box, inside its 272-of-1342
        // height. At screenWidth 1342 that places it at 237 within 272.
        sliderBgRect.top = recordRect.top + screenWidth * 340 / 1920;
        sliderBgRect.bottom = sliderBgRect.top + sliderBgHeight;
        sliderBgRect.left = recordRect.left + screenWidth * 25 / 1342;
        sliderBgRect.right = sliderBgRect.left + sliderBgWidth;

        logoutRect.top = recordRect.bottom + screenWidth * 26 / 1342;
        logoutRect.bottom = logoutRect.top + logoutHeight;
        logoutRect.left = (leftWidth - logoutWidth) / 2;
        logoutRect.right = logoutRect.left + logoutWidth;
    }

    @Override
    public void initRects() {
        bgRect = new Rect();
        shadowRect = new Rect();
        backRect = new Rect();
        avatarRect = new Rect();
        nicknameRect = new Rect();
        idRect = new Rect();
        balanceRect = new Rect();
        balanceIconRect = new Rect();
        balanceTypeRect = new Rect();
        recordRect = new Rect();
        sliderBgRect = new Rect();
        sliderRect = new Rect();
        logoutRect = new Rect();
    }

    @Override
    public void initData(Context ctx) {
    }

    @Override
    public void release() {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The slider is not placed here, because setSliderPosition lays it out directly whenever a
        // page is shown.
        layoutChild(backgroundImage, bgRect);
        layoutChild(shadowImage, shadowRect);
        layoutChild(avatarImage, avatarRect);
        layoutChild(nicknameView, nicknameRect);
        layoutChild(idView, idRect);
        layoutChild(balanceTypeView, balanceTypeRect);
        layoutChild(balanceIconView, balanceIconRect);
        layoutChild(balanceView, balanceRect);
        layoutChild(recordContainer, recordRect);
        layoutChild(sliderBg, sliderBgRect);
        layoutChild(logoutButton, logoutRect);
        layoutChild(backButton, backRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Every child gets exactly the size from initSizes and cannot grow with its content at
        // this stage.
        measureExactly(backgroundImage, leftWidth, panelHeight);
        measureExactly(shadowImage, shadowWidth, shadowHeight);
        measureExactly(backButton, titleWidth, titleHeight);
        measureExactly(avatarImage, avatarWidth, avatarHeight);
        measureExactly(nicknameView, nicknameWidth, nicknameHeight);
        measureExactly(idView, idWidth, idHeight);
        measureExactly(balanceTypeView, balanceTypeWidth, balanceTypeHeight);
        measureExactly(balanceIconView, balanceIconWidth, balanceIconHeight);
        measureExactly(balanceView, balanceWidth, balanceHeight);
        measureExactly(recordContainer, recordWidth, recordHeight);
        measureExactly(sliderBg, sliderBgWidth, sliderBgHeight);
        measureExactly(logoutButton, logoutWidth, logoutHeight);
    }

    //在记录区显示提示文字，并隐藏滑块
    private void showMessage(String msg) {
        // Reuses the single emptyView and appends it to recordContainer. addView throws if the
        // view already has a parent, which is why this is called only once, from the constructor.
        emptyView.setText(msg);
        emptyView.setGravity(Gravity.CENTER);
        recordContainer.addView(emptyView);
        ViewGroup.LayoutParams params = emptyView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        emptyView.setTextSize(scaleTextSize(emptyView, screenWidth * 24 / 1342));
        emptyView.setLayoutParams(params);
        emptyView.setTextColor(Color.WHITE);
        // Both slider views are hidden while a message shows, and the success callback makes them
        // visible again.
        sliderBg.setVisibility(View.INVISIBLE);
        slider.setVisibility(View.INVISIBLE);
        refreshLayout();
    }

    //移动翻页
    private void movePage(boolean pre) {
        // Page changes are ignored while a page is loading or before any records have loaded.
        if (paging || records == null) return;

        if (pre) { //前移一页
            // Paging wraps around. With pageCount 3, going back from page 1 gives 3, and going
            // forward from 3 gives 1.
            currentPage = (currentPage - 1) == 0 ? pageCount : (currentPage - 1); //最小页为1
            refreshRecords();
        } else {  //后移一页
            currentPage = (currentPage + 1) > pageCount ? 1 : (currentPage + 1);
            refreshRecords();
        }
    }

    //刷新当前页的记录
    private void refreshRecords() {
        int w = 0;

        // On the last page w is the number of records left. With 9 records, page 3 gives 9 − 8 =
        // 1, so rows 1 to 3 become INVISIBLE and keep their space.
        if (currentPage == pageCount) { //最后一页的记录数可能不足4个
            w = recordCount - (currentPage - 1) * 4;
            if (w < 4) {
                for (int i = w; i < 4; i++) {
                    recordItems[i].setVisibility(View.INVISIBLE);
                }
            }
        } else { //不是最后一页，每页4个
            // Other pages fill all four rows, and the loop below makes every row visible again
            // after any hiding on the last page.
            w = 4;
        }

        for (int i = 0; i < w; i++) {
            recordItems[i].setVisibility(View.VISIBLE);
            // Row i of page p maps to index (p − 1) × 4 + i, so row 0 of page 3 is index 8.
            UserConsumeRecord.Data record = records[(currentPage - 1) * 4 + i];
            recordItems[i].setTexts(record.productName, record.createdAt);
        }

        setSliderPosition(currentPage);
    }

    /**
     * Shows the stored profile, then loads the purchase records (first page of the purchase
     * history) into the record list.
     */
    private void getUserInfo() {
        ApiUserProfile.UserInfo info = Preferences.getUserInfo(activity);
        if (info != null) {
            nicknameView.setText(info.nickname);
            idView.setText(info.userId);
            balanceView.setText(info.qxcoinBalance);
            ImageLoader.loadImage(info.imageUrl, avatarImage, R.drawable.icon);
        }

        // paging blocks page moves until the callback clears it, whether the request succeeds or
        // fails.
        paging = true;
        HttpRequest request = HttpRequest.create("http://thirdparty.video-app.example/api/users/purchaseHistories");
        // Only page 1 is requested, and every record in that one response is paged locally.
        request.addQuery("page", 1);
        WebRequests.fetchAsync(request, UserConsumeRecord.class, new WebCallback() {
            @Override
            public void onResponse(WebResponse response) {
                // A missing response, a wrong result type, a status other than "success" or null
                // data shows the error text. The message view stays, so the slider stays hidden.
                paging = false;
                UserConsumeRecord result = null;
                if (response != null && response.result instanceof UserConsumeRecord) {
                    result = (UserConsumeRecord) response.result;
                }
                if (result == null || !"success".equals(result.status) || result.data == null) {
                    emptyView.setText(R.string.loading_error);
                    return;
                }
                if (result.data.isEmpty()) {
                    emptyView.setText(R.string.purchased_no_data);
                    return;
                }
                // pageCount rounds up, so 9 records give (9 + 3) / 4 = 3 pages. The empty case has
                // already returned, so pageCount is at least 1 from here on, which the division in
                // setSliderPosition relies on.
                records = result.data.toArray(new UserConsumeRecord.Data[0]);
                recordCount = records.length;
                pageCount = (recordCount + 3) / 4;
                currentPage = 1;
                // The message view is removed before the rows are filled, leaving only the four
                // rows in the container.
                recordContainer.removeView(emptyView);
                sliderBg.setVisibility(View.VISIBLE);
                slider.setVisibility(View.VISIBLE);
                refreshRecords();
            }
        });
    }

    //刷新滑块位置
    private void setSliderPosition(int seq) {
        // The slider shares the track's vertical extent, so computeRects must already have filled
        // sliderBgRect.
        sliderRect.top = sliderBgRect.top;
        sliderRect.bottom = sliderBgRect.bottom;
        // The track is split evenly by page. A 330-wide track with 3 pages gives 110 per page, and
        // page 2 starts 110 from the track's left edge. Integer division can leave a few pixels
        // unused at the right end.
        sliderItemWidth = sliderBgWidth / pageCount;
        sliderRect.left = sliderBgRect.left + (seq - 1) * sliderItemWidth;
        sliderRect.right = sliderRect.left + sliderItemWidth;

        layoutChild(slider, sliderRect);

        refreshLayout();
    }

    @Override
    public boolean KeyBottom() {
        // A focusable record list means selection is on the list, and down moves it to logout.
        // Otherwise the method returns false, reporting the key as unhandled.
        if (recordContainer.isFocusable()) {
            recordContainer.setFocusable(false);
            recordContainer.setSelected(false);
            logoutButton.setSelected(true);
            logoutButton.setFocusable(true);
            return true;
        }

        return false;
    }

    @Override
    public boolean KeyLeft() {
        // Left and right page only while logout is not selected. In that case the key is consumed
        // even when movePage ignores it because a load is pending or no records exist.
        if (!logoutButton.isSelected()) {
            movePage(true);
            return true;
        }

        return false;
    }

    @Override
    public boolean KeyRight() {
        if (!logoutButton.isSelected()) {
            movePage(false);
            return true;
        }

        return false;
    }

    @Override
    public boolean KeyTop() {
        // Up from logout hands selection to the record list by making the list focusable, which is
        // the flag KeyBottom checks.
        if (logoutButton.isSelected()) {
            logoutButton.setFocusable(false);
            logoutButton.setSelected(false);
            recordContainer.setFocusable(true);
            return true;
        }

        return false;
    }

    /**
     * The caller decides what logout does, and this view only attaches the listener to the button.
     */
    public void setLogoutListener(OnClickListener onClickListener) {
        logoutButton.setOnClickListener(onClickListener);
    }
}
