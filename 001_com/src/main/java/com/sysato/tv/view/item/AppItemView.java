/*
 * Draws one app tile: a rounded icon centered at the top with a title below it, every size a
 * fraction of a 1920x1080 screen. onMeasure sets the tile width, measures each child and then
 * fills the icon, title and subtitle rects. onLayout only copies those rects to the children, so
 * it depends on a measure pass having run first. setData fills in the icon and title, and
 * setSelected swaps the background and plays scale animations when the selection changes.
 */
package com.sysato.tv.view.item;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.sysato.tv.models.api.AppLaunchInfo;
import com.sysato.tv.view.RoundImageView;
import com.sysato.tvbox.R;

public class AppItemView extends ViewGroup {
    private RoundImageView iconView;
    private TextView titleView;
    private TextView subtitleView;

    private Rect iconRect;
    private Rect titleRect;
    private Rect subtitleRect;

    private int iconSize;
    private int iconBoxHeight;

    private int screenWidth;
    private int screenHeight;
    private int margin;
    private int titleWidth;
    private int titleHeight;
    private int subtitleWidth;
    private int subtitleHeight;

    public int measuredWidth;
    public int measuredHeight;

    private boolean hasSubtitle = false;

    public AppItemView(Context context) {
        // The screen sizes must be read before computeMargin, which scales the margin from the
        // screen width.
        super(context, null);

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        initViews(context);
        initRects();
        computeMargin();
    }

    private void initRects() {
        iconRect = new Rect();
        titleRect = new Rect();
        // subtitleRect exists only when hasSubtitle is set, and every later use checks the same
        // flag, so it is never read while null.
        if (hasSubtitle) subtitleRect = new Rect();
    }

    private void initViews(Context context) {
        // Inflating with this view as root attaches the layout's title and subtitle views to the
        // tile, which lets findViewById below find them.
        LayoutInflater.from(context).inflate(R.layout.app_item_view, this);

        // The icon is built in code and added after the inflated views; it shows the default icon
        // until setData supplies another.
        iconView = new RoundImageView(context, 8);
        iconView.setImageDrawable(getResources().getDrawable(R.drawable.default_icon));
        addView(iconView);

        titleView = (TextView) findViewById(R.id.app_item_title_view);
        subtitleView = (TextView) findViewById(R.id.app_item_subtitle_view);
    }

    private void computeMargin() {
        // The margin is 35/1920 of the screen width: 35 at 1920 wide, 23 at 1280 wide.
        margin = 35 * screenWidth / 1920;
    }

    private void measureIcon() {
        // The icon edge scales with the screen height: 120 at 1080 high, 80 at 720 high.
        iconSize = 120 * screenHeight / 1080;
        iconBoxHeight = iconSize;
        iconView.measure(MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
    }

    private void measureTitle() {
        // The title box and its text size scale with the screen width, not the height: at 1920
        // wide the box is 180x40 with 24px text, and at 1280 wide it is 120x26 with 16px text.
        titleWidth = 180 * screenWidth / 1920;
        titleHeight = 40 * screenWidth / 1920;
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * screenWidth / 1920);
        titleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    private void measureSubtitle() {
        if (hasSubtitle) {
            subtitleWidth = measuredWidth;
            subtitleView.measure(MeasureSpec.makeMeasureSpec(subtitleWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            subtitleHeight = subtitleView.getMeasuredHeight();
        }
    }

    private void layoutIcon() {
        iconRect.top = margin;
        iconRect.bottom = iconRect.top + iconBoxHeight;
        // Centers the icon across the tile: a 180-wide tile and a 120 icon give left 30 and right
        // 150.
        iconRect.left = (measuredWidth - iconSize) / 2;
        iconRect.right = iconRect.left + iconSize;
    }

    private void layoutTitle() {
        // The title starts half a margin below the icon; at 1920x1080 that is 35+120+17 = 172,
        // ending at 212.
        titleRect.top = iconRect.bottom + margin / 2;
        titleRect.bottom = titleRect.top + titleHeight;
        titleRect.left = 0;
        titleRect.right = titleRect.left + titleWidth;
    }

    private void layoutSubtitle() {
        if (hasSubtitle) {
            subtitleRect.top = titleRect.bottom;
            subtitleRect.bottom = subtitleRect.top + subtitleHeight;
            subtitleRect.left = 0;
            subtitleRect.right = subtitleRect.left + subtitleWidth;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        iconView.layout(iconRect.left, iconRect.top, iconRect.right, iconRect.bottom);
        titleView.layout(titleRect.left, titleRect.top, titleRect.right, titleRect.bottom);
        if (hasSubtitle) {
            subtitleView.layout(subtitleRect.left, subtitleRect.top,
                    subtitleRect.right, subtitleRect.bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The tile width is set first because measureSubtitle and layoutIcon read measuredWidth;
        // the parent's specs are not used.
        measuredWidth = 180 * screenWidth / 1920;
        measureIcon();
        measureTitle();
        measureSubtitle();

        // The layout rects are computed here, during measure, so onLayout can place the children
        // without working anything out again.
        layoutIcon();
        layoutTitle();
        layoutSubtitle();

        if (hasSubtitle) {
            measuredHeight = iconBoxHeight + titleHeight + margin * 2 + subtitleHeight;
        } else {
            // The height adds the top margin, the half-margin gap and the rest of a second margin
            // as space at the bottom: 120+70+40 = 230 at 1920x1080.
            measuredHeight = iconBoxHeight + margin * 2 + titleHeight;
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setData(AppLaunchInfo appInfo) {
        // A null info leaves the tile unchanged, and a null icon keeps whichever icon was shown
        // before.
        if (appInfo == null) return;

        if (appInfo.icon != null) iconView.setImageDrawable(appInfo.icon);
        titleView.setText(appInfo.title);
        if (hasSubtitle) {
            //subtitle data is not applied
        }
    }

    @Override
    public void setSelected(boolean selected) {
        titleView.setSelected(selected);
        Animation animation;
        // isSelected() still holds the old state here because super.setSelected runs last, so the
        // animations play only on a real change; a repeated value is just passed on to the title.
        if (selected && !isSelected()) {
            clearAnimation();
            // The selected background is applied at once, and fillAfter keeps the enlarged
            // transform after the animation ends.
            setBackgroundDrawable(getResources().getDrawable(R.drawable.download_item_selected_bg));
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.app_select_item);
            animation.setFillAfter(true);
            startAnimation(animation);
        } else if (!selected && isSelected()) {
            clearAnimation();
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.app_unselect_item);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The selected background is removed only when the shrink animation ends, so
                    // it stays visible while the tile shrinks.
                    setBackgroundResource(R.color.transparent);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            animation.setFillAfter(true);
            startAnimation(animation);
        }
        super.setSelected(selected);
    }
}
