/*
 * Plays an android.graphics.Movie frame by frame. setGif decodes the stream, start records the
 * start time, and each onDraw picks a frame from the elapsed time, scales it to the view size and
 * schedules the next draw while the gif is animating. After stop, elapsed counts as 0, so the next
 * draw shows the first frame.
 */
package com.sysato.tv.tvsdk.truecolor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import java.io.InputStream;

/**
 * Plays a gif stream scaled to the view. Mode 1 loops; any other mode stops on the last frame.
 */
public class GifView extends View {
    private Movie movie;
    private int mode;
    private long startTime;
    private boolean running;

    public GifView(Context context) {
        super(context);
        // A software layer is needed because Movie does not draw on hardware-accelerated canvases.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setGif(InputStream stream) {
        movie = stream == null ? null : Movie.decodeStream(stream);
        invalidate();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void start() {
        startTime = SystemClock.uptimeMillis();
        running = true;
        invalidate();
    }

    public void stop() {
        running = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() == 0 || movie.height() == 0) {
            return;
        }
        // A zero duration, as with a single-frame gif, falls back to 1000 ms so the modulo below
        // never divides by zero.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        long elapsed = running ? SystemClock.uptimeMillis() - startTime : 0;
        // Example: with duration 800 and elapsed 2000, looping gives 2000 % 800 = 400, while the
        // other mode clamps to 800, the last frame.
        int time = mode == 1 ? (int) (elapsed % duration) : (int) Math.min(elapsed, duration);
        movie.setTime(time);
        canvas.save();
        canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // In any mode but 1, redraws stop once elapsed reaches the duration.
        if (running && (mode == 1 || elapsed < duration)) {
            postInvalidateOnAnimation();
        }
    }
}
