/*
 * Shows a slide-in panel with two columns, sized as fractions of the screen: a type list under an
 * icon header on the left and a channel list on the right. It starts GONE. show makes it visible,
 * plays a 300 ms slide, fade and elevation animation, and arms a 5 s timer that calls hide;
 * scheduleHide restarts that timer. hide plays the reverse animation and sets GONE when it ends.
 * dispatchKeyEvent tracks which list owns focus, moving focus to the channel list on right or
 * enter and back to the remembered type row on left, while the adapters of the public
 * RecyclerViews are set elsewhere.
 */
package com.sysato.tv.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sysato.tvbox.R;

public class DoubleRecycleView extends ViewGroup {
    /**
     * Durations in milliseconds for both animations and for the auto-hide timer.
     */
    private static int ANIMATION_DURATION = 300;
    private static int AUTO_HIDE_DELAY = 5000;
    private View backgroundView;
    private Rect backgroundRect;
    private View iconView;
    private Rect iconRect;
    public RecyclerView typeList;
    private Rect typeRect;
    public RecyclerView channelList;
    private Rect channelRect;
    /**
     * True while the channel list holds focus. focusedItem is the type row that had focus when
     * focus moved across, and left restores it.
     */
    private boolean focusOnChannels;
    private View focusedItem;

    private int leftWidth;
    private int height;
    private int typeWidth;
    private int iconHeight;
    private int listHeight;
    private int channelWidth;
    private int channelHeight;

    private int totalWidth;
    private int totalHeight;
    private int topOffset;
    private int screenWidth;
    private int screenHeight;
    /**
     * Tracks the target state rather than the animation, flipping as soon as a show or hide
     * animation starts.
     */
    private boolean visible;
    /**
     * The latest show or hide set, ended before a new one starts.
     */
    private AnimatorSet animatorSet;
    private Handler handler;
    private Runnable hideRunnable;

    private Context context;

    public DoubleRecycleView(Context context) {
        this(context, null);
    }

    public DoubleRecycleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DoubleRecycleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        handler = new Handler(Looper.getMainLooper());
        visible = false;
        hideRunnable = new Runnable() {
            public void run() {
                DoubleRecycleView.this.hide();
            }
        };
        this.context = context;
        initViews();
        initDimensions();
        initRects();
        // The panel itself takes no focus and stays GONE until show is called.
        setFocusable(false);
        setVisibility(View.GONE);
    }

    /**
     * Ends any running set, then slides the panel left by its full width while fading it out and
     * lowering translationZ from 15 to 0. The GONE listener on the new set runs when this hide
     * finishes or is ended.
     */
    private void animateHide() {
        if (animatorSet != null) {
            animatorSet.end();
        }

        AnimatorSet set = new AnimatorSet();
        ObjectAnimator slide = ObjectAnimator.ofFloat(this, "translationX", new float[]
                {0.0F, -totalWidth});
        ObjectAnimator fade = ObjectAnimator.ofFloat(this, "Alpha", new float[]
                {1f, 0f});
        ObjectAnimator lift = ObjectAnimator.ofFloat(this, "translationZ", new float[]
                {15f, 0f});

        set.playTogether(slide, fade, lift);
        set.setDuration(ANIMATION_DURATION);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(View.GONE);
            }
        });
        animatorSet = set;
        set.start();
        // visible drops at once, so show can interrupt a running hide.
        visible = false;
    }

    private void animateShow() {
        if (animatorSet != null) {
            // Removing listeners first stops an interrupted hide's end callback from setting GONE
            // after show has made the panel visible.
            animatorSet.removeAllListeners();
            animatorSet.end();
        }

        AnimatorSet set = new AnimatorSet();
        ObjectAnimator slide = ObjectAnimator.ofFloat(this, "translationX", new float[]
                {-totalWidth, 0.0F});
        ObjectAnimator fade = ObjectAnimator.ofFloat(this, "Alpha", new float[]
                {0f, 1f});
        ObjectAnimator lift = ObjectAnimator.ofFloat(this, "translationZ", new float[]
                {0f, 15f});

        set.playTogether(slide, fade, lift);
        set.setDuration(ANIMATION_DURATION);
        animatorSet = set;
        set.start();
        visible = true;
    }

    /**
     * Widths and offsets scale a 1920 x 1080 layout to the real screen using integer division.
     * Example on 1280 x 720: the type column is 1280 * 350 / 1920 = 233, the channel column 340,
     * the total 573, and the top offset 720 * 40 / 1080 = 26.
     */
    private void initDimensions() {
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        typeWidth = screenWidth * 350 / 1920;
        channelWidth = screenWidth * 510 / 1920;
        channelHeight = screenHeight;
        totalWidth = typeWidth + channelWidth;
        totalHeight = screenHeight;
        leftWidth = typeWidth;
        height = screenHeight;
        topOffset = screenHeight * 40 / 1080;
    }

    private void layoutChild(View child, Rect rect) {
        child.layout(rect.left, rect.top, rect.right, rect.bottom);
    }

    private void initViews() {
        // Children are added in drawing order, so the background lies beneath the icon and the
        // lists.
        backgroundView = new ImageView(this.context);
        backgroundView.setBackgroundResource(R.drawable.live_type_bg);
        // Inflated without a parent, so the root's layout params are not applied; onMeasure sizes
        // the icon directly.
        iconView = LayoutInflater.from(this.context).inflate(R.layout.live_icon_view, null, false);
        typeList = new RecyclerView(this.context);
        channelList = new RecyclerView(this.context);
        channelList.setBackgroundColor(getResources().getColor(R.color.half_black));
        backgroundView.setFocusable(false);
        iconView.setFocusable(false);
        typeList.setFocusable(false);
        channelList.setFocusable(false);
        addView(backgroundView);
        addView(iconView);
        addView(typeList);
        addView(channelList);
    }

    private void initRects() {
        backgroundRect = new Rect();
        iconRect = new Rect();
        typeRect = new Rect();
        channelRect = new Rect();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled. These four keys are always consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left returns focus to the type row saved on the way right and restores its
                    // normal background. With focus already on the types, the key is swallowed
                    // without moving anything.
                    if ((focusOnChannels) && (focusedItem != null)) {
                        focusOnChannels = false;
                        focusedItem.setBackgroundResource(R.drawable.live_item_type_bg);
                        focusedItem.requestFocus();
                    }
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // On the channel list, enter is first dispatched to the children, so the
                    // focused channel row receives it.
                    if (focusOnChannels) {
                        super.dispatchKeyEvent(event);
                    }
                    // continues to move the focus into the channel list
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    break;
                default:
                    return super.dispatchKeyEvent(event);
            }

            // Moving right needs a focused type row: that row is saved and given the
            // unselected-type background before focus goes to the channel list. If no type row has
            // focus, the channel list is still asked for focus but focusOnChannels stays false.
            // Once focus is on the channels, this block is skipped.
            if (!focusOnChannels && channelList != null && typeList != null) {
                this.focusedItem = typeList.getFocusedChild();
                if (this.focusedItem != null) {
                    focusOnChannels = true;
                    this.focusedItem.setBackgroundResource(R.drawable.live_type_un_select_bg);
                }
                this.channelList.requestFocus();
            }
            return true;
        }
        // Key-up events pass through unchanged.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Does nothing when the panel is already hidden or hiding, because visible is cleared when the
     * hide starts.
     */
    public void hide() {
        if (!isShowing())
            return;

        animateHide();
    }

    public boolean isShowing() {
        return visible;
    }

    /**
     * Ignores the given bounds and lays out from fixed sizes: the background over the left column
     * at full height, the icon topOffset from the top, the type list filling the rest of that
     * column, and the channel list to its right at full height.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        backgroundRect.left = 0;
        backgroundRect.top = 0;
        backgroundRect.right = (backgroundRect.left + leftWidth);
        backgroundRect.bottom = (backgroundRect.top + height);
        layoutChild(backgroundView, backgroundRect);
        iconRect.left = 0;
        iconRect.top = topOffset;
        iconRect.right = (iconRect.left + typeWidth);
        iconRect.bottom = (iconRect.top + iconHeight);
        layoutChild(iconView, iconRect);
        typeRect.left = 0;
        typeRect.top = iconRect.bottom;
        typeRect.right = (typeRect.left + typeWidth);
        typeRect.bottom = (typeRect.top + listHeight);
        layoutChild(typeList, typeRect);
        channelRect.left = typeRect.right;
        channelRect.top = 0;
        channelRect.right = (channelRect.left + channelWidth);
        channelRect.bottom = (channelRect.top + channelHeight);
        layoutChild(channelList, channelRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A first pass with UNSPECIFIED specs reads the icon's natural height. The icon is then
        // remeasured exactly at the type column width.
        this.iconView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        this.iconHeight = this.iconView.getMeasuredHeight();
        this.iconView.measure(View.MeasureSpec.makeMeasureSpec(this.typeWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(this.iconHeight, View.MeasureSpec.EXACTLY));
        this.backgroundView.measure(View.MeasureSpec.makeMeasureSpec(this.typeWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(this.iconHeight, View.MeasureSpec.EXACTLY));
        // The type list takes the height left below the offset and the icon. Example: 720 - 26 -
        // 100 = 594 for a 100 px icon.
        this.listHeight = (this.screenHeight - this.topOffset - this.iconHeight);
        this.typeList.measure(View.MeasureSpec.makeMeasureSpec(this.typeWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(this.listHeight, View.MeasureSpec.EXACTLY));
        this.channelList.measure(View.MeasureSpec.makeMeasureSpec(this.channelWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(this.channelHeight, View.MeasureSpec.EXACTLY));
        setMeasuredDimension(this.totalWidth, this.totalHeight);
    }

    /**
     * Restarts the 5000 ms countdown. Removing the pending runnable first means only the latest
     * call leads to a hide.
     */
    public void scheduleHide() {
        this.handler.removeCallbacks(this.hideRunnable);
        this.handler.postDelayed(this.hideRunnable, AUTO_HIDE_DELAY);
    }

    /**
     * Visibility is set before animating so the slide-in is drawn. The hide timer is armed each
     * time the panel appears.
     */
    public void show() {
        if (isShowing()) {
            return;
        }
        scheduleHide();
        setVisibility(VISIBLE);
        animateShow();
    }
}
