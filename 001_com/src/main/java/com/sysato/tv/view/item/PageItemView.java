/*
 * Draws one home tile from a HomePagerBaseResult.Data: setData fills the picture, text band,
 * superscript and lock from it, or for null shows the default picture and hides the rest. initSize
 * cuts every rect from the background's padding and the tile size, onMeasure and onLayout fit the
 * four children to those rects, and dispatchDraw lays the dim over them. The page flips dimmed
 * through setPageItemSelected, while setSelected runs the zoom animation and consumes the
 * needsReset and pageDeselected flags the page sets.
 */
package com.sysato.tv.view.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravovio.imagecache.ImageLoader;
import com.sysato.tv.models.api.HomePagerBaseResult;
import com.sysato.tv.view.BaseItemView;
import com.sysato.tvbox.R;

/**
 * A home tile: the picture fills the tile inside the focus frame's padding, the title and subtitle
 * lie on a band along its bottom, a superscript picture sits at the top right and a lock mark at
 * the top left for locked items. While its page is not selected the tile is dimmed.
 */
public class PageItemView extends BaseItemView {
	private static final int DIM_COLOR = 0x66000000;

	/** Set while the tile's page is not selected; the tile is drawn darker. */
	public boolean dimmed;
	/** Set when the page drops its selection; the tile's zoom is cleared on the next change. */
	public boolean needsReset;
	/** Set when the page loses the focus; handled like needsReset. */
	public boolean pageDeselected;

	private ImageView bgView, superscriptView, lockView;
	private LinearLayout textBand;
	private TextView titleView, subtitleView;
	/**
	 * padding is filled from the background drawable and bounds contentRect; the band, superscript
	 * and lock rects are all cut from contentRect.
	 */
	private Rect padding, contentRect, bandRect, superscriptRect, lockRect;
	private int index;
	private HomePagerBaseResult.Data data;

	public PageItemView(Context context) {
		super(context);
	}

	@Override
	public void createViews(Context context) {
		setBackgroundResource(R.drawable.launcher_item_select_bg);
		bgView = new ImageView(context);
		bgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		superscriptView = new ImageView(context);
		superscriptView.setScaleType(ImageView.ScaleType.FIT_END);
		lockView = new ImageView(context);
		lockView.setImageResource(R.drawable.episode_item_lock_icon);
		lockView.setVisibility(View.GONE);
		textBand = new LinearLayout(context);
		textBand.setOrientation(LinearLayout.VERTICAL);
		textBand.setGravity(Gravity.CENTER_VERTICAL);
		textBand.setBackgroundColor(getResources().getColor(R.color.half_black));
		titleView = new TextView(context);
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setTextColor(getResources().getColor(R.color.white));
		subtitleView = new TextView(context);
		subtitleView.setSingleLine(true);
		subtitleView.setEllipsize(TextUtils.TruncateAt.END);
		subtitleView.setTextColor(getResources().getColor(R.color.end_time));
		textBand.addView(titleView);
		textBand.addView(subtitleView);
	}

	@Override
	public void addChildViews() {
		addView(bgView);
		addView(textBand);
		addView(superscriptView);
		addView(lockView);
	}

	@Override
	public void createRects() {
		padding = new Rect();
		contentRect = new Rect();
		bandRect = new Rect();
		superscriptRect = new Rect();
		lockRect = new Rect();
	}

	public void setData(HomePagerBaseResult.Data data) {
		this.data = data;
		if (data == null) {
			bgView.setImageResource(R.drawable.default_item_image);
			textBand.setVisibility(View.GONE);
			superscriptView.setVisibility(View.GONE);
			lockView.setVisibility(View.GONE);
			return;
		}
		// The same default picture used for null data is passed to the loader here.
		ImageLoader.loadImage(data.bgImage, bgView, R.drawable.default_item_image);
		titleView.setText(data.title);
		subtitleView.setText(data.subTitle);
		// An empty subtitle is dropped so the title alone centres in the band; the band itself
		// hides only when both texts are empty.
		subtitleView.setVisibility(TextUtils.isEmpty(data.subTitle) ? View.GONE : View.VISIBLE);
		textBand.setVisibility(TextUtils.isEmpty(data.title) && TextUtils.isEmpty(data.subTitle) ? View.GONE : View.VISIBLE);
		if (TextUtils.isEmpty(data.superscriptUrl)) {
			superscriptView.setVisibility(View.GONE);
		} else {
			superscriptView.setVisibility(View.VISIBLE);
			ImageLoader.loadImage(data.superscriptUrl, superscriptView, 0);
		}
		lockView.setVisibility(data.isLock ? View.VISIBLE : View.GONE);
		// The visibilities above may switch between VISIBLE and GONE, so a new layout is
		// requested; the null branch returns before this line.
		requestLayout();
	}

	public HomePagerBaseResult.Data getData() {
		return data;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	/** The tile's page gained or lost the selection: undim or dim the tile. */
	public void setPageItemSelected(boolean selected) {
		// Only a redraw is needed, since the dim is painted in dispatchDraw and not by a child
		// view.
		dimmed = !selected;
		invalidate();
	}

	@Override
	public void setSelected(boolean selected) {
		// A pending reset drops any running zoom animation before the new state applies; both
		// flags are cleared so this happens once per reset.
		if (needsReset || pageDeselected) {
			needsReset = false;
			pageDeselected = false;
			clearAnimation();
		}
		// Read before super.setSelected, because afterwards isSelected already equals selected;
		// the zoom in or out starts only on a real change, so repeated calls do not restart it.
		boolean changed = selected != isSelected();
		super.setSelected(selected);
		if (selected) {
			// A selected tile is never drawn dimmed, even when its page was marked unselected.
			dimmed = false;
		}
		if (changed) {
			startAnimation(AnimationUtils.loadAnimation(getContext(), selected ? R.anim.select_item : R.anim.unselect_item));
		}
		invalidate();
	}

	@Override
	public void initSize() {
		// Without a background, padding keeps its previous values, zero at first, and the content
		// fills the whole tile.
		if (getBackground() != null) {
			getBackground().getPadding(padding);
		}
		contentRect.set(padding.left, padding.top, viewWidth - padding.right, viewHeight - padding.bottom);
		// The text band is a quarter of the content height. With a 400 by 300 tile and 10 px
		// padding: content (10,10,390,290), band from 220 to 290, title text 28 px, subtitle 21
		// px.
		int bandHeight = contentRect.height() / 4;
		bandRect.set(contentRect.left, contentRect.bottom - bandHeight, contentRect.right, contentRect.bottom);
		// Math.max keeps each text size at least 1 px when the tile has no size yet and the band
		// height is 0.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(1, bandHeight * 0.4f));
		subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(1, bandHeight * 0.3f));
		// Marks are a fifth of the content's shorter side, and the superscript box is twice as
		// wide as it is high. In the example above mark is 56: superscript (278,10,390,66), lock
		// (10,10,66,66).
		int mark = Math.min(contentRect.width(), contentRect.height()) / 5;
		superscriptRect.set(contentRect.right - mark * 2, contentRect.top, contentRect.right, contentRect.top + mark);
		lockRect.set(contentRect.left, contentRect.top, contentRect.left + mark, contentRect.top + mark);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The tile keeps the size super measured; only the children are sized here, from rects
		// that initSize must already have set.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureView(bgView, contentRect.width(), contentRect.height());
		measureView(textBand, bandRect.width(), bandRect.height());
		measureView(superscriptView, superscriptRect.width(), superscriptRect.height());
		measureView(lockView, lockRect.width(), lockRect.height());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		layoutView(bgView, contentRect);
		layoutView(textBand, bandRect);
		layoutView(superscriptView, superscriptRect);
		layoutView(lockView, lockRect);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the children so the dim covers the picture, band and marks, and clipped to
		// contentRect so the focus frame in the padding stays undimmed.
		if (dimmed) {
			canvas.save();
			canvas.clipRect(contentRect);
			canvas.drawColor(DIM_COLOR);
			canvas.restore();
		}
	}
}
