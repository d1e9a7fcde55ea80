/*
 * Shows a horizontally scrolling row of sub-type labels with a thin line beneath it, and a
 * coloured indicator bar that slides under the selected label. The outer view stacks a scroll
 * container, whose scrollbar is hidden, above a 1dp divider, and passes key, selection and data
 * calls to the SubTypeBar inside that container. SubTypeBar builds one label per AllType.Item in
 * setSubTypes, moves selectedIndex on left/right keys or clicks, animates the indicator and the
 * label alpha, and notifies a SubTypeEventListener. Items with a negative id appear as the filter
 * entry and are reported through onFilterClick instead of onSubTypeClick. Clicks report at once,
 * while key moves report their target only after the animation ends plus a 500 ms delay on the
 * outer view's main-thread handler.
 */
package com.sysato.tv.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.service.types.AllType;
import com.sysato.tvbox.R;

public class ChannelSubTypeView extends BaseItemView
{
	/**
	 * Scroll host for the bar. SubTypeBar moves it with scrollTo when the selection runs past
	 * either edge.
	 */
	private class SubTypeScrollView extends HorizontalScrollView
	{
		public SubTypeScrollView(Context context)
		{
			super(context);
			setHorizontalScrollBarEnabled(false);
		}
	}

	public class SubTypeBar extends BaseItemView
	{
		/**
		 * Handles the end of a selection move. It restores the faded-out label and, after a delay,
		 * reports the item it landed on unless the move came from a click. fromIndex and toIndex
		 * must be set before the set starts.
		 */
		private class ItemAnimationListener implements Animator.AnimatorListener
		{
			private int fromIndex;
			private int toIndex;

			public ItemAnimationListener()
			{
			}

			public void setFromIndex(int value)
			{
				fromIndex = value;
			}

			public void setToIndex(int value)
			{
				toIndex = value;
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				TextView fromView = itemViews[fromIndex];
				TextView toView = itemViews[toIndex];

				// A zero-length move only recolours the target. The early return skips the label
				// fade-in, clearing animatorSet and the delayed report.
				if (fromIndex == toIndex)
				{
					toView.setTextColor(highlightColor);
					return;
				}

				// The old label ended the set at alpha 0, so it is faded back in over 150 ms in
				// the normal colour.
				fromView.setTextColor(normalColor);
				ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(fromView, "Alpha", new float[]
				{ 0f, 1f });
				alphaAnimator.setDuration(150);
				alphaAnimator.start();
				toView.setTextColor(highlightColor);
				animatorSet = null;
				// A click has already notified the listener in itemClickListener, so only key
				// moves reach the delayed report. The flag is cleared here so it applies to one
				// move only.
				if (clickMove)
				{
					clickMove = false;
					return;
				}

				// Removing any pending run before posting restarts the 500 ms wait, so quick
				// repeated key moves report only the item where the selection finally rests. The
				// handler belongs to the outer view.
				clickRunner.setPendingSubType((AllType.Item) toView.getTag());
				handler.removeCallbacks(clickRunner);
				handler.postDelayed(clickRunner, 500);
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{
			}

			@Override
			public void onAnimationStart(Animator animation)
			{
				// The target label takes the highlight colour as soon as the move starts, while it
				// is still fading in.
				itemViews[toIndex].setTextColor(highlightColor);
			}
		}

		/**
		 * Posted by ItemAnimationListener after a key move settles. It reports the item stored by
		 * the most recent setPendingSubType call and does nothing when no listener is set.
		 */
		private class SubTypeClickRunner implements Runnable
		{
			private AllType.Item pendingSubType;

			public SubTypeClickRunner()
			{
			}

			public void setPendingSubType(AllType.Item value)
			{
				pendingSubType = value;
			}

			@Override
			public void run()
			{
				if (listener == null)
				{
					return;
				}
				// Negative ids mark the filter entry, matching the label choice in setSubTypes.
				if (pendingSubType.id < 0)
				{
					listener.onFilterClick();
				} else
				{
					listener.onSubTypeClick(pendingSubType);
				}
			}
		}

		/**
		 * Finishes the grow or shrink started by animateIndicator. It colours the current label by
		 * the new state and reports a filter click when the bar gains selection while item 0 is
		 * current.
		 */
		private class IndicatorAnimationListener implements Animator.AnimatorListener
		{
			private boolean selectedFlag = false;

			public IndicatorAnimationListener()
			{
			}

			public void setSelectedFlag(boolean value)
			{
				selectedFlag = value;
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				itemViews[selectedIndex].setTextColor(selectedFlag ? highlightColor : normalColor);
				if (selectedIndex == 0 && listener != null && selectedFlag)
				{
					listener.onFilterClick();
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{
			}

			@Override
			public void onAnimationStart(Animator animation)
			{
			}
		}

		private SubTypeEventListener listener;
		/**
		 * Label views, one per sub-type in the same order; each view's id is its index and its tag
		 * is its AllType.Item. The field stays null until setSubTypes gets a non-empty array, and
		 * the key, measure, layout and selection methods check for that first.
		 */
		public TextView[] itemViews;
		public ImageView indicator;

		/**
		 * Single shared listener instances. Each animation call overwrites their index or flag
		 * fields before starting.
		 */
		private IndicatorAnimationListener indicatorListener = new IndicatorAnimationListener();
		private ItemAnimationListener itemListener = new ItemAnimationListener();
		public SubTypeClickRunner clickRunner = new SubTypeClickRunner();

		private Rect indicatorRect;
		private Rect[] itemRects;
		private AllType.Item[] subTypes;

		private int width;
		private int height;
		private int indicatorWidth;
		private int indicatorHeight;
		private int itemWidth;
		private int itemHeight;
		/**
		 * Starts at 1, which matches the indicator's resting position under the second item, or at
		 * 0 when setSubTypes gets a single sub-type.
		 */
		private int selectedIndex = 1;

		private int highlightColor;
		private int normalColor;
		/**
		 * The running selection move. It is ended before a new one starts, so only one set drives
		 * the indicator at a time.
		 */
		private AnimatorSet animatorSet;
		/**
		 * Set when a click started the current move. It tells ItemAnimationListener to skip its
		 * delayed report, because the click has already notified the listener.
		 */
		private boolean clickMove;
		private View.OnClickListener itemClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int id = v.getId();
				int oldIndex = selectedIndex;
				// The view id is the item index from setSubTypes. Clicking the current item skips
				// the animation but is still reported below.
				if (id != selectedIndex)
				{
					selectedIndex = id;
					animateSelection(oldIndex);
					// The set ends asynchronously, so raising the flag after start still comes
					// before its end callback reads it.
					clickMove = true;
				}
				AllType.Item item = (AllType.Item) v.getTag();
				if (item == null)
				{
					return;
				}
				if (listener != null)
				{
					if (item.id < 0)
					{
						listener.onFilterClick();
					} else
					{
						listener.onSubTypeClick(item);
					}
				}
			}
		};

		public SubTypeBar(Context aContext, AllType.Item[] someSubTypes)
		{
			super(aContext);
			subTypes = someSubTypes;
			normalColor = aContext.getResources().getColor(R.color.white);
			highlightColor = aContext.getResources().getColor(R.color.white);
			initialize();
		}

		/**
		 * Animates a move from oldIndex to selectedIndex over 300 ms: the indicator slides while
		 * the old label fades out and the new one fades in. selectedIndex must already hold the
		 * target.
		 */
		private void animateSelection(int oldIndex)
		{
			if (animatorSet != null)
			{
				// end() jumps the previous set to its final values and runs the shared
				// itemListener's end callback with the previous indices. That is why it comes
				// before setFromIndex and setToIndex below.
				animatorSet.end();
			}

			// Offsets are relative to the indicator's resting place under item 1, so item k sits
			// at (k - 1) * itemWidth. The first value is the start offset for oldIndex and the
			// second is the end offset for selectedIndex. Example with itemWidth 180 px, moving
			// from item 1 to item 3: the indicator slides from 0 to 360.
			int toX = (oldIndex - 1) * itemWidth;
			int fromX = (selectedIndex - 1) * itemWidth;

			AnimatorSet set = new AnimatorSet();
			ObjectAnimator anim1 = ObjectAnimator.ofFloat(indicator, "translationX", new float[]
			{ toX, fromX });
			ObjectAnimator anim2 = ObjectAnimator.ofFloat(itemViews[oldIndex], "Alpha", new float[]
			{ 1f, 0f });
			ObjectAnimator anim3 = ObjectAnimator.ofFloat(itemViews[selectedIndex], "Alpha", new float[]
			{ 0f, 1f });
			itemListener.setFromIndex(oldIndex);
			itemListener.setToIndex(selectedIndex);
			set.addListener(itemListener);
			set.playTogether(anim1, anim2, anim3);
			set.setDuration(300);
			animatorSet = set;
			set.start();
		}

		/**
		 * Grows the indicator to 25 times its height when the bar gains selection and shrinks it
		 * back when it loses selection, over 300 ms. With the pivot at its bottom edge, the 3dp
		 * bar grows upward to 75dp, taller than the 48dp item row.
		 */
		private void animateIndicator(boolean selected)
		{
			float scaleY[];
			if (selected)
			{
				scaleY = new float[]
				{ 1f, 25f };
			} else
			{
				scaleY = new float[]
				{ 25f, 1f };
			}
			ObjectAnimator anim = ObjectAnimator.ofFloat(indicator, "ScaleY", scaleY);
			indicatorListener.setSelectedFlag(selected);
			anim.addListener(indicatorListener);
			anim.setDuration(300);
			anim.start();
		}

		/**
		 * Scrolls left only when the selected item's left edge, selectedIndex * itemWidth, lies
		 * left of the current scroll position, and puts that edge at the container's left side.
		 */
		private void scrollLeftIfNeeded()
		{
			int curX = scrollContainer.getScrollX();
			int wantedX = selectedIndex * itemWidth;
			if (wantedX < curX)
			{
				scrollContainer.scrollTo(wantedX, 0);
			}
		}

		/**
		 * Scrolls right just far enough to show the selected item's right edge. Example with
		 * itemWidth 180, container width 1000 and scrollX 0: moving to item 5 gives wantedX 1080 >
		 * 1000, so the container scrolls to 80.
		 */
		private void scrollRightIfNeeded()
		{
			int curX = scrollContainer.getScrollX();
			int wantedX = selectedIndex * itemWidth + itemWidth;
			int meas = scrollContainer.getMeasuredWidth();
			if (wantedX > curX + scrollContainer.getMeasuredWidth())
			{
				scrollContainer.scrollTo(wantedX - meas, 0);
			}
		}

		/**
		 * Moves the selection one item left and returns true. At item 0 it returns false and stays
		 * put. With no labels it returns true and does nothing.
		 */
		@Override
		public boolean KeyLeft()
		{
			if (itemViews == null)
			{
				return true;
			}
			int oldIndex = selectedIndex;
			selectedIndex -= 1;
			if (selectedIndex < 0)
			{
				selectedIndex = 0;
				return false;
			}
			scrollLeftIfNeeded();
			setViewSelected(oldIndex);
			return true;
		}

		/**
		 * Mirror of KeyLeft: at the last item it returns false and leaves selectedIndex there.
		 */
		@Override
		public boolean KeyRight()
		{
			if (itemViews == null)
			{
				return true;
			}
			int oldIndex = selectedIndex;
			selectedIndex += 1;
			if (selectedIndex > itemViews.length - 1)
			{
				selectedIndex = itemViews.length - 1;
				return false;
			}
			scrollRightIfNeeded();
			setViewSelected(oldIndex);
			return true;
		}

		/**
		 * Fixed dp sizes converted to pixels for the current display: items are 120 x 48, and the
		 * indicator is 3 high and one item wide. The bar is exactly one item tall.
		 */
		@Override
		public void measureViews()
		{
			itemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120,
					hostContext.getResources().getDisplayMetrics());
			itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
					hostContext.getResources().getDisplayMetrics());
			indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
					hostContext.getResources().getDisplayMetrics());
			indicatorWidth = itemWidth;
			height = itemHeight;
			indicator.setPivotY(indicatorHeight);// 设置Y轴的缩放中心
		}

		/**
		 * Creates only the indicator when given a null sub-type array, as the outer view does;
		 * setSubTypes then builds the labels.
		 */
		@Override
		public void createViews(Context aContext)
		{
			indicator = new ImageView(aContext);
			if (subTypes != null)
			{
				int n = subTypes.length;
				for (int i = 0; i < n; ++i)
				{
					itemViews[i] = (TextView) LayoutInflater.from(hostContext).inflate(R.layout.channel_subtype_item,
							this, false);
				}
			}
		}

		@Override
		public void layoutRects(boolean changed, int l, int t, int r, int b)
		{
			if (itemViews == null)
			{
				return;
			}

			int n = itemViews.length;
			for (int i = 0; i < n; ++i)
			{
				// Items sit side by side from x 0, so item i spans i * itemWidth to (i + 1) *
				// itemWidth.
				itemRects[i].left = i * itemWidth;
				itemRects[i].right = itemRects[i].left + itemWidth;

				itemRects[i].top = 0;
				itemRects[i].bottom = itemRects[i].top + itemHeight;
			}

			// The indicator rests under item 1 (item 0 when it is the only one) along the bottom
			// edge. Selection moves it with translationX and leaves this rect unchanged.
			indicatorRect.left = itemRects[Math.min(1, n - 1)].left;
			indicatorRect.right = indicatorRect.left + indicatorWidth;

			indicatorRect.bottom = height;
			indicatorRect.top = indicatorRect.bottom - indicatorHeight;
		}

		@Override
		public void initRects()
		{
			// The indicator rect is created even without items, because onLayout lays out the
			// indicator unconditionally.
			indicatorRect = new Rect();
			if (itemViews == null)
			{
				return;
			}
			int n = itemViews.length;
			itemRects = new Rect[n];
			for (int i = 0; i < n; ++i)
			{
				itemRects[i] = new Rect();
			}
		}

		@Override
		public void setupViews(Context aContext)
		{
			indicator.setBackgroundColor(getResources().getColor(R.color.channel_type_selected_bg));
		}

		@Override
		public void attachViews()
		{
			// The indicator is added before any label, so labels added later draw on top of the
			// grown indicator.
			this.addView(indicator);
			if (subTypes != null)
			{
				int n = subTypes.length;
				for (int i = 0; i < n; ++i)
				{
					this.addView(itemViews[i]);
				}
			}
		}

		/**
		 * Returns null when no sub-types are set or when selectedIndex falls outside the array.
		 */
		public AllType.Item getCurSubType()
		{
			if (subTypes != null)
			{
				if (selectedIndex >= 0 && selectedIndex < subTypes.length)
					return subTypes[selectedIndex];
			}
			return null;
		}

		/**
		 * Returns the label at selectedIndex, or null before any labels exist.
		 */
		@Override
		public View getCurrentView()
		{
			if (itemViews == null)
			{
				return null;
			}
			return itemViews[selectedIndex];
		}

		/**
		 * Places children at the rects from layoutRects. Selection moves add the indicator's
		 * translationX on top of this position.
		 */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			super.onLayout(changed, l, t, r, b);
			indicator.layout(indicatorRect.left, indicatorRect.top, indicatorRect.right, indicatorRect.bottom);
			if (itemViews == null)
			{
				return;
			}

			int n = itemViews.length;
			for (int i = 0; i < n; ++i)
			{
				itemViews[i].layout(itemRects[i].left, itemRects[i].top, itemRects[i].right, itemRects[i].bottom);
			}
		}

		/**
		 * Ignores the parent's specs: the width is the item count times itemWidth and the height
		 * is one item. Without labels the width keeps its previous value, 0 at first. Example: 6
		 * items of 180 px measure 1080 px wide, and the scroll container can scroll across that.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			indicator.measure(MeasureSpec.makeMeasureSpec(indicatorWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(indicatorHeight, MeasureSpec.EXACTLY));
			if (itemViews != null)
			{
				int n = itemViews.length;
				for (int i = 0; i < n; ++i)
				{
					itemViews[i].measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
				}
				width = itemWidth * n;
			}
			setMeasuredDimension(width, height);
		}

		public void setOnSubTypeClickListener(SubTypeEventListener aListener)
		{
			listener = aListener;
		}

		/**
		 * Applies to the whole bar's focus state, not to one item; it only animates the
		 * indicator's height.
		 */
		@Override
		public void setSelected(boolean selected)
		{
			if (itemViews == null)
			{
				return;
			}
			animateIndicator(selected);
		}

		public void setSubTypes(AllType.Item[] someSubTypes)
		{
			// With no labels, attachViews adds only the indicator. More than one child therefore
			// means labels already exist, and later calls change nothing.
			if (this.getChildCount() > 1)
			{
				return;
			}
			subTypes = someSubTypes;
			int n = subTypes == null ? 0 : subTypes.length;
			// A null or empty array adds no labels but still triggers relayout.
			if (n > 0)
			{
				// One sub-type leaves no item 1: the selection and the indicator start at item 0.
				selectedIndex = Math.min(selectedIndex, n - 1);
				itemViews = new TextView[n];
				itemRects = new Rect[n];
				for (int i = 0; i < n; ++i)
				{
					itemRects[i] = new Rect();
					itemViews[i] = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.channel_subtype_item,
							this, false);
					// The id doubles as the item index that itemClickListener reads back.
					itemViews[i].setId(i);
					if (subTypes[i].id < 0)
					{
						itemViews[i].setText(R.string.filter);
					} else
					{
						itemViews[i].setText(subTypes[i].name);
					}
					// The tag keeps the item so the click and animation handlers can read it from
					// the view.
					itemViews[i].setTag(subTypes[i]);
					itemViews[i].setOnClickListener(itemClickListener);
					this.addView(itemViews[i]);
				}
			}
			relayout();
		}

		/**
		 * Starts the move animation unless the old label view reports isSelected(). selectedIndex
		 * must already hold the new index.
		 */
		public void setViewSelected(int oldIndex)
		{
			if (itemViews[oldIndex].isSelected())
			{
				return;
			}
			animateSelection(oldIndex);
		}
	}

	/**
	 * Receives sub-type choices. onFilterClick fires for items with a negative id, and also when
	 * the indicator finishes growing while item 0 is current; onSubTypeClick fires for every other
	 * item.
	 */
	public interface SubTypeEventListener
	{
		public void onFilterClick();

		public void onSubTypeClick(AllType.Item item);
	}

	/**
	 * Main-thread handler shared with SubTypeBar, which posts its delayed click runner here.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * SubTypeBar reads and sets this container's scroll position directly.
	 */
	public SubTypeScrollView scrollContainer;
	public SubTypeBar subTypeBar;
	public ImageView divider;

	private int lineWidth;
	private int lineHeight;
	private int scrollWidth;
	private int itemHeight;
	private int totalHeight;

	private Rect lineRect;
	private Rect scrollRect;

	public ChannelSubTypeView(Context context)
	{
		super(context);
	}

	public ChannelSubTypeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean KeyLeft()
	{
		return subTypeBar.KeyLeft();
	}

	@Override
	public boolean KeyRight()
	{
		return subTypeBar.KeyRight();
	}

	/**
	 * The divider and the scroll area span the full view width. subTypeBar's own onMeasure ignores
	 * the specs passed here, so itemHeight is one item's height, 48dp, and totalHeight adds the
	 * 1dp line. Example at density 2: 96 + 2 = 98 px.
	 */
	@Override
	public void measureViews()
	{
		lineWidth = viewWidth;
		lineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				hostContext.getResources().getDisplayMetrics());
		scrollWidth = viewWidth;
		subTypeBar.measure(MeasureSpec.makeMeasureSpec(scrollWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY));
		itemHeight = subTypeBar.getMeasuredHeight();
		totalHeight = itemHeight + lineHeight;
	}

	@Override
	public void createViews(Context aContext)
	{
		divider = new ImageView(hostContext);
		scrollContainer = new SubTypeScrollView(hostContext);
		// The bar starts with no sub-types; setSubTypes fills it later.
		subTypeBar = new SubTypeBar(hostContext, null);
	}

	/**
	 * Stacks the scroll row at the top and places the divider directly beneath it.
	 */
	@Override
	public void layoutRects(boolean changed, int l, int t, int r, int b)
	{
		scrollRect.left = 0;
		scrollRect.right = scrollRect.left + scrollWidth;

		scrollRect.top = 0;
		scrollRect.bottom = scrollRect.top + itemHeight;

		lineRect.left = 0;
		lineRect.right = lineRect.left + lineWidth;

		lineRect.top = scrollRect.bottom;
		lineRect.bottom = lineRect.top + lineHeight;
	}

	@Override
	public void initRects()
	{
		lineRect = new Rect();
		scrollRect = new Rect();
	}

	@Override
	public void setupViews(Context aContext)
	{
		divider.setBackgroundResource(R.color.channel_subtype_line);
		// Nesting the bar in the scroll container lets it be wider than this view and scroll
		// horizontally.
		scrollContainer.addView(subTypeBar);
	}

	@Override
	public void attachViews()
	{
		this.addView(divider);
		this.addView(scrollContainer);
	}

	public AllType.Item getCurSubType()
	{
		if (subTypeBar != null)
		{
			return subTypeBar.getCurSubType();
		}
		return null;
	}

	@Override
	public View getCurrentView()
	{
		return subTypeBar.getCurrentView();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		divider.layout(lineRect.left, lineRect.top, lineRect.right, lineRect.bottom);
		scrollContainer.layout(scrollRect.left, scrollRect.top, scrollRect.right, scrollRect.bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		divider.measure(MeasureSpec.makeMeasureSpec(lineWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(lineHeight, MeasureSpec.EXACTLY));
		scrollContainer.measure(MeasureSpec.makeMeasureSpec(scrollWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));

		setMeasuredDimension(viewWidth, totalHeight);
	}

	public void setOnSubTypeClickListener(SubTypeEventListener aListener)
	{
		subTypeBar.setOnSubTypeClickListener(aListener);
	}

	@Override
	public void setSelected(boolean selected)
	{
		subTypeBar.setSelected(selected);
	}

	public void setSubTypes(AllType.Item[] someSubTypes)
	{
		// Only the first non-empty call takes effect; see SubTypeBar.setSubTypes.
		if (subTypeBar != null)
		{
			subTypeBar.setSubTypes(someSubTypes);
		}
	}
}
