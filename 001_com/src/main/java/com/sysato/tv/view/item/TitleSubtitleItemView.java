/*
 * Draws a small row with a title over a subtitle on the left, a badge to their right and a square
 * poster after the badge. initSize sets box sizes and text sizes from the screen width,
 * computeRects places the boxes with vertical offsets that depend on isFirst, and onMeasure and
 * onLayout apply them. setIsFirst changes those offsets and asks for a new layout; setTexts fills
 * the title and subtitle.
 */
package com.sysato.tv.view.item;

import android.content.Context;
import android.graphics.Rect;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tv.view.BaseItemView;

public class TitleSubtitleItemView extends BaseItemView {
    private Rect titleRect;
    private Rect subtitleRect;
    private Rect posterRect;
    private Rect badgeRect;

    private TextView titleView;
    private TextView subtitleView;
    private TextView badgeView;
    private ImageView posterView;

    private boolean isFirst;

    private int titleWidth;
    private int titleHeight;
    private int subtitleWidth;
    private int subtitleHeight;

    private int badgeWidth;
    private int badgeHeight;

    private int posterWidth;
    private int posterHeight;

    // Sizes are scaled from a 1342-pixel-wide design.
    @Override
    public void initSize() {
        titleWidth = (screenWidth * 155 / 1342);
        titleHeight = (screenWidth * 24 / 1342);
        // Each text size comes from fitTextSize for its box height; at screenWidth 1342 the title
        // box is 155 by 24 and the subtitle 155 by 16.
        titleView.setTextSize(fitTextSize(titleView, titleHeight));

        subtitleWidth = titleWidth;
        subtitleHeight = (screenWidth * 16 / 1342);
        subtitleView.setTextSize(fitTextSize(subtitleView, subtitleHeight));

        badgeWidth = (screenWidth * 138 / 1342);
        badgeHeight = titleHeight;
        badgeView.setTextSize(fitTextSize(badgeView, badgeHeight));

        // The poster is a square as tall as the title, 24 by 24 at screenWidth 1342.
        posterWidth = titleHeight;
        posterHeight = titleHeight;
    }

    @Override
    public void initView(Context context) {
        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setTextColor(0xffffffff);
        subtitleView = new TextView(context);
        subtitleView.setSingleLine(true);
        subtitleView.setTextColor(0xffb0b0b0);
        badgeView = new TextView(context);
        badgeView.setSingleLine(true);
        badgeView.setTextColor(0xffffc107);
        posterView = new ImageView(context);
        posterView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(titleView);
        addView(subtitleView);
        addView(badgeView);
        addView(posterView);
    }

    public void setTexts(String title, String subtitle) {
        titleView.setText(title);
        subtitleView.setText(subtitle);
    }

    @Override
    public void computeRects(boolean changed, int left, int top, int right, int bottom) {
        titleRect.left = 0;
        titleRect.right = titleRect.left + titleWidth;
        // For a first row the title starts at the top; otherwise 8 units down, so at 1342 the
        // subtitle spans 32 to 48.
        titleRect.top = isFirst ? 0 : (screenWidth * 8 / 1342);
        titleRect.bottom = titleRect.top + titleHeight;

        subtitleRect.left = 0;
        subtitleRect.right = subtitleRect.left + subtitleWidth;
        subtitleRect.top = titleRect.bottom;
        subtitleRect.bottom = subtitleRect.top + subtitleHeight;

        // The badge starts right after the title column, at 155 for screenWidth 1342, and sits 8
        // units lower than the title in either mode.
        badgeRect.left = titleWidth;
        badgeRect.right = badgeRect.left + badgeWidth;
        badgeRect.top = isFirst ? (screenWidth * 8 / 1342) : (screenWidth * 16 / 1342);
        badgeRect.bottom = badgeRect.top + badgeHeight;

        // A 4-unit gap separates the poster from the badge, placing it at 297 to 321 when
        // screenWidth is 1342.
        posterRect.left = badgeRect.right + (screenWidth * 4 / 1342);
        posterRect.right = posterRect.left + posterWidth;
        posterRect.top = badgeRect.top;
        posterRect.bottom = badgeRect.bottom;
    }

    @Override
    public void initRect() {
        titleRect = new Rect();
        subtitleRect = new Rect();
        badgeRect = new Rect();
        posterRect = new Rect();
    }

    @Override
    public void initListener(Context context) {

    }

    @Override
    public void initData() {

    }

    public TitleSubtitleItemView(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutView(titleView, titleRect);
        layoutView(subtitleView, subtitleRect);
        layoutView(badgeView, badgeRect);
        layoutView(posterView, posterRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureExactly(titleView, titleWidth, titleHeight);
        measureExactly(subtitleView, subtitleWidth, subtitleHeight);
        measureExactly(badgeView, badgeWidth, badgeHeight);
        measureExactly(posterView, posterWidth, posterHeight);
    }

    public void setIsFirst(boolean isFirst) {
        this.isFirst = isFirst;
        // The rows move vertically with isFirst, so the new value needs a fresh layout pass.
        refreshLayout();
    }
}
