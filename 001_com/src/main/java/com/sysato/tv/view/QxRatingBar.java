/*
 * Draws a row of numStars star bitmaps with the share rating / maxRating highlighted; for a
 * fraction, one star is split between the highlight and default bitmaps. onMeasure derives
 * starWidth, starHeight and measuredHeight while keeping the bitmap's aspect ratio, and onDraw
 * reads them. Until a measure pass yields positive star sizes, onDraw only defers to super.onDraw.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.sysato.tvbox.R;

public class QxRatingBar extends View {

	private Bitmap defaultBitmap, highlightBitmap;

	private int defaultResId, highlightResId;

	private int starWidth, starHeight;

	private int measuredHeight;

	private Paint paint;

	private Rect destRect, srcRect;

	private int maxRating, numStars;

	private float rating;

	public QxRatingBar(Context context) {
		this(context, null, 0);
	}

	public QxRatingBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public QxRatingBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		destRect = new Rect();
		srcRect = new Rect();
		maxRating = 5;
		numStars = 5;
		rating = 0.0f;

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.QxRatingBar, defStyle, 0);
		// Indexes 0 and 1 of the QxRatingBar styleable select the two star drawables, with
		// built-in defaults when unset.
		defaultResId = ta.getResourceId(0, R.drawable.ic_rating_default);
		highlightResId = ta.getResourceId(1, R.drawable.ic_rating_hl);
		ta.recycle();

		defaultBitmap = BitmapFactory.decodeResource(getResources(), defaultResId);
		highlightBitmap = BitmapFactory.decodeResource(getResources(), highlightResId);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		if (defaultBitmap == null || starWidth <= 0 || starHeight <= 0) {
			super.onDraw(canvas);
			return;
		}

		int numStarsTemp = numStars;
		// Rating in star units: rating 7, maxRating 10 and 5 stars give 3.5, so stars 0–2 are full
		// (i < 2.5), star 3 is half lit and star 4 is plain.
		float ratingTemp = rating * numStarsTemp / maxRating;
		destRect.set(0, (measuredHeight - starHeight) / 2, starWidth, (measuredHeight - starHeight) / 2 + starHeight);
		// The update clause shifts destRect one star to the right; after a partial star this
		// relies on left being restored and right being destLeft + starWidth.
		for (int i = 0; i < numStarsTemp; i++, destRect.left = destRect.right, destRect.right += starWidth) {
			if (i < ratingTemp - 1.0f) {
				// 全部高亮
				canvas.drawBitmap(highlightBitmap, null, destRect, paint);
			} else if (i > ratingTemp) {
				// 全部普通显示
				canvas.drawBitmap(defaultBitmap, null, destRect, paint);
			} else {
				// 部分高亮
				float lessThanOne = ratingTemp - i;
				int bitmapWidth = defaultBitmap.getWidth(), bitmapHeight = defaultBitmap.getHeight();
				// The source is split at the same fraction of the bitmap width as the destination
				// is split of starWidth, so both parts meet at the same point of the image.
				int srcSplit = (int) (bitmapWidth * lessThanOne);

				int destLeft = destRect.left;
				destRect.right = destRect.left + (int) (starWidth * lessThanOne);
				srcRect.set(0, 0, srcSplit, bitmapHeight);
				canvas.drawBitmap(highlightBitmap, srcRect, destRect, paint);

				destRect.left = destRect.left + (int) (starWidth * lessThanOne);
				destRect.right = destLeft + starWidth;
				srcRect.set(srcSplit, 0, bitmapWidth, bitmapHeight);
				canvas.drawBitmap(defaultBitmap, srcRect, destRect, paint);

				destRect.left = destLeft;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// Recorded whatever the mode, then replaced by the measured star height; onDraw uses it to centre the stars vertically.
		int heightSize = measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

		if (defaultBitmap == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		int bitmapWidth = defaultBitmap.getWidth();
		int bitmapHeight = defaultBitmap.getHeight();

		if (bitmapWidth <= 0 || bitmapHeight <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		int numStarsTemp = numStars;
		if (widthMode == MeasureSpec.EXACTLY) {
			// With an exact width the stars share it evenly; otherwise each star takes the
			// bitmap's width.
			starWidth = numStarsTemp > 0 ? widthSize / numStarsTemp : bitmapWidth;
		} else {
			starWidth = bitmapWidth;
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			starHeight = heightSize;
		} else {
			starHeight = bitmapHeight;
		}

		// Shrinks whichever side is too large to keep the bitmap's aspect: a 40×40 bitmap with an
		// exact width of 300 and 5 stars gives 60×40, then starWidth becomes 40 and the view is
		// 200 wide.
		if (starHeight * bitmapWidth > starWidth * bitmapHeight) {
			starHeight = starWidth * bitmapHeight / bitmapWidth;
		} else if (starHeight * bitmapWidth < starWidth * bitmapHeight) {
			starWidth = starHeight * bitmapWidth / bitmapHeight;
		}

		measuredHeight = starHeight;
		setMeasuredDimension(starWidth * numStarsTemp, starHeight);
	}

	/**
	 * Negative values are clamped to 0; the new value is read only at the next draw.
	 */
	public void setMax(int maxRating) {
		if (maxRating < 0) {
			maxRating = 0;
		}
		this.maxRating = maxRating;
	}

	/**
	 * Negative values are clamped to 0; the new count is read only at the next measure and draw.
	 */
	public void setNumStars(int numStars) {
		if (numStars < 0) {
			numStars = 0;
		}
		this.numStars = numStars;
	}

	/**
	 * Not clamped: a rating above maxRating lights every star.
	 */
	public void setRating(float rating) {
		this.rating = rating;
		invalidate();
	}
}
