/*
 * Draws a horizontal row of star bitmaps for a rating: stars below the rating show the full image,
 * stars above it show the empty image, and the boundary star is split between the two. The
 * constructor decodes both bitmaps, from styled attributes or default drawables. onMeasure derives
 * the size of each star from those bitmaps and the measure spec, and onDraw draws nothing until
 * that size is positive. setMax, setNumStars and setRating feed the scaling in onDraw, but only
 * setRating and setImageResources invalidate the view.
 */
package com.bravovio.ad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class RatingBar extends View {
    /**
     * Filtering smooths the bitmaps, which are scaled to the measured star size rather than drawn
     * at their own size.
     */
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    /**
     * Both rects are reused on every draw; destRect is moved along star by star.
     */
    private Rect destRect = new Rect();
    private Rect srcRect = new Rect();

    /**
     * The rating is converted to star units as rating * numStars / maxRating: for example, 7 out
     * of 10 with 5 stars gives 3.5.
     */
    private int maxRating = 5;
    private int numStars = 5;
    /**
     * Set only in onMeasure and zero before it runs.
     */
    private int starWidth, starHeight;
    private float rating = 0;

    private Bitmap emptyBitmap;
    private Bitmap fullBitmap;
    private int emptyImageId;
    private int fullImageId;

    public RatingBar(Context context) {
        this(context, null, 0);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // If an attribute is absent, the default rating drawables are used.
        TypedArray items = context.obtainStyledAttributes(attrs, R.styleable.RatingBar, defStyle, 0);
        emptyImageId = items.getResourceId(R.styleable.RatingBar_empty_image, R.drawable.ic_rating_default);
        fullImageId = items.getResourceId(R.styleable.RatingBar_full_image, R.drawable.ic_rating_hl);
        items.recycle();
        emptyBitmap = BitmapFactory.decodeResource(getResources(), emptyImageId);
        fullBitmap = BitmapFactory.decodeResource(getResources(), fullImageId);
    }

    public void setImageResources(int fullImageId, int emptyImageId) {
        // Note the argument order, full then empty; only an id that changed is decoded again, and
        // nothing is invalidated when neither id changed.
        if (emptyImageId != this.emptyImageId || fullImageId != this.fullImageId) {
            if (emptyImageId != this.emptyImageId) {
                this.emptyImageId = emptyImageId;
                // The view owns its decoded bitmaps, so the old one is recycled before it is
                // replaced.
                emptyBitmap.recycle();
                emptyBitmap = BitmapFactory.decodeResource(getResources(), this.emptyImageId);
            }
            if (fullImageId != this.fullImageId) {
                this.fullImageId = fullImageId;
                fullBitmap.recycle();
                fullBitmap = BitmapFactory.decodeResource(getResources(), this.fullImageId);
            }
            invalidate();
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Draws nothing when the empty image failed to decode or measurement has not yet set a
        // positive star size.
        if (emptyBitmap == null || starWidth <= 0 || starHeight <= 0) {
            super.onDraw(canvas);
            return;
        }

        int numStars = this.numStars;
        float rating = this.rating * numStars / maxRating;

        destRect.set(0, (getHeight() - starHeight) / 2, starWidth, (getHeight() - starHeight) / 2 + starHeight);
        for (int i = 0; i < numStars; i++) {
            // Worked case, rating 3.5: stars 0 to 2 are full, star 3 is split at 0.5, and star 4
            // is empty. At exactly 3.0, star 2 takes the split branch with fraction 1 (all full
            // image) and star 3 with fraction 0 (all empty). A rating above max fills every star,
            // and a negative one leaves them all empty.
            if (i < rating - 1) {
                canvas.drawBitmap(fullBitmap, null, destRect, paint);
            } else if (i > rating) {
                canvas.drawBitmap(emptyBitmap, null, destRect, paint);
            } else {
                // partly filled star: left part from the full image, the rest from the empty one
                int sw = (int) (starWidth * (rating - i));
                int ow = emptyBitmap.getWidth();
                int oh = emptyBitmap.getHeight();
                // The source split is measured in the empty image's pixels and is used for both
                // bitmaps.
                int sow = (int) (ow * (rating - i));
                int left = destRect.left;
                destRect.right = left + sw;
                srcRect.set(0, 0, sow, oh);
                canvas.drawBitmap(fullBitmap, srcRect, destRect, paint);

                destRect.left = left + sw;
                // Right ends at a whole star width, so the advance below moves on by exactly one
                // star.
                destRect.right = left + starWidth;
                srcRect.set(sow, 0, ow, oh);
                canvas.drawBitmap(emptyBitmap, srcRect, destRect, paint);
                destRect.left = left;
            }

            // Stars sit edge to edge with no gap.
            destRect.left = destRect.right;
            destRect.right += starWidth;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        if (emptyBitmap != null) {
            int ww = emptyBitmap.getWidth();
            int wh = emptyBitmap.getHeight();
            if (ww > 0 && wh > 0) {
                int numStars = this.numStars;
                // An exact width is shared equally among the stars, so 300 px with 5 stars gives
                // 60; otherwise each star uses the bitmap's own width.
                if (widthMode == MeasureSpec.EXACTLY && numStars > 0) {
                    starWidth = w / numStars;
                } else {
                    starWidth = ww;
                }

                if (heightMode == MeasureSpec.EXACTLY) {
                    starHeight = h;
                } else {
                    starHeight = wh;
                }

                // The larger side is shrunk to keep the bitmap's aspect ratio: a 40x20 bitmap with
                // a 60x100 slot gives a height of 60*20/40 = 30, with integer truncation.
                if (starHeight * ww > starWidth * wh) {
                    starHeight = starWidth * wh / ww;
                } else if (starHeight * ww < starWidth * wh) {
                    starWidth = starHeight * ww / wh;
                }
                // The measured width is a whole multiple of the star width, so it can be less than
                // an exact spec.
                setMeasuredDimension(starWidth * numStars, starHeight);
                return;
            }
        }

        // With no usable bitmap the default measurement is used, and the star size keeps its
        // previous value.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setMax(int max) {
        maxRating = max < 0 ? 0 : max;
    }

    public void setNumStars(int count) {
        numStars = count < 0 ? 0 : count;
    }

    /**
     * The rating is not clamped; see the worked case in onDraw.
     */
    public void setRating(float rating) {
        this.rating = rating;
        invalidate();
    }
}
