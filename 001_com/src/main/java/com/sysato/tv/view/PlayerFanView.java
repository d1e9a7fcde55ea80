/*
 * Draws a fan-shaped level gauge: a background bitmap fills the view, an "empty" fan bitmap sits
 * at one side, and a "full" fan bitmap is drawn over it only as far as the current value reaches.
 * setValue turns a 0–1 value into a wedge Path and a pair of bottom-aligned src/dst rects, and
 * onDraw uses one or the other depending on hardware acceleration. onMeasure and setReverse move
 * or resize fanRect and then call setValue again so the path and rects match it. The bitmaps exist
 * only while attached: onAttachedToWindow decodes them (mirrored when reverse is set) and
 * onDetachedFromWindow recycles and clears them.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.sysato.tvbox.R;

/**
 * 播放器中的扇形进度视图
 */
public class PlayerFanView extends View {

	/**
	 * Stretched over the whole view in onDraw; null while the view is detached.
	 */
	private Bitmap bgBitmap;

	private Bitmap emptyBitmap;

	/**
	 * Drawn over the empty fan, limited to the share that value covers.
	 */
	private Bitmap fullBitmap;

	/**
	 * Wedge rebuilt by setValue and used as the clip when drawing without hardware acceleration.
	 */
	private Path fanPath;

	/**
	 * Current level, kept within 0–1 by setValue and replayed whenever the geometry changes.
	 */
	private float value;

	/**
	 * 默认整个view的宽高
	 */
	private int defaultWidth, defaultHeight;

	/**
	 * 默认扇形块的宽高
	 */
	private int defaultFanWidth, defaultFanHeight;

	/**
	 * 整个view实际能用的宽高
	 */
	private int viewWidth, viewHeight;

	/**
	 * 扇形块实际的宽高
	 */
	private int fanWidth, fanHeight;

	/**
	 * 扇形圆弧半径
	 */
	private int fanRadius;

	private Rect backgroundRect;

	/**
	 * Where both fan bitmaps are drawn: fanWidth wide, vertically centred, against the right edge,
	 * or against the left edge when reverse is set.
	 */
	private Rect fanRect;

	/**
	 * 绘制渐变扇形块使用的src区域
	 */
	private Rect srcRect;

	/**
	 * 绘制渐变扇形块使用的dist区域
	 */
	private Rect dstRect;

	/**
	 * 扇形块是否镜像显示在左侧
	 */
	private boolean reverse;

	public PlayerFanView(Context context) {
		this(context, null);
	}

	public PlayerFanView(Context context, AttributeSet attrs) {
		super(context, attrs);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Defaults are given in dp and converted to pixels; onMeasure later scales the fan by the
		// ratio of the actual size to these defaults.
		defaultWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 187.4f, dm);
		defaultHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320f, dm);
		defaultFanWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 86.7f, dm);
		defaultFanHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 185.7f, dm);

		viewWidth = defaultWidth;
		viewHeight = defaultHeight;
		fanWidth = defaultFanWidth;
		fanHeight = defaultFanHeight;
		// The arc radius is 1.1 × fanWidth, so the circle centre lies beyond the fan's outer edge
		// (see setValue).
		fanRadius = (int) (fanWidth * 1.1f);

		backgroundRect = new Rect(0, 0, viewWidth, viewHeight);
		fanRect = new Rect(viewWidth - fanWidth, (viewHeight - fanHeight) / 2, viewWidth, (viewHeight + fanHeight) / 2);
		fanPath = new Path();
		// Source region in the full bitmap, in default fan pixel units; setValue moves its top
		// edge.
		srcRect = new Rect(0, 0, defaultFanWidth, defaultFanHeight);
		dstRect = new Rect(fanRect);
		reverse = false;

		// Builds the path and rects for a full fan, so the view can draw before any value is set.
		setValue(1.0f);
		if (Build.VERSION.SDK_INT > 11) {
			// With a software layer, canvas.isHardwareAccelerated() is false in onDraw, so the
			// clipPath branch is the one used there.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	private static Bitmap mirrorBitmap(Bitmap src) {
		int width = src.getWidth(), height = src.getHeight();
		Matrix matrix = new Matrix();
		// An x scale of -1 flips the image left to right; createBitmap applies the matrix with
		// filtering and returns a new bitmap.
		matrix.setValues(new float[] { -1, 0, 0, 0, 1, 0, 0, 0, 1 });

		return Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Orientation is fixed at decode time, which is why setReverse reloads bitmaps that are
		// already loaded.
		if (reverse) {
			bgBitmap = mirrorBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.player_fan_bg));
			emptyBitmap = mirrorBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.player_fan_empty));
			fullBitmap = mirrorBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.player_fan_full));
		} else {
			bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.player_fan_bg);
			emptyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.player_fan_empty);
			fullBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.player_fan_full);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		bgBitmap.recycle();
		bgBitmap = null;
		emptyBitmap.recycle();
		emptyBitmap = null;
		fullBitmap.recycle();
		fullBitmap = null;

		super.onDetachedFromWindow();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Order matters: background first, then the empty fan, then the full fan on top of it.
		canvas.drawBitmap(bgBitmap, null, backgroundRect, null);
		canvas.drawBitmap(emptyBitmap, null, fanRect, null);
		if (Build.VERSION.SDK_INT > 11 && canvas.isHardwareAccelerated()) {
			// 硬件加速时改用src/dst区域绘制，不使用clipPath
			canvas.drawBitmap(fullBitmap, srcRect, dstRect, null);
		} else {
			canvas.clipPath(fanPath);
			canvas.drawBitmap(fullBitmap, null, fanRect, null);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// Any mode other than EXACTLY, including AT_MOST, falls back to the default size.
		if (widthMode != MeasureSpec.EXACTLY) {
			widthSize = defaultWidth;
		}

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY) {
			heightSize = defaultHeight;
		}

		if (viewWidth != widthSize || viewHeight != heightSize) {
			viewWidth = widthSize;
			viewHeight = heightSize;

			// The fan scales with the view, width and height independently: a view twice the
			// default width gets a fan twice the default fan width.
			fanWidth = viewWidth * defaultFanWidth / defaultWidth;
			fanHeight = viewHeight * defaultFanHeight / defaultHeight;
			fanRadius = (int) (fanWidth * 1.1f);
			backgroundRect.set(0, 0, widthSize, heightSize);
			if (reverse) {
				fanRect.set(0, (viewHeight - fanHeight) / 2, fanWidth, (viewHeight + fanHeight) / 2);
			} else {
				fanRect.set(viewWidth - fanWidth, (viewHeight - fanHeight) / 2, viewWidth, (viewHeight + fanHeight) / 2);
			}
			setValue(value);
		}

		setMeasuredDimension(widthSize, heightSize);
	}

	public void setReverse(boolean r) {
		if (reverse == r) {
			return;
		}
		reverse = r;

		if (reverse) {
			// Bitmaps are non-null only while attached; when detached, onAttachedToWindow decodes
			// the right orientation later.
			if (bgBitmap != null) {
				bgBitmap.recycle();
				bgBitmap = mirrorBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.player_fan_bg));
			}
			if (emptyBitmap != null) {
				emptyBitmap.recycle();
				emptyBitmap = mirrorBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.player_fan_empty));
			}
			if (fullBitmap != null) {
				fullBitmap.recycle();
				fullBitmap = mirrorBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.player_fan_full));
			}
			fanRect.set(0, (viewHeight - fanHeight) / 2, fanWidth, (viewHeight + fanHeight) / 2);
		} else {
			if (bgBitmap != null) {
				bgBitmap.recycle();
				bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.player_fan_bg);
			}
			if (emptyBitmap != null) {
				emptyBitmap.recycle();
				emptyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.player_fan_empty);
			}
			if (fullBitmap != null) {
				fullBitmap.recycle();
				fullBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.player_fan_full);
			}
			fanRect.set(viewWidth - fanWidth, (viewHeight - fanHeight) / 2, viewWidth, (viewHeight + fanHeight) / 2);
		}
		setValue(value);
	}

	public void setValue(float v) {
		// v = 0-1
		if (v < 0.0f) {
			v = 0.0f;
		} else if (v > 1.0f) {
			v = 1.0f;
		}

		// Stored after clamping (1.3 becomes 1.0, −0.2 becomes 0) so onMeasure and setReverse can
		// replay it.
		value = v;

		fanPath.reset();
		if (reverse) {
			// Mirror of the other branch: the centre is at x = fanWidth − fanRadius, left of x =
			// 0, and the arc sweeps −v·180° from straight below it; for v = 0.5 the start point is
			// at angle 0, i.e. (fanWidth, centre y).
			int tempTop = (viewHeight - fanHeight) / 2;
			fanPath.moveTo((float) (fanWidth - fanRadius + fanRadius * Math.cos((float) ((0.5 - v) * Math.PI))), (float) (fanHeight / 2 + fanRadius * Math.sin((float) ((0.5 - v) * Math.PI))) + tempTop);
			fanPath.lineTo(fanWidth - fanRadius, fanHeight / 2 + tempTop);
			fanPath.lineTo(0.0f, fanHeight / 2 + fanRadius + tempTop);
			fanPath.close();

			RectF arcRect = new RectF(fanWidth - fanRadius * 2, fanHeight / 2 - fanRadius + tempTop, fanWidth, fanHeight / 2 + fanRadius + tempTop);
			fanPath.addArc(arcRect, 90.0f, -v * 180.0f);
		} else {
			// Circle centre is at (tempLeft + fanRadius, tempTop + fanHeight/2). The triangle
			// joins the point at angle (0.5 + v)π on that circle, the centre, and a point
			// fanRadius below centre y. The arc starts straight below the centre (90°) and sweeps
			// v·180° clockwise to the same point. For v = 0.5 the point is at angle π, (tempLeft,
			// centre y); for v = 1 it is the top of the circle.
			int tempLeft = viewWidth - fanWidth;
			int tempTop = (viewHeight - fanHeight) / 2;
			fanPath.moveTo(tempLeft + (float) (fanRadius + fanRadius * Math.cos((float) ((0.5 + v) * Math.PI))),
					(float) (fanHeight / 2 + fanRadius * Math.sin((float) ((0.5 + v) * Math.PI))) + tempTop);
			fanPath.lineTo(fanRadius + tempLeft, fanHeight / 2 + tempTop);
			fanPath.lineTo(fanWidth + tempLeft, fanHeight / 2 + fanRadius + tempTop);
			fanPath.close();

			RectF arcRect = new RectF(tempLeft, fanHeight / 2 - fanRadius + tempTop, tempLeft + fanRadius * 2, fanHeight / 2 + fanRadius + tempTop);
			fanPath.addArc(arcRect, 90.0f, v * 180.0f);
		}

		// Accelerated alternative: the bottom v share of the source is drawn into the bottom v
		// share of fanRect. For v = 0.25 the source starts at 0.75 × defaultFanHeight and the
		// destination covers the lowest quarter of fanRect.
		srcRect.set(0, (int) ((1.0 - v) * defaultFanHeight), defaultFanWidth, defaultFanHeight);
		dstRect.set(fanRect.left, fanRect.bottom - (int) (fanRect.height() * v), fanRect.right, fanRect.bottom);
		invalidate();
	}
}
