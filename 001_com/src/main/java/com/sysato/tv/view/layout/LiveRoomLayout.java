package com.sysato.tv.view.layout;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tv.view.BaseItemView;
import com.sysato.tv.view.pager.DirectionViewPager;
import com.sysato.tvbox.R;

/**
 * The live-room and topic screens: a back button and a title on top, the paged grid below them
 * and a page arrow at each side. Up from the grid's top row goes to the back button, Down comes
 * back to the grid.
 */
public class LiveRoomLayout extends BaseItemView {
	public TextView backButton;
	public TextView titleView;
	public DirectionViewPager viewPager;
	public ImageView leftArrow, rightArrow;

	private boolean backFocused;
	private Rect backRect, titleRect, pagerRect, leftRect, rightRect;
	private int backWidth, backHeight, arrowSize, sideMargin;

	public LiveRoomLayout(Context context) {
		super(context);
		setBackgroundResource(R.drawable.main_bg);
	}

	@Override
	public void createViews(Context context) {
		backButton = new TextView(context);
		backButton.setText(R.string.back);
		backButton.setGravity(Gravity.CENTER);
		backButton.setTextColor(getResources().getColor(R.color.white));
		backButton.setBackgroundResource(R.drawable.launcher_item_select_bg);
		titleView = new TextView(context);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setSingleLine(true);
		titleView.setTextColor(getResources().getColor(R.color.white));
		viewPager = new DirectionViewPager(context, null);
		leftArrow = new ImageView(context);
		leftArrow.setImageResource(R.drawable.pre_btn_unselect);
		leftArrow.setVisibility(View.GONE);
		rightArrow = new ImageView(context);
		rightArrow.setImageResource(R.drawable.next_btn_unselect);
		rightArrow.setVisibility(View.GONE);
	}

	@Override
	public void addChildViews() {
		addView(viewPager);
		addView(backButton);
		addView(titleView);
		addView(leftArrow);
		addView(rightArrow);
	}

	@Override
	public void createRects() {
		backRect = new Rect();
		titleRect = new Rect();
		pagerRect = new Rect();
		leftRect = new Rect();
		rightRect = new Rect();
	}

	@Override
	public void initSize() {
		backWidth = screenWidth * 160 / 1920;
		backHeight = screenWidth * 64 / 1920;
		arrowSize = screenWidth * 60 / 1920;
		sideMargin = screenWidth * 30 / 1920;
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backHeight * 0.5f);
		backRect.set(sideMargin, sideMargin, sideMargin + backWidth, sideMargin + backHeight);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, backHeight * 0.6f);
		titleRect.set(backRect.right + sideMargin, backRect.top, viewWidth - sideMargin, backRect.bottom);
		pagerRect.set(0, backRect.bottom + sideMargin, viewWidth, viewHeight);
		int arrowTop = pagerRect.top + (pagerRect.height() - arrowSize) / 2;
		leftRect.set(sideMargin, arrowTop, sideMargin + arrowSize, arrowTop + arrowSize);
		rightRect.set(viewWidth - sideMargin - arrowSize, arrowTop, viewWidth - sideMargin, arrowTop + arrowSize);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureView(backButton, backRect.width(), backRect.height());
		measureView(titleView, titleRect.width(), titleRect.height());
		measureView(viewPager, pagerRect.width(), pagerRect.height());
		measureView(leftArrow, arrowSize, arrowSize);
		measureView(rightArrow, arrowSize, arrowSize);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		layoutView(viewPager, pagerRect);
		layoutView(backButton, backRect);
		layoutView(titleView, titleRect);
		layoutView(leftArrow, leftRect);
		layoutView(rightArrow, rightRect);
	}

	private void focusBack(boolean back) {
		backFocused = back;
		backButton.setSelected(back);
		viewPager.setSelected(!back);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if (selected) {
			focusBack(backFocused);
		} else {
			backButton.setSelected(false);
			viewPager.setSelected(false);
		}
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	/** Puts the selection back where it was and lays the screen out again. */
	@Override
	public void refresh() {
		setSelected(true);
		requestLayout();
	}

	/** Called when the screen comes back to the front. */
	public void onActivityResume() {
		refresh();
	}

	@Override
	public boolean KeyTop() {
		if (backFocused) {
			return false;
		}
		if (!viewPager.KeyTop()) {
			focusBack(true);
		}
		return true;
	}

	@Override
	public boolean KeyBottom() {
		if (backFocused) {
			focusBack(false);
			return true;
		}
		return viewPager.KeyBottom();
	}

	@Override
	public boolean KeyLeft() {
		return !backFocused && viewPager.KeyLeft();
	}

	@Override
	public boolean KeyRight() {
		return !backFocused && viewPager.KeyRight();
	}

	@Override
	public View getCurrentView() {
		return backFocused ? backButton : viewPager.getCurrentView();
	}
}
