/*
 * Builds a square card out of three children placed by hand: a picture, a one-line title under it
 * and a badge over the picture's top right corner. The badge stays hidden until one of the three
 * show methods colours it and sets its word. initSize derives every size from the view height kept
 * by the base class, computeLayout turns the sizes into three rects, and onMeasure and onLayout
 * fit each child to its rect, so initSize must have run before the other two or every size is
 * zero. The index is only stored for callers.
 */
package com.sysato.tv.view.item;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tv.view.BaseItemView;
import com.sysato.tvbox.R;

/**
 * A card with a picture, a title line below it and a corner badge, remembering its index in the
 * whole list. The badge tells a checked, an unchecked and a playable card apart by colour and word.
 */
public class IndexedItemView extends BaseItemView {
	/**
	 * Badge fill colours, one per state, handed to the badge background's setColor by showBadge.
	 */
	private static final int BADGE_CHECKED = 0xFF2E9B4F;
	private static final int BADGE_UNCHECKED = 0xFF9E9E9E;
	private static final int BADGE_PLAYABLE = 0xFFFF5A36;

	public ImageView imageView;
	public TextView titleView;
	public View badgeView;

	/**
	 * badgeText and badgeView are the same TextView: badgeView is the public handle, badgeText
	 * takes the text calls, and badgeBg is its background.
	 */
	private TextView badgeText;
	private GradientDrawable badgeBg;
	private Rect imageRect, titleRect, badgeRect;
	private int index;
	private int itemWidth, titleHeight, padding, badgeWidth, badgeHeight;

	public IndexedItemView(Context context) {
		super(context);
	}

	@Override
	public void createViews(Context context) {
		setBackgroundResource(R.drawable.launcher_item_select_bg);
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		titleView = new TextView(context);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setSingleLine(true);
		titleView.setTextColor(getResources().getColor(R.color.white));
		badgeText = new TextView(context);
		badgeText.setGravity(Gravity.CENTER);
		badgeText.setTextColor(0xFFFFFFFF);
		// One GradientDrawable is kept as the badge background, so showBadge recolours it in place
		// instead of setting a new background each time.
		badgeBg = new GradientDrawable();
		badgeText.setBackground(badgeBg);
		badgeView = badgeText;
		// INVISIBLE keeps the badge measured and laid out while hidden, so showing it later needs
		// no new layout pass.
		badgeView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void addChildViews() {
		addView(imageView);
		addView(titleView);
		addView(badgeView);
	}

	@Override
	public void createRects() {
		imageRect = new Rect();
		titleRect = new Rect();
		badgeRect = new Rect();
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public void showChecked() {
		showBadge(BADGE_CHECKED, "\u2713");
	}

	public void showUnchecked() {
		showBadge(BADGE_UNCHECKED, "?");
	}

	public void showPlayable() {
		showBadge(BADGE_PLAYABLE, "\u25B6");
	}

	/**
	 * Each call overwrites both colour and word; nothing in this class hides the badge again once
	 * it is shown.
	 */
	private void showBadge(int color, String word) {
		badgeBg.setColor(color);
		badgeText.setText(word);
		badgeView.setVisibility(View.VISIBLE);
	}

	@Override
	public void initSize() {
		// The card is square, its width taken from its height. With viewHeight 420: title band 60,
		// padding 7, badge 52 by 52, title text 30 px and badge text 31.2 px.
		itemWidth = viewHeight;
		titleHeight = viewHeight / 7;
		padding = viewHeight / 60;
		badgeHeight = viewHeight / 8;
		badgeWidth = badgeHeight;
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleHeight * 0.5f);
		badgeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, badgeHeight * 0.6f);
	}

	@Override
	public void computeLayout(boolean changed, int l, int t, int r, int b) {
		// Picture inside the padding above the title band, title below it, badge flush with the
		// picture's top right. With viewHeight 420: picture (7,7,413,353), title (7,353,413,413),
		// badge (361,7,413,59).
		imageRect.set(padding, padding, itemWidth - padding, viewHeight - padding - titleHeight);
		titleRect.set(padding, imageRect.bottom, itemWidth - padding, viewHeight - padding);
		badgeRect.set(imageRect.right - badgeWidth, imageRect.top, imageRect.right, imageRect.top + badgeHeight);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Children are measured to their rects, and the card then reports itemWidth by viewHeight,
		// overriding whatever super measured from the parent's specs.
		measureView(imageView, itemWidth - padding * 2, viewHeight - padding * 2 - titleHeight);
		measureView(titleView, itemWidth - padding * 2, titleHeight);
		measureView(badgeView, badgeWidth, badgeHeight);
		setMeasuredDimension(itemWidth, viewHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		layoutView(imageView, imageRect);
		layoutView(titleView, titleRect);
		layoutView(badgeView, badgeRect);
	}
}
