/*
 * Four text items and one picture item are placed end to end from the left in onMeasure, with a
 * red dot pinned inside the top-right corner of the message item. The views are built and added
 * through the base class creation hooks, sized in initSize and given their click actions in
 * onPostInit. selectedIndex and focused together decide which item is in the selected state, the
 * text colours, and which bitmap and background the picture item shows. The picture item joins the
 * row only after its background image loads; this widens the bar and lets Right reach one more
 * index.
 */
package com.sysato.tv.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravovio.imagecache.ImageLoader;
import com.sysato.tv.view.layout.LauncherLayout;
import com.sysato.tvbox.R;

/**
 * The home top bar: search, messages (with a red dot while a notice is waiting), the account and
 * settings, followed by the recommend widget once its picture has loaded. Left and Right move the
 * selection along the row; the selected view is the one Enter clicks.
 */
public class LauncherTop extends BaseItemView {
	/**
	 * Opened as a VIEW intent; the scheme is neither http nor https, so open() limits the intent
	 * to this app's package.
	 */
	private static final String VIEW_SEARCH = "kankantv://search";

	private TextView searchItem, messageItem, userItem, settingItem;
	private ImageView redDot;
	private ImageView recommendView;
	private View[] items;
	private Rect[] itemRects;
	private Rect dotRect;
	private int selectedIndex;
	private boolean focused;
	private int itemHeight, dotSize, recommendWidth;

	private Activity activity;
	private LauncherLayout launcherLayout;
	private String recommendBg, recommendTitleBg, recommendUrl;
	private Bitmap recommendBitmap, recommendTitleBitmap;
	private boolean loaded;

	public LauncherTop(Context context) {
		super(context);
	}

	public LauncherTop(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void createViews(Context context) {
		searchItem = newItem(context, R.drawable.launcher_top_search_icon, R.string.launcher_top_search);
		messageItem = newItem(context, R.drawable.user_center_message_icon, R.string.message);
		userItem = newItem(context, R.drawable.launcher_top_user_icon, R.string.launcher_top_login);
		settingItem = newItem(context, R.drawable.user_center_setting_icon, R.string.setting);
		redDot = new ImageView(context);
		redDot.setImageResource(R.drawable.launcher_top_red_dot);
		redDot.setVisibility(View.GONE);
		recommendView = new ImageView(context);
		recommendView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		recommendView.setVisibility(View.GONE);
		// This order is both the navigation order and the layout order. The picture must stay
		// last: lastIndex, refreshItemColors, initSize and onMeasure treat index items.length - 1
		// as the picture and cast every earlier slot to TextView.
		items = new View[] { searchItem, messageItem, userItem, settingItem, recommendView };
		itemRects = new Rect[items.length];
		for (int i = 0; i < items.length; i++) {
			itemRects[i] = new Rect();
		}
		dotRect = new Rect();
	}

	/** An icon and a title on a rounded highlight that shows while the item is selected. */
	private TextView newItem(Context context, int iconRes, int titleRes) {
		TextView item = new TextView(context);
		item.setGravity(Gravity.CENTER);
		item.setSingleLine(true);
		item.setText(titleRes);
		item.setTextColor(getResources().getColor(R.color.setting_bottom_item_text_normal_color));
		GradientDrawable selected = new GradientDrawable();
		selected.setColor(getResources().getColor(R.color.setting_function_item_selected_color));
		selected.setCornerRadius(screenWidth * 30 / 1920);
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[] { android.R.attr.state_selected }, selected);
		// The empty state set matches every state, so the item is transparent whenever it is not
		// selected. It is added after the selected entry because the first matching entry wins.
		bg.addState(new int[0], new ColorDrawable(0x00000000));
		item.setBackground(bg);
		// The icon resource id waits in the tag until initSize reads it back to build a sized
		// compound drawable.
		item.setTag(Integer.valueOf(iconRes));
		return item;
	}

	@Override
	public void addChildViews() {
		for (View v : items) {
			addView(v);
		}
		// Added after the items, so the dot draws over the message item.
		addView(redDot);
	}

	@Override
	public void onPostInit(Context context) {
		searchItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				open(new Intent(Intent.ACTION_VIEW, Uri.parse(VIEW_SEARCH)));
			}
		});
		messageItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				open(new Intent().setClassName(getContext(), "com.sysato.tv.activity.SystemNotifyActivity"));
			}
		});
		userItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				open(new Intent().setClassName(getContext(), "com.sysato.tv.activity.UserCenterActivity"));
			}
		});
		settingItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				open(new Intent(Settings.ACTION_SETTINGS));
			}
		});
		recommendView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(recommendUrl)) {
					open(new Intent(Intent.ACTION_VIEW, Uri.parse(recommendUrl)));
				}
			}
		});
	}

	/** App URIs go to the app's own router screen; anything else to whoever handles it. */
	private void open(Intent intent) {
		// Falls back to the view's own context until bind has supplied an activity.
		Context ctx = activity != null ? activity : getContext();
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
				&& !"http".equals(intent.getData().getScheme()) && !"https".equals(intent.getData().getScheme())) {
			// A URI with a scheme other than http or https, such as the search one, is kept inside
			// this app's package; web links go to any app that handles them.
			intent.setPackage(ctx.getPackageName());
		}
		if (!(ctx instanceof Activity)) {
			// Starting an activity from a context that is not an Activity needs a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// If no activity handles the intent, the exception is printed and the click has no other
		// effect.
		try {
			ctx.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void bind(Activity activity, LauncherLayout layout) {
		this.activity = activity;
		this.launcherLayout = layout;
	}

	/** A notice id other than -1 means an unread notice: the red dot shows. */
	public void setNoticeId(int id) {
		redDot.setVisibility(id != -1 ? View.VISIBLE : View.GONE);
	}

	public void setLoggedIn(boolean loggedIn) {
		userItem.setText(loggedIn ? R.string.launcher_top_user : R.string.launcher_top_login);
		// The new label can change the item's width, so the row is measured again.
		requestLayout();
	}

	public void setRecommend(String bgUrl, String widgetTitleBg, String url) {
		recommendBg = bgUrl;
		recommendTitleBg = widgetTitleBg;
		recommendUrl = url;
		// The old pictures are dropped and the widget hidden before loading, so an earlier picture
		// never shows with the new link.
		recommendTitleBitmap = null;
		recommendBitmap = null;
		loaded = false;
		recommendView.setVisibility(View.GONE);
		// With the widget hidden, lastIndex drops to the settings item, so a selection that sat on
		// the widget moves back to settings.
		if (selectedIndex > lastIndex()) {
			select(lastIndex());
		}
		requestLayout();
		load();
	}

	/** True once the recommend picture has arrived. */
	public boolean isLoaded() {
		return loaded;
	}

	/** Loads the recommend pictures, when a recommend is set and not loaded yet. */
	public void load() {
		// Returns early once the picture has arrived or when no background URL is set. A null
		// bitmap leaves loaded false, so a later call tries again.
		if (loaded || TextUtils.isEmpty(recommendBg)) {
			return;
		}
		final String bg = recommendBg;
		ImageLoader.loadBitmap(bg, new ImageLoader.BitmapCallback() {
			@Override
			public void onBitmapLoaded(String url, Bitmap bitmap) {
				// A callback for a URL that a later setRecommend has replaced is dropped by
				// comparing it with the current recommendBg.
				if (bitmap == null || !bg.equals(recommendBg)) {
					return;
				}
				recommendBitmap = bitmap;
				loaded = true;
				recommendView.setVisibility(View.VISIBLE);
				showRecommend();
				requestLayout();
			}
		});
		if (!TextUtils.isEmpty(recommendTitleBg)) {
			final String titleBg = recommendTitleBg;
			ImageLoader.loadBitmap(titleBg, new ImageLoader.BitmapCallback() {
				@Override
				public void onBitmapLoaded(String url, Bitmap bitmap) {
					// The title picture alone never makes the widget visible; it only changes what
					// showRecommend draws.
					if (bitmap != null && titleBg.equals(recommendTitleBg)) {
						recommendTitleBitmap = bitmap;
						showRecommend();
					}
				}
			});
		}
	}

	/** The widget shows its title picture while selected, when it has one. */
	private void showRecommend() {
		// The widget counts as current only while the bar has the selection and the index points
		// at it. Otherwise it gets the plain picture, and resource 0 clears its background.
		boolean current = focused && items[selectedIndex] == recommendView;
		Bitmap b = current && recommendTitleBitmap != null ? recommendTitleBitmap : recommendBitmap;
		if (b != null) {
			recommendView.setImageBitmap(b);
		}
		recommendView.setBackgroundResource(current ? R.drawable.launcher_top_item_selected : 0);
	}

	private int lastIndex() {
		// The last reachable index is 4 while the widget shows and 3 while it is hidden.
		return recommendView.getVisibility() == View.VISIBLE ? items.length - 1 : items.length - 2;
	}

	@Override
	public boolean KeyLeft() {
		if (selectedIndex > 0) {
			select(selectedIndex - 1);
			return true;
		}
		return false;
	}

	@Override
	public boolean KeyRight() {
		if (selectedIndex < lastIndex()) {
			select(selectedIndex + 1);
			return true;
		}
		return false;
	}

	private void select(int index) {
		// The old item is cleared before the index moves. The new item is marked only while the
		// bar has the selection.
		items[selectedIndex].setSelected(false);
		selectedIndex = index;
		items[selectedIndex].setSelected(focused);
		refreshItemColors();
		showRecommend();
	}

	private void refreshItemColors() {
		// Stops before the last slot, because the widget is an ImageView with no text colour.
		for (int i = 0; i < items.length - 1; i++) {
			((TextView) items[i]).setTextColor(getResources().getColor(items[i].isSelected()
					? R.color.white : R.color.setting_bottom_item_text_normal_color));
		}
	}

	@Override
	public View getCurrentView() {
		return items[selectedIndex];
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		focused = selected;
		// Clamps an index that was left on the widget after the widget was hidden.
		if (selectedIndex > lastIndex()) {
			selectedIndex = lastIndex();
		}
		for (int i = 0; i < items.length; i++) {
			items[i].setSelected(selected && i == selectedIndex);
		}
		refreshItemColors();
		showRecommend();
	}

	@Override
	public void initSize() {
		dotSize = screenWidth * 14 / 1920;
		// At 1920 wide the bar is 60 high, the height the launcher centres it in.
		itemHeight = screenWidth * 60 / 1920;
		// Small enough that the bar, from 106 of 1920, ends left of the centred title strip.
		int iconSize = itemHeight / 4;
		// At 1920 wide: itemHeight 60, icon 15, text 20, side padding 6 and icon gap 3.
		int pad = itemHeight / 10;
		for (int i = 0; i < items.length - 1; i++) {
			TextView item = (TextView) items[i];
			item.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemHeight / 3);
			item.setPadding(pad, 0, pad, 0);
			item.setCompoundDrawablePadding(pad / 2);
			// Reads back the icon id that newItem stored in the tag. setBounds is needed because
			// setCompoundDrawables draws at the bounds it is given.
			android.graphics.drawable.Drawable icon = getResources().getDrawable(((Integer) item.getTag()).intValue());
			icon.setBounds(0, 0, iconSize, iconSize);
			item.setCompoundDrawables(icon, null, null, null);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int left = 0;
		for (int i = 0; i < items.length - 1; i++) {
			TextView item = (TextView) items[i];
			// Each text item is measured at a free width and the bar height, then fixed at that
			// width, so its rect and its view agree.
			item.measure(unspecified, MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
			itemRects[i].set(left, 0, left + item.getMeasuredWidth(), itemHeight);
			measureView(item, itemRects[i].width(), itemHeight);
			left = itemRects[i].right;
		}
		recommendWidth = 0;
		if (recommendView.getVisibility() == View.VISIBLE && recommendBitmap != null) {
			// Keeps the picture's aspect ratio at the bar height: a 300x100 bitmap at itemHeight
			// 60 gives 60*300/100 = 180 px wide. Math.max keeps the divisor at 1 or more.
			recommendWidth = itemHeight * recommendBitmap.getWidth() / Math.max(1, recommendBitmap.getHeight());
		}
		// While the widget is hidden its rect has zero width at the right end of the row.
		itemRects[items.length - 1].set(left, 0, left + recommendWidth, itemHeight);
		measureView(recommendView, recommendWidth, itemHeight);
		left += recommendWidth;

		Rect msg = itemRects[1];
		// The dot is dotSize square (14 px at 1920 wide) inside the top-right corner of the
		// message item.
		dotRect.set(msg.right - dotSize, msg.top, msg.right, msg.top + dotSize);
		measureView(redDot, dotSize, dotSize);
		// The bar is exactly as wide as its items, whatever width the spec offers.
		setMeasuredDimension(left, itemHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		for (int i = 0; i < items.length; i++) {
			// Each rect was filled in onMeasure and is relative to this view.
			layoutView(items[i], itemRects[i]);
		}
		layoutView(redDot, dotRect);
	}
}
