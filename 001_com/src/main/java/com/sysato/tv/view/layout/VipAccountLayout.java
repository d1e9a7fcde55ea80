/*
 * Full-screen container for a VIP account screen: it inflates a title view and a detail view into
 * itself, then adds a LoadingView as the last child so it draws over both. onMeasure sizes every
 * child from the display metrics rather than from the incoming specs and stores those sizes in
 * fields. onLayout then places the children from those stored sizes, so it depends on a measure
 * pass having run first. The loading view is shown and hidden only through a main-looper Handler.
 * Left and right keys reach the title view only while the stored position is 0.
 */
package com.sysato.tv.view.layout;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sysato.tv.LoadingView;
import com.sysato.tv.util.AnimationHelper;
import com.sysato.tv.view.VipAccountDetailView;
import com.sysato.tv.view.VipAccountTitleView;
import com.sysato.tvbox.R;

public class VipAccountLayout extends ViewGroup {

    /**
     * Static, so the last measured display size is shared by every instance of this layout and
     * read again by onLayout.
     */
    public static int screenWidth;
    public static int screenHeight;
    private int titleWidth;
    private int titleHeight;
    private int detailWidth;
    private int detailHeight;

    public VipAccountTitleView titleView;
    public VipAccountDetailView detailView;

    private Rect titleRect;
    private Rect detailRect;

    private Rect loadingRect;
    /**
     * Defaults to 0, so keys are forwarded to the title view until setPosition stores another
     * value.
     */
    private int position;

    public LoadingView loadingView;

    public VipAccountLayout(Context context) {
        super(context);
        initViews(context);
        initRects();
        setBackgroundResource(R.drawable.vip_account_bg);
    }

    private void initViews(Context context) {
        // Inflating with this group as root attaches the inflated views directly here, which is
        // why findViewById can find the title and detail views next.
        LayoutInflater.from(context).inflate(R.layout.activity_vip_account, this);
        titleView = (VipAccountTitleView) findViewById(R.id.vip_title);
        detailView = (VipAccountDetailView) findViewById(R.id.vip_detail);
        loadingView = new LoadingView(context, R.string.loading_data);
        this.addView(loadingView);
    }

    private void showLoading() {
        Animator anim = AnimationHelper.fadeAlpha(loadingView, 0f, 1f);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Made visible when the fade-in starts, since a GONE view would not show the alpha
                // change at all.
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim.start();
    }

    private void hideLoading() {
        Animator animator = AnimationHelper.fadeAlpha(loadingView, 1f, 0f);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE is set only after the fade-out ends, so the view stays drawn while its
                // alpha drops and afterwards stops drawing or taking space.
                loadingView.setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animator.start();
    }

    private void initRects() {
        titleRect = new Rect();
        detailRect = new Rect();

        loadingRect = new Rect();
    }

    /**
     * Bound to the main looper so showLoading and hideLoading run on the UI thread; message 0
     * shows, 1 hides, and any other value is ignored.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    showLoading();
                    break;
                case 1:
                    hideLoading();
                    break;
            }
        }
    };

    public void postShowLoading() {
        // Only queues message 0, so it may be called from a worker thread; the fade starts later,
        // when the main thread handles the message.
        handler.sendEmptyMessage(0);
    }

    protected void measureExactly(View child, int parentWidth, int parentHeight) {
        child.measure(
                MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));
    }

    protected void layoutChild(View child, Rect childRect) {
        child.layout(childRect.left, childRect.top, childRect.right, childRect.bottom);
    }

    public void postHideLoading() {
        handler.sendEmptyMessage(1);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The title is placed at the top-left with the size stored by onMeasure, and the detail
        // view starts at its bottom edge, so the two stack vertically.
        titleRect.left = 0;
        titleRect.top = 0;
        titleRect.right = titleRect.left + titleWidth;
        titleRect.bottom = titleRect.top + titleHeight;
        layoutChild(titleView, titleRect);

        detailRect.left = 0;
        detailRect.top = titleRect.bottom;
        detailRect.right = detailRect.left + detailWidth;
        detailRect.bottom = detailRect.top + detailHeight;
        layoutChild(detailView, detailRect);

        // The loading view spans the whole display size, covering both the title and the detail
        // area.
        loadingRect.left = 0;
        loadingRect.top = 0;
        loadingRect.right = screenWidth;
        loadingRect.bottom = screenHeight;
        layoutChild(loadingView, loadingRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Sizes come from the display metrics, not from widthMeasureSpec or heightMeasureSpec, so
        // this group always claims the full display.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        titleWidth = screenWidth;
        // Title takes 228/1080 of the height and detail 852/1080, together the whole height: on a
        // 720-pixel display that is 720*228/1080 = 152 and 720*852/1080 = 568, summing to 720.
        // Integer division rounds down, so on other heights the pair can end a pixel or two short.
        titleHeight = screenHeight * 228 / 1080;

        measureExactly(titleView, titleWidth, titleHeight);

        detailWidth = screenWidth;
        detailHeight = screenHeight * 852 / 1080;

        measureExactly(detailView, detailWidth, detailHeight);

        measureExactly(loadingView, screenWidth, screenHeight);

        setMeasuredDimension(screenWidth, screenHeight);
    }

    public void keyLeft() {
        // Left and right presses are dropped here whenever position is not 0.
        if (position == 0) {
            titleView.KeyLeft();
        }
    }

    public void keyRight() {
        if (position == 0) {
            titleView.KeyRight();
        }
    }

    public void setTitleChangeListener(VipAccountTitleView.TitleClickListener listener) {
        titleView.setTitleClickListener(listener);
    }

    public void setPosition(int position) {
        this.position = position;
    }

}
