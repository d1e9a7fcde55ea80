/*
 * Shows a cover image with a single-line title on a half-black strip across its bottom. The
 * BaseItemView overrides build the parts and their rectangles, initSize derives every size from
 * viewHeight, and computeLayout fills the two rectangles. onMeasure and onLayout then fit the
 * children into those rectangles. The view takes its width from its height, not from the parent.
 */
package com.sysato.tv.view.item;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tv.view.BaseItemView;
import com.sysato.tvbox.R;

/**
 * A portrait cover with its name along the bottom. The width follows the given height (9:16);
 * while selected the cover sits on the focus frame.
 */
public class DigItemView extends BaseItemView {
	public ImageView imageView;
	public TextView titleView;

	private Rect imageRect, titleRect;
	private int itemWidth, titleHeight, padding;

	public DigItemView(Context context) {
		super(context);
	}

	@Override
	public void createViews(Context context) {
		setBackgroundResource(R.drawable.launcher_item_select_bg);
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		titleView = new TextView(context);
		titleView.setGravity(Gravity.CENTER);
		titleView.setSingleLine(true);
		titleView.setTextColor(getResources().getColor(R.color.white));
		titleView.setBackgroundColor(getResources().getColor(R.color.half_black));
	}

	@Override
	public void addChildViews() {
		addView(imageView);
		addView(titleView);
	}

	@Override
	public void createRects() {
		imageRect = new Rect();
		titleRect = new Rect();
	}

	@Override
	public void initSize() {
		// For a height of 480 this gives a width of 270, a 60-pixel title strip and 8 pixels of
		// padding.
		itemWidth = viewHeight * 9 / 16;
		titleHeight = viewHeight / 8;
		padding = viewHeight / 60;
		// The title text is half the strip's height, 30 pixels in the example.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleHeight * 0.5f);
	}

	@Override
	public void computeLayout(boolean changed, int l, int t, int r, int b) {
		// Insets the image by the padding so the frame shows around it; with a height of 480 the
		// image spans 8 to 262 across and 8 to 472 down.
		imageRect.set(padding, padding, itemWidth - padding, viewHeight - padding);
		// The title overlaps the bottom of the image, from 412 to 472 in the example.
		titleRect.set(imageRect.left, imageRect.bottom - titleHeight, imageRect.right, imageRect.bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Children are measured to the inner size, which is the item less the padding on both
		// sides.
		measureView(imageView, itemWidth - padding * 2, viewHeight - padding * 2);
		measureView(titleView, itemWidth - padding * 2, titleHeight);
		// Replaces whatever the parent offered with the 9:16 size.
		setMeasuredDimension(itemWidth, viewHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		layoutView(imageView, imageRect);
		layoutView(titleView, titleRect);
	}
}
