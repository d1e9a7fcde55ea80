/*
 * Every constructor goes through setup. Setup stores one Context in four fields, writes the
 * display metrics into static fields shared by all instances, derives spacings from a 1920-wide
 * design and then runs initialize. Java runs the superclass constructor first, so the hooks run
 * before a subclass's field initializers and constructor body. A subclass field with an
 * initializer is overwritten after the hooks have set it. The measure helpers wrap View.measure
 * with a fixed spec mode, and the layout helpers wrap View.layout with a Rect.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of the hand-measured views. The constructor runs the creation hooks once (contexts, rects,
 * views, styles, children, data); onMeasure sets the size fields from the measure spec and then
 * runs the measure hooks; onLayout runs the layout hooks. Subclasses place their children after
 * super.onLayout. Every hook is an empty default.
 */
public class BaseItemView extends ViewGroup implements KeyNavigationListener {
	/**
	 * These are static, so each new instance overwrites them for every instance with the metrics
	 * of its own context.
	 */
	public static int screenWidth, screenHeight, displayWidth;
	public static int VIEW_HEIGHT;

	protected Context context, mContext, viewContext, hostContext;
	/**
	 * onMeasure sets these aliases to the same spec sizes, but setMeasuredDimension reads only
	 * viewWidth and viewHeight. A hook must change those two to alter the reported size.
	 */
	protected int viewWidth, viewHeight, layoutWidth, layoutHeight, width, height, measuredWidth, measuredHeight;
	protected int topMargin;
	protected int itemWidth, itemHeight;
	protected int spacing, gap, margin, iconTextGap, iconTextSpacing, bigIconTextSpacing, offsetY;
	protected int realUnitWidth, baseUnitWidth;

	// The creation sequence runs once, from the constructor; explicit later calls do nothing.
	private boolean initialized;

	public BaseItemView(Context ctx) {
		super(ctx);
		setup(ctx);
	}

	public BaseItemView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		setup(ctx);
	}

	public BaseItemView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		setup(ctx);
	}

	/**
	 * This runs during the ViewGroup constructor, so the creation hooks called from initialize see
	 * only the fields set here and in the superclasses.
	 */
	private void setup(Context ctx) {
		context = mContext = viewContext = hostContext = ctx;
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		displayWidth = dm.widthPixels;
		VIEW_HEIGHT = screenHeight;
		realUnitWidth = baseUnitWidth = screenWidth;
		// 10 design pixels at 1920 wide. On a screen 1280 wide that is 10*1280/1920 = 6 px after
		// truncation, and bigIconTextSpacing is 20*1280/1920 = 13 px.
		spacing = gap = margin = iconTextGap = iconTextSpacing = screenWidth * 10 / 1920;
		bigIconTextSpacing = screenWidth * 20 / 1920;
		offsetY = 0;
		initialize();
	}

	public void initialize() {
		// Because of the flag, the public re-entry points initView() and init() do nothing once
		// construction has run the sequence.
		if (initialized) {
			return;
		}
		initialized = true;
		Context ctx = context;

		// The hooks run in a fixed order: context, rects, views, styles, children, data. A hook
		// may rely on fields that an earlier group filled; for example, addChildViews adds the
		// views that createViews built.
		onInit(ctx);
		onInitContext(ctx);
		onCreateContext(ctx);
		prepareContext(ctx);
		initContext(ctx);
		bindContext(ctx);
		onAttach(ctx);
		onPrepare(ctx);
		initContent(ctx);
		initListener(ctx);

		createRects();
		initRects();
		initRect();

		initViews(ctx);
		// initView(Context) is a creation hook. The no-argument initView() only calls initialize
		// again.
		initView(ctx);
		createViews(ctx);
		initItemViews(ctx);
		prepareViews(ctx);

		setupViews(ctx);
		initViewStyles(ctx);
		bindViews(ctx);
		showEmptyState(ctx);

		addChildViews();
		addViews();
		attachViews();
		attachViews(ctx);

		onPostInit(ctx);
		initData(ctx);
		initData();
		onFinishInit();
	}

	public void initView() {
		initialize();
	}

	public void init() {
		initialize();
	}

	// ------------------------------------------------------------ creation hooks

	public void onInit(Context context) {}
	public void onInitContext(Context context) {}
	public void onCreateContext(Context context) {}
	public void prepareContext(Context context) {}
	public void initContext(Context context) {}
	public void bindContext(Context context) {}
	public void onAttach(Context context) {}
	public void onPrepare(Context context) {}
	public void initContent(Context context) {}
	public void initListener(Context context) {}

	public void createRects() {}
	public void initRects() {}
	public void initRect() {}

	public void initViews(Context context) {}
	public void initView(Context context) {}
	public void createViews(Context context) {}
	public void initItemViews(Context context) {}
	public void prepareViews(Context context) {}

	public void setupViews(Context context) {}
	public void initViewStyles(Context context) {}
	public void bindViews(Context context) {}
	public void showEmptyState(Context context) {}

	public void addChildViews() {}
	public void addViews() {}
	public void attachViews() {}
	public void attachViews(Context context) {}

	public void onPostInit(Context context) {}
	public void initData(Context context) {}
	public void initData() {}
	public void onFinishInit() {}

	// ------------------------------------------------------------ measure and layout hooks

	public void initSize() {}
	public void initSizes() {}
	public void measureViews() {}
	public void measureChildren() {}
	public void computeSizes() {}
	public void calculateSizes() {}
	public void measureContent() {}
	public void measureItems() {}
	public void calculateLayout() {}
	/**
	 * The no-argument setupViews() is the last measure hook and is separate from
	 * setupViews(Context), which runs once at creation.
	 */
	public void setupViews() {}

	public void computeLayout(boolean changed, int l, int t, int r, int b) {}
	public void computeRects(boolean changed, int l, int t, int r, int b) {}
	public void layoutRects(boolean changed, int l, int t, int r, int b) {}
	public void layoutViews(boolean changed, int l, int t, int r, int b) {}
	public void layoutChildren(boolean changed, int l, int t, int r, int b) {}
	public void layoutItems(boolean changed, int l, int t, int r, int b) {}
	public void layoutChildRects(boolean changed, int l, int t, int r, int b) {}
	public void calculateLayout(boolean changed, int l, int t, int r, int b) {}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only the sizes are read and the modes are ignored, so an UNSPECIFIED spec yields
		// whatever size it carries, often 0.
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		viewWidth = layoutWidth = width = measuredWidth = w;
		viewHeight = layoutHeight = height = measuredHeight = h;

		initSize();
		initSizes();
		measureViews();
		measureChildren();
		computeSizes();
		calculateSizes();
		measureContent();
		measureItems();
		calculateLayout();
		setupViews();

		// A subclass that calls super.onMeasure and then setMeasuredDimension itself replaces this
		// result. The hooks still run first.
		setMeasuredDimension(viewWidth, viewHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The layout hooks get the same bounds as onLayout, in this order; none of them places
		// children by default.
		computeLayout(changed, l, t, r, b);
		computeRects(changed, l, t, r, b);
		layoutRects(changed, l, t, r, b);
		layoutViews(changed, l, t, r, b);
		layoutChildren(changed, l, t, r, b);
		layoutItems(changed, l, t, r, b);
		layoutChildRects(changed, l, t, r, b);
		calculateLayout(changed, l, t, r, b);
	}

	// ------------------------------------------------------------ release and reset hooks

	public void onReleaseContext(Context context) {}
	public void releaseContext(Context context) {}
	public void onRelease(Context context) {}
	public void onRelease() {}
	public void onDetach(Context context) {}
	public void detachViews() {}
	public void release() {}
	public void onDestroy() {}
	public void onReset() {}
	public void reset() {}
	public void resetState() {}
	public void onClear() {}
	public void clearContent() {}
	public void updateContent(Context context) {}

	// ------------------------------------------------------------ keys and behaviour

	@Override
	public boolean KeyLeft() {
		// The key defaults report the key as unhandled, so the caller can pass it on to other
		// handling.
		return false;
	}

	@Override
	public boolean KeyRight() {
		return false;
	}

	@Override
	public boolean KeyTop() {
		return false;
	}

	@Override
	public boolean KeyBottom() {
		return false;
	}

	@Override
	public View getCurrentView() {
		// With no current child, the default gives callers nothing to act on.
		return null;
	}

	public boolean KeyMenu() {
		return false;
	}

	public void showMenu() {}

	public boolean onBackPressed() {
		return false;
	}

	public boolean handlesKeyEvents() {
		return false;
	}

	public boolean consumeEvent() {
		return false;
	}

	public boolean isKeyFocusable() {
		return false;
	}

	public boolean isChildFocusable() {
		return false;
	}

	public boolean isInteractive() {
		// This is the only behaviour query whose default is true.
		return true;
	}

	public boolean isFocusGroup() {
		return false;
	}

	public void refresh() {
		requestLayout();
	}

	// ------------------------------------------------------------ helpers

	protected void measureView(View v, int w, int h) {
		// EXACTLY fixes v at w x h, whatever its layout params ask for.
		v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	}

	protected void measureExactly(View v, int w, int h) {
		measureView(v, w, h);
	}

	protected void measureItem(View v, int w, int h) {
		measureView(v, w, h);
	}

	protected void measureChildExactly(View v, int w, int h) {
		measureView(v, w, h);
	}

	protected void measureChildView(View v, int w, int h) {
		measureView(v, w, h);
	}

	protected void measureBounded(View v, int w, int h) {
		// AT_MOST lets v pick its own size up to w x h.
		v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
	}

	protected void measureView(View v) {
		// UNSPECIFIED in both directions gives the view its natural size; the 0 in each spec is
		// ignored in this mode.
		v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	protected void measureWrap(View v) {
		measureView(v);
	}

	protected void measureUnspecified(View v) {
		measureView(v);
	}

	protected void layoutView(View v, Rect r) {
		// The Rect coordinates are relative to this view, as View.layout expects.
		v.layout(r.left, r.top, r.right, r.bottom);
	}

	protected void layoutChild(View v, Rect r) {
		layoutView(v, r);
	}

	protected void layoutChildInRect(View v, Rect r) {
		layoutView(v, r);
	}

	protected void layoutChildView(View v, Rect r) {
		layoutView(v, r);
	}

	protected void layoutItem(View v, Rect r) {
		layoutView(v, r);
	}

	public void refreshLayout() {
		requestLayout();
		invalidate();
	}

	public void relayout() {
		requestLayout();
		invalidate();
	}

	protected void refreshSelectState() {
		refreshDrawableState();
		requestLayout();
		invalidate();
	}

	/** The sp size that fills about 80% of pxHeight. */
	protected float fitTextSize(TextView tv, int pxHeight) {
		// Example: pxHeight 50 at a scaledDensity of 2 gives 50*0.8/2 = 20 sp, which renders at 40
		// px.
		return pxHeight * 0.8f / getResources().getDisplayMetrics().scaledDensity;
	}

	/** The sp size equal to px pixels. */
	protected float scaleTextSize(TextView tv, int px) {
		return px / getResources().getDisplayMetrics().scaledDensity;
	}

	/** The height of a refW x refH box scaled to fit in w x h. */
	protected int scaleToFit(int refW, int refH, int w, int h) {
		// Example: a 16x9 reference in a 320x400 box gives min(400, 320*9/16 = 180) = 180; in
		// 320x100 the height limit wins at 100. refW must not be 0.
		return Math.min(h, w * refH / refW);
	}
}
