/*
 * Draws a full-screen exit dialog as fixed rectangles worked out from the screen size. The
 * constructor inflates the content and keeps references to each child. computeSizes then scales
 * every dimension from a 1920-wide design, and text sizes from a 1080-high design. createRects
 * must run before layoutRects, which writes the screen, dialog, content, banner, title and button
 * rects. onMeasure sizes each child exactly from those dimensions, and onLayout places each child
 * in its rect.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.tv.util.ScreenUtil;
import com.sysato.tvbox.R;

public class ExitAppView extends BaseItemView {

    /**
     * Child views found in the inflated layout, kept public so that callers can fill and wire
     * them.
     */
    public LinearLayout dialogContent;
    public TextView titleView;

    public TextView confirmButton;
    public TextView cancelButton;

    public View dialogBackground;
    public View contentBackground;

    public FrameLayout adBanner;
    public RecyclerView recommendList;
    private Rect dialogRect;
    private Rect titleRect;

    private Rect contentRect;
    private Rect confirmRect;
    private Rect cancelRect;
    private Rect screenRect;
    private Rect recommendRect;


    /**
     * Space reserved at the top of the dialog block. It is part of dialogHeight, and layout pushes
     * the dialog down by this amount.
     */
    public int topOffset;

    private int contentHeight;
    private int contentGap;
    private int recommendWidth;
    private int recommendHeight;

    /**
     *      dialogWidth
     * |-----------------------|
     * |                       |
     * |    innerPadding       |
     * |    |------------|     |
     * |    |            |     |
     * |    |            |     |
     * |    |------------|     |
     * |    bottomMargin       |
     * |    |-confirm-|        |
     * |    |         |        |
     * |    |_________|        |
     * |                       |
     * |-----------------------|
     *
     */
    public int gapSize;
    public int innerPadding;
    private int contentWidth;

    private int cancelWidth;
    private int cancelHeight;

    private int confirmWidth;
    private int confirmHeight;

    private int horizontalMargin;
    private int bottomMargin;

    private int titleWidth;
    private int titleHeight;

    private int dialogHeight;
    private int dialogWidth;

    public ExitAppView(Context context) {
        this(context, null);
    }

    public ExitAppView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflates with this view as parent, so the children exist before the findViewById lookups
        // that follow.
        LayoutInflater.from(context).inflate(R.layout.exit_app_content, this, true);
        dialogBackground = findViewById(R.id.exit_dialog_bg);
        contentBackground = findViewById(R.id.exit_dialog_content_bg);
        recommendList = (RecyclerView) findViewById(R.id.exit_dialog_recommend_content);
        dialogContent = (LinearLayout) findViewById(R.id.dialog_content);
        adBanner = (FrameLayout) findViewById(R.id.ad_banner);
        confirmButton = (TextView) findViewById(R.id.exit_play_confirm);
        cancelButton = (TextView) findViewById(R.id.exit_play_cancel);
        titleView = (TextView) findViewById(R.id.exit_message_title);
        contentBackground.setBackgroundResource(R.drawable.exit_app_dialog_bg);
    }

    @Override
    public void computeSizes() {
        // Both height and width scale from screenWidth. Example: on a 1920-wide screen the dialog
        // is 1000x780 and topOffset is 90.
        dialogHeight = screenWidth * 780 / 1920;
        dialogWidth = screenWidth * 1000 / 1920;
        gapSize = screenWidth * 20 / 1920;
        horizontalMargin = screenWidth * 120 / 1920;
        bottomMargin = screenWidth * 50 / 1920;
        contentGap = screenWidth * 50 / 1920;

        confirmWidth = screenWidth * 280 / 1920;
        confirmHeight = screenWidth * 90 / 1920;
        // Text sizes scale from screen height on a 1080 base. Example: 40 px on a 1080-high
        // screen.
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * 40 / 1080);
        confirmButton.measure(MeasureSpec.makeMeasureSpec(confirmWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(confirmHeight, MeasureSpec.EXACTLY));

        topOffset = screenWidth * 90 / 1920;
        innerPadding = screenWidth * 42 / 1920;
        // Example on 1920 wide: 1000 - 42*2 = 916.
        contentWidth = dialogWidth - innerPadding * 2;
        contentHeight = screenWidth * 406 / 1920;

        // The banner width is in dp and does not follow the 1920 scaling.
        recommendWidth = ScreenUtil.dpToPx(viewContext, 728.0F);
        recommendHeight = contentHeight / 2;

        cancelWidth = confirmWidth;
        cancelHeight = confirmHeight;
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * 40 / 1080);

        titleWidth = dialogWidth;
        titleHeight = screenWidth * 52 / 1920;
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * 45 / 1080);
        titleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY));
    }

    @Override
    public void prepareViews(Context context) {

    }

    @Override
    public void layoutRects(boolean changed, int left, int top, int right, int bottom) {

        screenRect.left = 0;
        screenRect.right = screenWidth;
        screenRect.top = 0;
        screenRect.bottom = screenHeight;

        // Centres the dialog below the topOffset band. Example on 1920x1080: (1080 - 780 - 90)/2 +
        // 90 = 195, so the dialog spans 195 to 975.
        dialogRect.top = (screenHeight - dialogHeight - topOffset) / 2 + topOffset;
        dialogRect.bottom = dialogRect.top + dialogHeight;

        // Example on 1920 wide: (1920 - 1000)/2 = 460, so the dialog spans x 460 to 1460.
        dialogRect.left = (screenWidth - dialogWidth) / 2;
        dialogRect.right = dialogRect.left + dialogWidth;

        // Example on 1920x1080: confirm spans x 622 to 902, and its bottom is 975 - 50 - 90 = 835,
        // so it spans y 745 to 835.
        confirmRect.left = horizontalMargin + innerPadding + dialogRect.left;
        confirmRect.right = confirmRect.left + confirmWidth;
        confirmRect.bottom = dialogRect.bottom - bottomMargin - topOffset;
        confirmRect.top = confirmRect.bottom - confirmHeight;

        // Cancel mirrors confirm from the right edge and shares its top and bottom. Example: x
        // 1018 to 1298.
        cancelRect.right = dialogRect.right - horizontalMargin - innerPadding;
        cancelRect.left = cancelRect.right - cancelWidth;
        cancelRect.top = confirmRect.top;
        cancelRect.bottom = confirmRect.bottom;

        contentRect.left = innerPadding + dialogRect.left;
        contentRect.right = dialogRect.right - innerPadding;
        contentRect.top = dialogRect.top;
        contentRect.bottom = contentRect.top + contentHeight;

        // The banner is centred on the screen and sits directly above the content block, ending at
        // the content's top edge.
        recommendRect.left = (screenWidth - recommendWidth) / 2;
        recommendRect.right = recommendRect.left + recommendWidth;
        recommendRect.bottom = contentRect.top;
        recommendRect.top = recommendRect.bottom - recommendHeight;

        titleRect.left = dialogRect.left;
        titleRect.right = titleRect.left + dialogWidth;
        // The title sits contentGap below the content. Example on 1920x1080: 195 + 406 + 50 = 651,
        // ending at 703.
        titleRect.top = contentRect.bottom + contentGap;
        titleRect.bottom = titleRect.top + titleHeight;
    }

    @Override
    public void createRects() {
        screenRect = new Rect();
        dialogRect = new Rect();

        contentRect = new Rect();

        confirmRect = new Rect();
        titleRect = new Rect();
        cancelRect = new Rect();
        recommendRect = new Rect();
    }

    @Override
    public void attachViews(Context context) {

    }

    @Override
    public void detachViews() {

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Each child is placed in the rect filled by layoutRects.
        layoutChildInRect(dialogBackground, screenRect);
        layoutChildInRect(contentBackground, dialogRect);
        layoutChildInRect(dialogContent, contentRect);

        layoutChildInRect(adBanner, recommendRect);
        layoutChildInRect(confirmButton, confirmRect);
        layoutChildInRect(titleView, titleRect);
        layoutChildInRect(cancelButton, cancelRect);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measureChildExactly(dialogBackground, screenWidth, screenHeight);
        // The background is measured without the topOffset band.
        measureChildExactly(contentBackground, dialogWidth, dialogHeight - topOffset);
        measureChildExactly(dialogContent, contentWidth, contentHeight);

        measureChildExactly(adBanner, recommendWidth, recommendHeight);
        measureChildExactly(confirmButton, confirmWidth, confirmHeight);
        measureChildExactly(titleView, titleWidth, titleHeight);
        measureChildExactly(cancelButton, cancelWidth, cancelHeight);

        // Always takes the whole screen, whatever the parent's measure specs.
        setMeasuredDimension(screenWidth, screenHeight);
    }

}
