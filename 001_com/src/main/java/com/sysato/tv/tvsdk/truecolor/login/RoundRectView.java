/*
 * Fills a rounded rectangle with a caller-set position, color and corner radii, and draws nothing
 * until setRect receives a rectangle.
 */
package com.sysato.tv.tvsdk.truecolor.login;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class RoundRectView extends View {
	private static String TAG = RoundRectView.class.getCanonicalName();
	/**
	 * 0x000000 has a zero alpha byte, so the shape stays fully transparent until setColor supplies
	 * a visible color.
	 */
	private int color = 0x000000;
	private RectF rect;
	private int strokeWidth = 0;
	private float radiusX;
	private float radiusY;

	public RoundRectView(Context context) {
		super(context);
	}

	/**
	 * The setters only store values, which apply from the next draw pass on.
	 */
	public void setRadius(float radiusX, float radiusY) {
		this.radiusX = radiusX;
		this.radiusY = radiusY;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(strokeWidth);
		if (rect != null) {
			RectF rect2 = new RectF(rect.left, rect.top, rect.right, rect.bottom);
			canvas.drawRoundRect(rect2, radiusX, radiusY, paint);
		}
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setRect(RectF rect) {
		this.rect = rect;
	}

	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

}
