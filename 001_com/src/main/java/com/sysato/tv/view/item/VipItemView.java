/*
 * A VIP service card for the user-centre screen, inflated from a layout and holding a background
 * image, a name, an expiry line, a purchase image and a RecyclerView list. calculateLayout derives
 * every size from a 1920-pixel-wide design and the screen width, and layoutChildRects turns those
 * sizes into child rectangles. onMeasure and onLayout only read these stored values, so both
 * methods must have run first. bindData fills the card according to login state, and selection
 * changes the card width and background offset and plays a select or unselect animation.
 */
package com.sysato.tv.view.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tv.models.api.user.ApiUserServices;
import com.sysato.tv.settings.Preferences;
import com.sysato.tv.util.DeviceAppUtils;
import com.sysato.tv.view.BaseItemView;
import com.sysato.tvbox.R;
import com.bravovio.imagecache.ImageLoader;

public class VipItemView extends BaseItemView {
    private Context context;

    private int screenWidth;
    private ImageView bgImageView;
    private TextView titleView;
    private TextView timeView;
    private ImageView purchaseView;
    private RecyclerView specialList;

    private GradientDrawable buttonBackground;

    /**
     * Stays true until the first selection change, so that the very first deselect can be skipped.
     */
    private boolean firstSelect = true;

    public VipItemView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(this.context).inflate(R.layout.user_center_vip_item_layout, this);
        // Screen width is read once here and used as the scale base for every size in this class.
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        bgImageView = (ImageView) findViewById(R.id.vip_item_bg);
        titleView = (TextView) findViewById(R.id.vip_title);
        // Text sizes are raw pixels scaled from the 1920 design, for example 52*1280/1920 = 34 px
        // at 1280 wide.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * 52/1920);
        timeView = (TextView) findViewById(R.id.vip_time);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * 34/1920);
        buttonBackground = new GradientDrawable();
        buttonBackground.setColor(getResources().getColor(R.color.white));
        buttonBackground.setCornerRadius(screenWidth * 30/1920);

        purchaseView = (ImageView) findViewById(R.id.vip_purchase);
        // The purchase image stays hidden until bindData runs for a logged-in user.
        purchaseView.setVisibility(INVISIBLE);
        specialList = (RecyclerView) findViewById(R.id.vip_special_list);
    }
    private void playSelectAnimation(boolean isSelect){
        Animation hyperspaceJumpAnimation;
        if (isSelect) {
            hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this.context,R.anim.select_item);
            // setFillAfter keeps the card in the animation's end state instead of snapping back
            // when it finishes.
            hyperspaceJumpAnimation.setFillAfter(true);
            startAnimation(hyperspaceJumpAnimation);
        } else {
            // the first deselect happens before any select, so nothing to animate back
            if (firstSelect) {
                firstSelect = false;
                return;
            }
            hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this.context,R.anim.unselect_item);
            hyperspaceJumpAnimation.setFillAfter(true);
            startAnimation(hyperspaceJumpAnimation);
        }
        // Cleared after any call, so every later deselect animates.
        firstSelect = false;
    }

    @Override
    public void initContext(Context context) {

    }

    @Override
    public void calculateLayout() {
        paddingLeft = 52 * screenWidth/1920;
        cornerGap = 47 * screenWidth/1920;
        paddingTop = 17 * screenWidth/1920;
        buttonGap = 85 * screenWidth/1920;
        listLeft = 248 * screenWidth/1920;

        titleHeight = 60 * screenWidth/1920;
        // Width is measured UNSPECIFIED so it fits the current text; text set later by bindData is
        // not reflected until this runs again.
        titleView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY));
        titleWidth = titleView.getMeasuredWidth();

        timeHeight = 40 * screenWidth/1920;
        timeView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(timeHeight, MeasureSpec.EXACTLY));
        timeWidth = timeView.getMeasuredWidth();

        purchaseHeight = 60 * screenWidth/1920;
        purchaseWidth = 214 * screenWidth/1920;
        // A selected card is 20 design pixels narrower: at 1920 wide it is 767 instead of 787,
        // while the background is 767 wide in both states.
        itemWidth = isSelected() ? 767 * screenWidth / 1920: 787 * screenWidth / 1920;
        itemHeight = 340 * screenWidth/1920;
        bgWidth = 767 * screenWidth/1920;
        bgHeight = itemHeight;

        // The list fills the width to the right of listLeft: 787-248 = 539 unselected and 519
        // selected at 1920 wide.
        listWidth = itemWidth - listLeft;
        // Height is UNSPECIFIED so the list reports the height its content needs, and listTop then
        // centers that height in the 340-pixel card.
        specialList.measure(MeasureSpec.makeMeasureSpec(listWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        listHeight = specialList.getMeasuredHeight();
        listTop = (itemHeight - listHeight)/2;
    }

    @Override
    public void initRects() {
        bgRect = new Rect();
        titleRect = new Rect();
        timeRect = new Rect();
        purchaseRect = new Rect();
        listRect = new Rect();
    }
    /**
     * Shared by both branches of bindData; each bitmap that arrives replaces the background image.
     */
    private ImageLoader.BitmapCallback bgCallback = new ImageLoader.BitmapCallback() {
        @Override
        public void onBitmapLoaded(String url, Bitmap bitmap) {
            bgImageView.setImageBitmap(bitmap);
        }
    };

    public void bindData(ApiUserServices.ServicesBean item,OnClickListener l) {
        String url;
        // When logged out, only the background is shown, using the plain backgroundImageUrl.
        if (!Preferences.isLoggedIn(context)) {
            timeView.setVisibility(INVISIBLE);
            titleView.setVisibility(INVISIBLE);
            purchaseView.setVisibility(INVISIBLE);
            // An empty URL starts no load, so the bitmap shown before stays.
            if (!TextUtils.isEmpty(item.backgroundImageUrl)){
                url = item.backgroundImageUrl;
                ImageLoader.loadBitmap(url,bgCallback);
            }
        } else {
            titleView.setVisibility(VISIBLE);
            purchaseView.setVisibility(VISIBLE);
            titleView.setText(item.name);
            // endTime is compared in seconds since the epoch, and the expiry line shows only while
            // that moment lies in the future.
            if (item.endTime > System.currentTimeMillis() / 1000) {
                timeView.setText(getResources().getString(R.string.vip_end_time_format, DeviceAppUtils.formatDate(item.endTime)));
                timeView.setVisibility(VISIBLE);
            } else {
                timeView.setVisibility(INVISIBLE);
            }

            // When logged in, the bought-state background is used instead, again only when its URL
            // is non-empty.
            if (!TextUtils.isEmpty(item.boughtBackgroundImageUrl)) {
                url = item.boughtBackgroundImageUrl;

                ImageLoader.loadBitmap(url,bgCallback);
            }
        }
        // The bound item is stored as the view's tag, so code holding only the view can read it
        // back.
        setTag(item);
        setOnClickListener(l);
    }

    @Override
    public void bindContext(Context context) {

    }
    private Rect bgRect;
    private Rect titleRect;
    private Rect timeRect;
    private Rect purchaseRect;
    private Rect listRect;

    private int bgWidth;
    private int bgHeight;
    private int titleWidth;
    private int titleHeight;
    private int timeWidth;
    private int timeHeight;
    private int purchaseWidth;
    private int purchaseHeight;
    private int cornerGap;
    private int paddingLeft;
    private int paddingTop;
    private int buttonGap;
    private int listWidth;
    private int listHeight;
    private int listTop;
    private int listLeft;

    @Override
    public void resetState() {

    }

    @Override
    public void layoutChildRects(boolean changed, int left, int top, int right, int bottom) {
        // Unselected, the 767-wide background is shifted 10 design pixels right inside the
        // 787-wide card. Selected, it starts at 0 and fills the 767-wide card exactly.
        bgRect.left = isSelected() ? 0 : 10 * screenWidth/1920;
        bgRect.right = bgRect.left + bgWidth;
        bgRect.top = 0;
        bgRect.bottom = itemHeight;

        // Title, time and purchase image stack down the left edge. At 1920 wide the title spans
        // 17-77, the time 94-134 and the purchase image 219-279 of the 340-pixel height.
        titleRect.left = paddingLeft;
        titleRect.right = titleRect.left + titleWidth;
        titleRect.top = paddingTop;
        titleRect.bottom = titleRect.top + titleHeight;

        timeRect.left = titleRect.left;
        timeRect.right = timeRect.left + timeWidth;
        timeRect.top = titleRect.bottom + paddingTop;
        timeRect.bottom = timeRect.top + timeHeight;

        purchaseRect.top = timeRect.bottom + buttonGap;
        purchaseRect.bottom = purchaseRect.top + purchaseHeight;
        purchaseRect.left = titleRect.left;
        purchaseRect.right = purchaseRect.left + purchaseWidth;

        listRect.left = listLeft;
        listRect.right = listRect.left + listWidth;
        listRect.top = listTop;
        listRect.bottom = listRect.top + listHeight;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutChildView(bgImageView, bgRect);
        layoutChildView(titleView, titleRect);
        layoutChildView(timeView, timeRect);
        layoutChildView(purchaseView, purchaseRect);
        layoutChildView(specialList, listRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // setMeasuredDimension replaces this result, so the parent's specs do not change the card
        // size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildView(bgImageView, bgWidth, bgHeight);
        measureChildView(titleView, titleWidth, titleHeight);
        measureChildView(timeView, timeWidth, timeHeight);
        measureChildView(purchaseView, purchaseWidth, purchaseHeight);
        measureChildView(specialList, listWidth, listHeight);
        setMeasuredDimension(itemWidth, itemHeight);
    }

    @Override
    public void setSelected(boolean selected) {
        // Super runs first so that isSelected(), which calculateLayout and layoutChildRects read,
        // already reflects the new state before refreshLayout and the animation.
        super.setSelected(selected);
        refreshLayout();
        playSelectAnimation(selected);
    }
}
