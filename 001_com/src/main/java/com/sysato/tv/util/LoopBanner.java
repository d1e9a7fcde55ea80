/*
 * Holds a copy of the URL list that the pager adapter, the dot row and the auto-advance task all
 * read. setImagesUrl refills the list, rebuilds one dot per URL and restarts the timer. A page
 * change recolours the dots. The advance task runs on the main looper; it is posted on attach and
 * by setImagesUrl, and removed on detach.
 */
package com.sysato.tv.util;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bravovio.imagecache.ImageLoader;
import com.sysato.tvbox.R;

import java.util.ArrayList;
import java.util.List;

/**
 * An image carousel: the pictures of a URL list turn over every LOOP_DELAY ms, wrapping from the
 * last to the first, with a row of dots marking the current one. A click reports the position
 * shown.
 */
public class LoopBanner extends FrameLayout {
	private static final long LOOP_DELAY = 3000;
	private static final int DOT_ON = 0xFFFFFFFF;
	/**
	 * White with alpha 0x66 (102 of 255), about 40 % opaque.
	 */
	private static final int DOT_OFF = 0x66FFFFFF;

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	private ViewPager pager;
	private LinearLayout points;
	/**
	 * A copy, so changes to the caller's list reach the adapter only through another setImagesUrl
	 * call.
	 */
	private final List<String> urls = new ArrayList<String>();
	private OnItemClickListener itemClickListener;
	private boolean pointsVisible;
	/**
	 * Bound to the main looper, so the task moves the pager on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable loopTask = new Runnable() {
		@Override
		public void run() {
			// With zero or one image there is nothing to turn, but the task still posts itself
			// again, so it is running when more images arrive.
			if (urls.size() > 1) {
				// Example: with 3 images on page 2, (2 + 1) % 3 = 0 scrolls back to the first one.
				pager.setCurrentItem((pager.getCurrentItem() + 1) % urls.size(), true);
			}
			handler.postDelayed(this, LOOP_DELAY);
		}
	};

	public LoopBanner(Context context) {
		this(context, null);
	}

	public LoopBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		pager = new ViewPager(context);
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				refreshPoints();
			}
		});
		addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		points = new LinearLayout(context);
		points.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		// The dot row sits one dot size above the bottom edge.
		lp.bottomMargin = dotSize();
		addView(points, lp);
		points.setVisibility(GONE);
	}

	private int dotSize() {
		// Scales with screen width: 12 px at 1920, 6 px at 960, and never below 4.
		return Math.max(4, getResources().getDisplayMetrics().widthPixels * 12 / 1920);
	}

	public void setImagesUrl(List<String> imageUrls) {
		urls.clear();
		if (imageUrls != null) {
			urls.addAll(imageUrls);
		}
		// Notified before setCurrentItem so the pager already knows the new page count.
		adapter.notifyDataSetChanged();
		pager.setCurrentItem(0, false);
		points.removeAllViews();
		int size = dotSize();
		for (int i = 0; i < urls.size(); i++) {
			View dot = new View(getContext());
			GradientDrawable d = new GradientDrawable();
			d.setShape(GradientDrawable.OVAL);
			dot.setBackground(d);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(size, size);
			// Half a dot of margin on each side leaves one dot's width between neighbouring dots.
			p.leftMargin = p.rightMargin = size / 2;
			points.addView(dot, p);
		}
		refreshPoints();
		// Removing before posting leaves one pending task however often this runs, and the first
		// turn comes a full delay after the new images.
		handler.removeCallbacks(loopTask);
		handler.postDelayed(loopTask, LOOP_DELAY);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setPointsIsVisible(boolean visible) {
		pointsVisible = visible;
		refreshPoints();
	}

	public int getCurrentPosition() {
		return pager.getCurrentItem();
	}

	private void refreshPoints() {
		// The dots show only when they are enabled and there is more than one image.
		points.setVisibility(pointsVisible && urls.size() > 1 ? VISIBLE : GONE);
		int current = pager.getCurrentItem();
		// The cast depends on each dot's background being the GradientDrawable created in
		// setImagesUrl.
		for (int i = 0; i < points.getChildCount(); i++) {
			((GradientDrawable) points.getChildAt(i).getBackground()).setColor(i == current ? DOT_ON : DOT_OFF);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Removing first keeps one pending task when setImagesUrl has already posted one.
		handler.removeCallbacks(loopTask);
		handler.postDelayed(loopTask, LOOP_DELAY);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the turns once the view leaves the window.
		handler.removeCallbacks(loopTask);
		super.onDetachedFromWindow();
	}

	/**
	 * Declared after the constructors, but field initializers run before any constructor body, so
	 * setAdapter in the constructor gets this adapter, not null.
	 */
	private final PagerAdapter adapter = new PagerAdapter() {
		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged drop and rebuild every page, so new URLs
			// replace the old images.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			ImageView image = new ImageView(container.getContext());
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ImageLoader.loadImage(urls.get(position), image, R.drawable.default_item_image);
			image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						// The position is fixed when the page is created; pages are rebuilt on
						// every data change, so it matches the current list.
						itemClickListener.onItemClick(position);
					}
				}
			});
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	};
}
