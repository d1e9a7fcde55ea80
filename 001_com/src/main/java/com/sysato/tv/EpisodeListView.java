/*
 * A pop-up episode picker drawn as a panel with a pointer arrow beside an anchor view, holding a
 * scrolling list of episode rows. The constructor turns fixed dip sizes into pixels kept in static
 * fields that the nested row and grid views read, so every instance shares the sizes set by the
 * last one built. EpisodeAdapter holds the episode data and the selected index, and EpisodeGrid
 * binds rows only for the range the scroll view reveals, reusing rows that fall out of it. Keys
 * and touches move the selection through the adapter and redraw the two affected rows, and a
 * confirm dismisses the panel and then reports the choice to the EpisodeListener. The adapter must
 * be set before the first measure, which fills the list and scrolls to the selected row.
 */
package com.sysato.tv;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.models.api.video.VideoRelated.VideoRelatedItem;
import com.sysato.tvbox.R;

import java.util.List;

public class EpisodeListView extends ViewGroup implements KeyEvent.Callback
{
	/**
	 * Pixel sizes converted from dip in the constructor; they are static so the nested static
	 * views can read them, and each new instance overwrites them for all.
	 */
	private static int panelWidth;
	private static int arrowWidth;
	private static int listWidth;
	private static int itemHeight;
	private static int gap;
	private static int edgeOffset;
	
	/**
	 * Half the height of the arrow piece; the arrow is centred on arrowCenterY and reaches this
	 * far above and below it.
	 */
	private static int arrowPadding;
	/**
	 * While up is held, moves the selection one row up every 20 ms, since moveSelection(1) lowers
	 * the index. It starts 500 ms after the first key-down and stops on key-up, on dismiss or when
	 * the other direction is pressed.
	 */
	private Runnable upRepeater = new Runnable() {
		public void run()
		{
			moveSelection(1);
			// continue the event
			postDelayed(this, 20);
		}
	};

	/**
	 * Counterpart for down: scrollSelection(1) raises the index every 20 ms.
	 */
	private Runnable downRepeater = new Runnable() {
		public void run()
		{
			// continue the event
			scrollSelection(1);
			postDelayed(this, 20);
		}
	};

	/**
	 * Set by show and cleared by dismiss; the key handlers ignore keys while it is null.
	 */
	private ViewGroup parentView;
	/**
	 * Screen y of the arrow's centre, kept at least arrowPadding from the top here and from the
	 * bottom once onMeasure knows the height.
	 */
	private int arrowCenterY;
	/**
	 * Height of the panel as recorded by onMeasure; it starts at zero, so the first measure with a
	 * real height runs the initial fill.
	 */
	private int viewHeight;
	private boolean isLeftSide;
	/**
	 * Key code of a held up or down key, or zero; lets the repeated key-down events of a held key
	 * be ignored so only the repeaters move the selection.
	 */
	private int lastKeyCode;
	/**
	 * Left edge of the panel in this view's coordinates, chosen in the constructor.
	 */
	private int offsetX;
	private EpisodeAdapter adapter;
	private EpisodeListener listener;

	private View arrowTopBg;
	private View arrowBottomBg;
	private View arrowView;
	private View listBg;
	private ScrollView scrollView;
	private EpisodeGrid episodeGrid;
	private GestureDetector gestureDetector;

	/**
	 * Supplies episode rows to EpisodeGrid and owns the selected index, which the outer view and
	 * its gesture listener read and write directly.
	 */
	public static class EpisodeAdapter extends BaseAdapter
	{
		private Context context;
		private VideoInfo videoInfo;
		private int selectedIndex;
		private VideoRelatedItem[] items;
		/**
		 * Per-position lock codes read as Integer: 1 hides the icon, 2 shows the lock drawable, 3
		 * the unlock drawable, and any other code hides it.
		 */
		List lockStates = null;

		public EpisodeAdapter(Context context, VideoInfo videoInfo, int selectedIndex, List list)
		{
			this.context = context;
			this.videoInfo = videoInfo;
			// The start index is clamped into the episode range: with five episodes, 7 becomes 4
			// and -2 becomes 0. When the episodes array exists its length is used instead of
			// episodesCount.
			if (selectedIndex < 0)
			{
				selectedIndex = 0;
			}
			if (videoInfo != null)
			{
				if (videoInfo.episodes != null)
				{
					if (selectedIndex >= videoInfo.episodes.length)
					{
						selectedIndex = videoInfo.episodes.length - 1;
					}
				}
				else
				{
					if (selectedIndex >= videoInfo.episodesCount)
					{
						selectedIndex = videoInfo.episodesCount - 1;
					}
				}
			}
			this.selectedIndex = selectedIndex;
			lockStates = list;
		}

		/**
		 * Rebinds the given row or builds a new one; EpisodeGrid compares the returned view with
		 * the one it passed in to learn whether it must add a child.
		 */
		public EpisodeItemView bindItemView(int position, View view, ViewGroup parent)
		{
			EpisodeItemView itemView;
			if (view != null)
			{
				itemView = (EpisodeItemView)view;
			}
			else
			{
				itemView = new EpisodeItemView(context);
			}
			// Selection is set on the row and on both children so their selector drawables follow
			// it.
			itemView.setSelected(position == selectedIndex);
			itemView.titleView.setSelected(position == selectedIndex);
			itemView.lockIcon.setSelected(position == selectedIndex);
			VideoInfo.Episode episode = (VideoInfo.Episode)getItem(position);
			if (episode != null)
			{
				if (!TextUtils.isEmpty(episode.title))
				{
					itemView.titleView.setText(episode.title);
				}
				else
				{
					// Titles are 1-based, so position 0 is shown with the number 1.
					itemView.titleView.setText(context.getString(R.string.play_episode, position + 1));
				}
			}
			else
			{
				// Positions past the episodes array still get a row; those listed as lost are
				// labelled as lost instead of numbered.
				if (isEnabled(position))
				{
					itemView.titleView.setText(context.getString(R.string.play_episode, position + 1));
				}
				else
				{
					itemView.titleView.setText(R.string.episode_lost);
				}
			}
			//设置锁定或解锁图片
			if(lockStates!= null){
				if(lockStates.size()>0){
					// Positions past the end of the list hide the icon and return here.
					if(lockStates.size()<= position){
						itemView.lockIcon.setVisibility(View.GONE);
						return itemView;
					}
					int videoState = (Integer)lockStates.get(position);
					if(videoState == 1){
						itemView.lockIcon.setVisibility(View.GONE);
					}else if( videoState == 2){
						Drawable iconT = context.getResources().getDrawable(R.drawable.episode_video_lock_selector);
						itemView.lockIcon.setBackgroundDrawable(iconT);
						itemView.lockIcon.setVisibility(View.VISIBLE);
					}else if(videoState == 3){
						Drawable iconT = context.getResources().getDrawable(R.drawable.episode_video_unlock_selector);
						itemView.lockIcon.setBackgroundDrawable(iconT);
						itemView.lockIcon.setVisibility(View.VISIBLE);
					}else{
						itemView.lockIcon.setVisibility(View.GONE);
					}
				}else{
					itemView.lockIcon.setVisibility(View.GONE);
				}
			}else{
				itemView.lockIcon.setVisibility(View.GONE);
			}
			return itemView;
		}

		/**
		 * Counts from episodesCount, which can exceed the episodes array; getItem returns null for
		 * the extra positions.
		 */
		public int getCount()
		{
			return videoInfo == null ? 0 : videoInfo.episodesCount;
		}

		public Object getItem(int position)
		{
			if ((videoInfo != null) && (videoInfo.episodes != null)
					&& (position >= 0) && (position < videoInfo.episodes.length))
			{
				return videoInfo.episodes[position];
			}
			return null;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View view, ViewGroup parent)
		{
			return bindItemView(position, view, parent);
		}

		/**
		 * Linear scan of lostEpisodes; any position found there is disabled.
		 */
		public boolean isEnabled(int position)
		{
			if ((videoInfo != null) && (videoInfo.lostEpisodes != null))
			{
				for (int lostIndex : videoInfo.lostEpisodes)
				{
					if (position == lostIndex)
					{
						return false;
					}
				}
			}
			return true;
		}

		/**
		 * Clamps into [0, count - 1]: from 3 with a count of 5, +4 gives 4 and -9 gives 0.
		 */
		public void moveSelection(int delta)
		{
			selectedIndex += delta;
			if (selectedIndex < 0)
			{
				selectedIndex = 0;
			}
			int count = getCount();
			if (selectedIndex >= count)
			{
				selectedIndex = count - 1;
			}
		}

		/**
		 * Stored only to be handed back through onEpisodeClicked.
		 */
		public void setItems(VideoRelatedItem[] items)
		{
			this.items = items;
		}
	}

	/**
	 * One fixed-size row: the title filling the row and a square lock icon near its right end.
	 */
	private static class EpisodeItemView extends ViewGroup
	{
		private TextView titleView;
		private ImageView lockIcon;
		private int lockIconWidth;
		private int lockIconHeight;
		private int lockIconMargin;
		
		public EpisodeItemView(Context context)
		{
			super(context);
			LayoutInflater inflater = LayoutInflater.from(context);
			inflater.inflate(R.layout.episode_item, this);
			titleView = (TextView)findViewById(R.id.item_text);
			lockIcon = (ImageView)findViewById(R.id.video_unlock_icon);
			// The icon is half the row height and its margin a quarter of it; with 44 px rows that
			// is a 22 px icon 11 px from the top and the right, so it sits vertically centred.
			lockIconWidth = EpisodeListView.itemHeight/2;
			lockIconHeight = lockIconWidth;
			lockIconMargin = lockIconHeight / 2;
		}

		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			titleView.layout(0, 0, listWidth, itemHeight);
			Rect lockIconRect = new Rect();
			lockIconRect.right = listWidth - lockIconMargin;
			lockIconRect.left = lockIconRect.right - lockIconWidth;
			lockIconRect.top = lockIconMargin;
			lockIconRect.bottom = lockIconRect.top + lockIconHeight;
			lockIcon.layout(lockIconRect.left, lockIconRect.top, lockIconRect.right, lockIconRect.bottom);
		}

		/**
		 * Ignores the parent's specs and takes listWidth by itemHeight.
		 */
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			titleView.measure(MeasureSpec.makeMeasureSpec(listWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
			lockIcon.measure(MeasureSpec.makeMeasureSpec(lockIconWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(lockIconHeight, MeasureSpec.EXACTLY));
			setMeasuredDimension(listWidth, itemHeight);
		}
	}

	/**
	 * Tall container sized for every episode but holding views only for the bound range;
	 * itemViews[i] is the row for position i, or null.
	 */
	private static class EpisodeGrid extends ViewGroup
	{
		private EpisodeAdapter adapter;
		private EpisodeItemView[] itemViews;
		/**
		 * Half-open range [firstVisible, lastVisible) of positions with bound rows; -1 before any
		 * range has been set.
		 */
		private int firstVisible = -1;
		private int lastVisible = -1;

		public EpisodeGrid(Context context)
		{
			super(context);
		}

		/**
		 * Takes a bound row lying outside [start, end), from the front of the range if possible,
		 * else from the back, and narrows the range by one. Returns null when the range is empty
		 * or lies inside. The row stays a child of the grid, so it is rebound in place without
		 * addView.
		 */
		private EpisodeItemView takeRecycledView(int start, int end)
		{
			if ((firstVisible >= 0) && (lastVisible >= 0)
					&& (firstVisible < lastVisible))
			{
				if (firstVisible < start)
				{
					EpisodeItemView view = itemViews[firstVisible];
					itemViews[firstVisible] = null;
					firstVisible++;
					return view;
				}
				else if (lastVisible > end)
				{
					EpisodeItemView view = itemViews[lastVisible - 1];
					itemViews[lastVisible - 1] = null;
					lastVisible--;
					return view;
				}
			}
			return null;
		}

		/**
		 * Binds each empty slot in [start, end), reusing an off-range view before creating a new
		 * one. Only new views are added as children. The tracked range then grows to cover start
		 * and end, or, when what remains of it no longer meets them, its views are released and
		 * it becomes [start, end).
		 */
		public void fillRange(int start, int end)
		{
			// For example, the range [3, 10) filled with [5, 12) gives slots 10 and 11 the rows
			// taken from 3 and 4, leaving [5, 10), which then grows to [5, 12) without creating
			// any view.
			for (int i = start; i < end; i++)
			{
				if (itemViews[i] == null)
				{
					EpisodeItemView recycled = takeRecycledView(start, end);
					EpisodeItemView view = adapter.bindItemView(i, recycled, this);
					if (view != recycled)
					{
						addView(view);
					}
					itemViews[i] = view;
				}
			}
			if ((firstVisible >= lastVisible) || (lastVisible < start) || (firstVisible > end))
			{
				for (int i = firstVisible; i < lastVisible; i++)
				{
					removeView(itemViews[i]);
					itemViews[i] = null;
				}
				firstVisible = start;
				lastVisible = end;
			}
			if ((firstVisible < 0) || (start < firstVisible))
			{
				firstVisible = start;
			}
			if ((lastVisible < 0) || (end > lastVisible))
			{
				lastVisible = end;
			}
		}

		/**
		 * Rows outside the bound range are skipped; bindItemView marks them by selectedIndex when
		 * they are bound later.
		 */
		public void setItemSelected(int index, boolean selected)
		{
			if ((index >= firstVisible) && (index < lastVisible))
			{
				EpisodeItemView view = itemViews[index];
				view.setSelected(selected);
			}
		}

		/**
		 * Drops every row and sizes itemViews to the new count; when there are episodes the range
		 * starts empty at the selected index, so the first fillRange replaces it.
		 */
		public void setAdapter(EpisodeAdapter adapter)
		{
			this.adapter = adapter;
			int count = adapter == null ? 0 : adapter.getCount();
			removeAllViews();
			itemViews = new EpisodeItemView[count];
			if (count > 0)
			{
				firstVisible = adapter.selectedIndex;
				lastVisible = adapter.selectedIndex;
			}
		}

		protected void onLayout(boolean changed, int l, int t, int r, int bottom)
		{
			// Each row sits at its position times itemHeight, so with 44 px rows position 5 starts
			// at y 220 inside the full-height grid.
			int y = firstVisible * itemHeight;
			for (int i = firstVisible; i < lastVisible; i++)
			{
				EpisodeItemView view = itemViews[i];
				view.layout(0, y, listWidth, y + itemHeight);
				y += itemHeight;
			}
		}

		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int count = adapter == null ? 0 : adapter.getCount();
			for (int i = firstVisible; i < lastVisible; i++)
			{
				EpisodeItemView view = itemViews[i];
				view.measure(widthMeasureSpec, heightMeasureSpec);
			}
			// The height covers every episode so the scroll view can scroll the whole list
			// although only some rows exist.
			setMeasuredDimension(listWidth, count * itemHeight);
		}
	}

	/**
	 * Scroll view that binds rows as they come into view.
	 */
	private class EpisodeScrollView extends ScrollView
	{
		public EpisodeScrollView(Context context)
		{
			super(context);
			setVerticalScrollBarEnabled(false);
			setHorizontalScrollBarEnabled(false);
		}

		protected void onScrollChanged(int l, int t, int oldl, int oldt)
		{
			super.onScrollChanged(l, t, oldl, oldt);
			// Binds each row that overlaps the viewport, with start rounded down and end rounded
			// up. At scroll 100, a 300 px height and 44 px rows, rows 2 to 9 are bound.
			int start = t / itemHeight;
			int count = adapter.getCount();
			int end = Math.min(
					(t + viewHeight + itemHeight - 1) / itemHeight, count);
			episodeGrid.fillRange(start, end);
		}
	}

	/**
	 * onDismissed comes from dismiss; on a confirm by key or tap dismiss runs first, so
	 * onDismissed arrives before onEpisodeClicked.
	 */
	public static abstract interface EpisodeListener
	{
		public abstract void onEpisodeClicked(VideoInfo videoInfo,int index,VideoRelatedItem[] videoRelatedItems);

		public abstract void onDismissed();
	}

	public EpisodeListView(Context context, View arrowAnchor, int panelWidth,
			int listWidth)
	{
		super(context);
		// Sizes are fixed dip values converted with the display density; only the panel and list
		// widths come from the caller.
		EpisodeListView.panelWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, panelWidth, context
						.getResources().getDisplayMetrics());
		EpisodeListView.arrowWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources()
						.getDisplayMetrics());
		EpisodeListView.listWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, listWidth, context.getResources()
						.getDisplayMetrics());
		EpisodeListView.itemHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 44, context.getResources()
						.getDisplayMetrics());
		EpisodeListView.gap = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources()
						.getDisplayMetrics());
		EpisodeListView.edgeOffset = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 55, context.getResources()
						.getDisplayMetrics());
		arrowPadding = (int)TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources()
						.getDisplayMetrics());		
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		if (arrowAnchor != null)
		{
			int screenWidth = wm.getDefaultDisplay().getWidth();
			Rect anchorRect = new Rect();
			arrowAnchor.getGlobalVisibleRect(anchorRect);
			arrowCenterY = anchorRect.centerY();
			// If the room right of the anchor is no more than the panel width minus edgeOffset,
			// the panel opens to the left and overlaps the anchor by edgeOffset. On a 1920 px
			// screen with a 400 px panel and a 55 px offset, an anchor spanning 1500 to 1700
			// leaves 220, which is at most 345, so offsetX is 1155 and the panel ends 55 px past
			// the anchor's left edge.
			if (screenWidth - anchorRect.right <= EpisodeListView.panelWidth
					- edgeOffset)
			{
				this.offsetX = (anchorRect.left - EpisodeListView.panelWidth + edgeOffset);
				this.isLeftSide = true;
			}
			else
			{
				this.offsetX = (anchorRect.right - edgeOffset);
				this.isLeftSide = false;
			}
		}
		else
		{
			// Without an anchor the arrow points at the screen's vertical middle and the panel
			// starts just left of the horizontal middle.
			int screenWidth = wm.getDefaultDisplay().getWidth();
			arrowCenterY = wm.getDefaultDisplay().getHeight() / 2;
			this.offsetX = (screenWidth / 2 - edgeOffset);
			isLeftSide = false;
		}
		// Keeps the bottom edge of the top background, arrowCenterY - arrowPadding, from going
		// negative.
		if(arrowCenterY<arrowPadding) {
			arrowCenterY =  arrowPadding;
		}
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.episode_list, this);
		arrowTopBg = findViewById(R.id.episode_arrow_bg_top);
		arrowBottomBg  = findViewById(R.id.episode_arrow_bg_bottom);
		arrowView = findViewById(R.id.episode_arrow);
		listBg = findViewById(R.id.episode_list_bg);
		// The grid sits inside the scroll view so that scrolling reaches onScrollChanged, which
		// binds rows.
		scrollView = new EpisodeScrollView(context);
		addView(scrollView);
		episodeGrid = new EpisodeGrid(context);
		scrollView.addView(episodeGrid);
		
		GestureDetector.OnGestureListener listener = new GestureDetector.SimpleOnGestureListener(){
			// The event y is in grid coordinates, where rows sit at index times itemHeight, so
			// dividing gives the touched row.
			public boolean onDown(MotionEvent e) {
				int lastIndex = adapter.selectedIndex;
				adapter.selectedIndex = (int)e.getY() / itemHeight;
				episodeGrid.setItemSelected(lastIndex, false);
				episodeGrid.setItemSelected(adapter.selectedIndex, true);
				return true;
			}
			
			// Dismisses before reporting, in the same order as the confirm keys.
			public boolean onSingleTapConfirmed(MotionEvent e) {
				dismiss();
				if (EpisodeListView.this.listener != null)
				{
					EpisodeListView.this.listener.onEpisodeClicked(adapter.videoInfo, adapter.selectedIndex,adapter.items);
				}
				return true;
			}
		};
		gestureDetector = new GestureDetector(context, listener);
		// Returns true so the grid keeps every touch once the gesture detector has seen it.
		episodeGrid.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return true;
			}
		});
		
		// A panel on the left has its arrow on its right side, so the mirrored drawables are used.
		if (isLeftSide)
		{
			arrowTopBg.setBackgroundResource(R.drawable.episode_arrow_bg_top_reverse);
			arrowBottomBg.setBackgroundResource(R.drawable.episode_arrow_bg_bottom_reverse);
			arrowView.setBackgroundResource(R.drawable.episode_arrow_reverse);
		}
		// A click on this full-size view outside the list closes it.
		setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				dismiss();
			}
		});
	}

	/**
	 * Moves the selection delta rows up, since the adapter gets -delta. firstVisibleIndex is the
	 * first fully visible row: at scroll 100 with 44 px rows it is 3, so selecting row 2 scrolls
	 * to 88 and puts that row at the top.
	 */
	private void moveSelection(int delta)
	{
		if (adapter == null)
		{
			return;
		}
		int lastIndex = adapter.selectedIndex;
		adapter.moveSelection(-delta);
		int firstVisibleIndex = (scrollView.getScrollY() + itemHeight - 1) / itemHeight;
		if (adapter.selectedIndex < firstVisibleIndex)
		{
			scrollView.scrollTo(0, adapter.selectedIndex * itemHeight);
		}
		episodeGrid.setItemSelected(lastIndex, false);
		episodeGrid.setItemSelected(adapter.selectedIndex, true);
	}

	/**
	 * Moves delta rows down. end counts the rows whose bottom lies in view: at scroll 0 with a 300
	 * px height and 44 px rows it is 6, so selecting row 6 scrolls to 308 - 300 = 8, aligning the
	 * row's bottom with the view's bottom.
	 */
	private void scrollSelection(int delta)
	{
		if (adapter == null)
		{
			return;
		}
		int lastIndex = adapter.selectedIndex;
		adapter.moveSelection(delta);
		int jiasu = scrollView.getScrollY();
		int count = adapter.getCount();
		int end = Math.min((jiasu + viewHeight) / itemHeight, count);
		if (adapter.selectedIndex + 1 > end)
		{
			scrollView.scrollTo(0, (adapter.selectedIndex + 1) * itemHeight
					- viewHeight);
		}
		episodeGrid.setItemSelected(lastIndex, false);
		episodeGrid.setItemSelected(adapter.selectedIndex, true);
	}

	/**
	 * Removing the repeaters stops them from re-posting themselves. onDismissed fires on each call
	 * while a listener is set, even when the view is not shown.
	 */
	public void dismiss()
	{
		removeCallbacks(upRepeater);
		removeCallbacks(downRepeater);
		if (parentView != null)
		{
			parentView.removeView(this);
			parentView = null;
		}
		if (listener != null)
		{
			listener.onDismissed();
		}
	}

	/**
	 * Key handling starts once parentView is set here.
	 */
	public void show(ViewGroup parentView)
	{
		this.parentView = parentView;
		if (this.parentView != null)
		{
			this.parentView.addView(this);
		}
	}

	/**
	 * While shown, every key is consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (parentView == null)
		{
			return false;
		}
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Only the first key-down of a hold moves at once; later repeats are ignored and the
			// repeater takes over after 500 ms. Both repeaters are cleared so that switching
			// between up and down cannot leave the old one running.
			if (lastKeyCode != keyCode)
			{
				lastKeyCode = keyCode;
				moveSelection(1);
				removeCallbacks(upRepeater);
				removeCallbacks(downRepeater);
				postDelayed(upRepeater, 500L);
			}
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (lastKeyCode != keyCode)
			{
				lastKeyCode = keyCode;
				scrollSelection(1);
				removeCallbacks(upRepeater);
				removeCallbacks(downRepeater);
				postDelayed(downRepeater, 500L);
			}
			break;
		case KeyEvent.KEYCODE_BACK:
			dismiss();
			break;
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			dismiss();
			// Reads the adapter without a null check, so an adapter must be set before a confirm
			// key arrives.
			if (listener != null)
			{
				listener.onEpisodeClicked(adapter.videoInfo,
						adapter.selectedIndex, adapter.items);
			}
			break;      
		}
		return true;
	}

	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		return false;
	}

	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
	{
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (parentView == null)
		{
			return false;
		}
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_VOLUME_UP:
			// lastKeyCode is cleared only for the key that set it, so releasing another key does
			// not re-arm the held one.
			if (lastKeyCode == keyCode)
			{
				lastKeyCode = 0;
			}
			removeCallbacks(upRepeater);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (lastKeyCode == keyCode)
			{
				lastKeyCode = 0;
			}
			removeCallbacks(downRepeater);
			break;
		}
		return true;
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int ofsX = this.offsetX;
		if (this.isLeftSide)
		{
			// Left side: the list background starts at ofsX and the arrow column takes the last
			// arrowWidth of the panel. The column is split at arrowCenterY into a top background,
			// the arrow piece 2 × arrowPadding tall, and a bottom background reaching viewHeight.
			this.arrowTopBg.layout(panelWidth + ofsX - arrowWidth, 0, panelWidth
					+ ofsX, arrowCenterY - arrowPadding);
			this.arrowBottomBg.layout(panelWidth + ofsX - arrowWidth, arrowCenterY + arrowPadding, panelWidth
					+ ofsX, viewHeight);
			this.arrowView.layout(panelWidth + ofsX - arrowWidth, arrowCenterY - arrowPadding, panelWidth
					+ ofsX, arrowCenterY + arrowPadding);
			this.listBg.layout(ofsX, 0, panelWidth + ofsX - arrowWidth, viewHeight);
			// The scroll view is inset by gap on each side of the list area.
			this.scrollView.layout(gap + ofsX, 0, panelWidth + ofsX - gap
					- arrowWidth, viewHeight);
		}
		else
		{
			// Right side mirrors this: the arrow column comes first and the list follows it.
			this.arrowTopBg.layout(ofsX, 0, arrowWidth + ofsX, arrowCenterY - arrowPadding);
			this.arrowBottomBg.layout(ofsX, arrowCenterY + arrowPadding, arrowWidth + ofsX, viewHeight);
			this.arrowView.layout(ofsX, arrowCenterY - arrowPadding, arrowWidth + ofsX, arrowCenterY + arrowPadding);
			this.listBg.layout(arrowWidth + ofsX, 0, panelWidth + ofsX, viewHeight);
			this.scrollView.layout(gap + ofsX + arrowWidth, 0, panelWidth
					+ ofsX - gap, viewHeight);
		}
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int xscroll;
		// The fill and the scroll run only when the height changes, which in practice is the first
		// measure, since viewHeight starts at zero.
		if (height != viewHeight)
		{
			viewHeight = height;
			if(arrowCenterY>viewHeight-arrowPadding){
				arrowCenterY =  viewHeight-arrowPadding;
			}
			if (adapter != null)
			{
				// The initial scroll puts the selected row at the top, capped so it does not pass
				// the end of the list. With 20 rows of 44 px, a 300 px view and row 18 selected,
				// 792 is capped to 580 and rows 14 to 19 are bound.
				xscroll = adapter.selectedIndex * itemHeight;
				int count = adapter.getCount();
				int scrollHeight = count * itemHeight;
				int maxScroll = Math.max(scrollHeight - viewHeight, 0);
				if (xscroll > maxScroll)
				{
					xscroll = maxScroll;
				}
				int startIndex = (xscroll + itemHeight - 1) / itemHeight;
				int endIndex = Math.min((xscroll + viewHeight) / itemHeight
						+ 1, count);
				episodeGrid.fillRange(startIndex, endIndex);
				episodeGrid.setItemSelected(adapter.selectedIndex, true);
				scrollView.measure(MeasureSpec.makeMeasureSpec(listWidth,
						MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
						height, MeasureSpec.EXACTLY));
				final int fxs = xscroll;
				// Posted so the scroll runs after layout, once the scroll view's child has its
				// height; the resulting scroll change also binds the partly visible row above.
				post(new Runnable()
				{
					public void run()
					{
						scrollView.scrollTo(0, fxs);
					}
				});
			}
		}
		scrollView.measure(
				MeasureSpec.makeMeasureSpec(listWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, viewHeight);
	}

	/**
	 * Resets the grid's rows; call this before the first measure, because the initial fill runs
	 * only when the height changes.
	 */
	public void setEpisodeAdapter(EpisodeAdapter adpater)
	{
		adapter = adpater;
		episodeGrid.setAdapter(adpater);
	}

	public void setEpisodeListener(EpisodeListener listener)
	{
		this.listener = listener;
	}
}
