/*
 * Draws a still bitmap taken from a raw resource or a file, and can animate frames from a
 * GifFrameSource by redrawing itself through invalidate in onDraw. drawState selects the drawing
 * branch: 0 shows the still image and starts decoding when playing, 1 shows the still image while
 * GifDecoder runs, and 2 draws according to frameMode. This class only sets drawState to 0 or 1
 * and frameMode to 0; both fields are public. Setting a new source resets both states and stops
 * playback.
 */
package com.bravovio.view.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class GifView extends View {
    private int loopMode;
    private int resourceId;
    private String filePath;
    private int frameIndex;
    private Bitmap image;
    private Rect bounds = new Rect();
    GifFrameSource frameSource;
    public int frameMode = 0;
    public int drawState = 0;
    long lastFrameTime;
    private boolean playing = false;

    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Returns a power of two that keeps both decoded dimensions at or above the requested size.
     * Example: a 4000x4000 image with a 1000x1000 request gives halves of 2000; 2000/1 > 1000
     * doubles the size to 2, then 2000/2 > 1000 fails, so the result is 2 and the decoded image is
     * 2000x2000.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private static Bitmap decodeSampledBitmap(String filePath, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight. For an unreadable file these stay at
        // -1, so the sample size is 1 and the second decode returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // RGB_565 uses two bytes per pixel and has no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(filePath, options);
    }

    private void startAnimation() {
        // Drops the old frames and sets drawState to 1, so onDraw does not start decoding a second
        // time while this decoder runs.
        releaseFrames();
        frameIndex = 0;
        drawState = 1;
        new GifDecoder(this).start();
    }

    private void advanceFrame() {
        // At the last frame, the index wraps to 0 only when loopMode is 1; otherwise it stays
        // there. Example: with 5 frames, index 4 becomes 0 or stays 4.
        if (frameIndex >= frameSource.getFrameCount() - 1) {
            if (loopMode == 1) {
                frameIndex = 0;
            }
        } else {
            frameIndex++;
        }
    }

    /**
     * Tries the file path first, then a positive resource id, and returns null when neither
     * applies. Each call opens a new stream.
     */
    final InputStream getInputStream() {
        if (filePath != null) {
            try {
                return new FileInputStream(filePath);
            } catch (FileNotFoundException ignored) {
                // Falls back to the raw resource below.
            }
        }
        return resourceId > 0 ? getContext().getResources().openRawResource(resourceId) : null;
    }

    public void releaseFrames() {
        frameSource = null;
    }

    public void setResourceId(int resourceId, Bitmap image) {
        filePath = null;
        this.resourceId = resourceId;
        frameMode = 0;
        drawState = 0;
        playing = false;
        this.image = image;
        requestLayout();
        invalidate();
    }

    public void setFilePath(String filePath, Bitmap image) {
        resourceId = 0;
        this.filePath = filePath;
        frameMode = 0;
        drawState = 0;
        playing = false;
        this.image = image;
        requestLayout();
        invalidate();
    }

    public void play() {
        lastFrameTime = System.currentTimeMillis();
        playing = true;
        invalidate();
    }

    public void stop() {
        playing = false;
        frameIndex = 0;
        invalidate();
    }

    public int getImageHeight() {
        return image != null ? image.getHeight() : 0;
    }

    public int getImageWidth() {
        return image != null ? image.getWidth() : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawState == 0) {
            if (image != null) {
                canvas.drawBitmap(image, null, bounds, null);
            }
            if (playing) {
                startAnimation();
                invalidate();
            }
        } else if (drawState == 1) {
            if (image != null) {
                canvas.drawBitmap(image, null, bounds, null);
            }
            invalidate();
        } else if (drawState == 2) {
            if (frameMode == 1) {
                if (image != null) {
                    canvas.drawBitmap(image, null, bounds, null);
                }
            } else if (frameMode == 2 && frameSource != null) {
                if (playing) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // lastFrameTime moves forward by the delay rather than being set to now, so a
                    // late draw catches up one frame per draw. Example: with a 100 ms delay,
                    // lastFrameTime 1000 and now 1250, the view shows frame +1 and sets
                    // lastFrameTime to 1100, and the next draw at 1260 advances again.
                    if (lastFrameTime + ((long) frameSource.getDelay(frameIndex)) < currentTimeMillis) {
                        lastFrameTime += (long) frameSource.getDelay(frameIndex);
                        advanceFrame();
                    }
                    Bitmap b = frameSource.getFrame(frameIndex);
                    if (b != null) {
                        canvas.drawBitmap(b, null, bounds, null);
                    }
                    invalidate();
                } else {
                    Bitmap b = frameSource.getFrame(frameIndex);
                    if (b != null) {
                        canvas.drawBitmap(b, null, bounds, null);
                    }
                }
            } else if (image != null) {
                canvas.drawBitmap(image, null, bounds, null);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure spec mode is ignored, and bounds cover the whole view, so every bitmap is
        // stretched to fill it.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        bounds.set(0, 0, widthSize, heightSize);
        setMeasuredDimension(widthSize, heightSize);
    }

    public void setGif(int resId) {
        setResourceId(resId, BitmapFactory.decodeResource(getResources(), resId));
    }

    public void setGif(String filePath) {
        // Decodes the still image sampled down toward the screen size to limit memory use.
        setFilePath(filePath, decodeSampledBitmap(filePath, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels));
    }

    public void setMode(int mode) {
        // A mode of 1 loops the animation; any other value stops it on the last frame.
        loopMode = mode;
    }
}
