package com.sysato.tv.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * An ImageView drawn inside rounded corners: cornerRadius -1 makes a circle, any other value is
 * the corner radius in pixels. With selectedState 1 a highlight border is drawn around it.
 */
public class AvatarImageView extends ImageView {
	public int selectedState;

	private int cornerRadius;
	private Path clipPath = new Path();
	private RectF bounds = new RectF();
	private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AvatarImageView(Context context, int cornerRadius) {
		super(context);
		this.cornerRadius = cornerRadius;
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(0xFFFFC107);
		borderPaint.setStrokeWidth(Math.max(2, getResources().getDisplayMetrics().widthPixels * 4 / 1920));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		bounds.set(0, 0, getWidth(), getHeight());
		float rx = cornerRadius < 0 ? Math.min(getWidth(), getHeight()) / 2f : cornerRadius;
		clipPath.reset();
		clipPath.addRoundRect(bounds, rx, rx, Path.Direction.CW);
		int save = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
		if (selectedState == 1) {
			float half = borderPaint.getStrokeWidth() / 2;
			bounds.inset(half, half);
			canvas.drawRoundRect(bounds, rx, rx, borderPaint);
		}
	}
}
