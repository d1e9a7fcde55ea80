package com.sysato.tv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** What a screen shows, read the way a person sees it: the texts of its visible views; and the views that show it. */
public final class ScreenTexts {
    private ScreenTexts() {
    }

    /** The real time that a wait for a state allows, enough for a busy machine; a wait ends as soon as its state is reached. */
    public static final Duration PATIENCE = Duration.ofSeconds(30);

    /**
     * Waits for the state: each round gives background work the real time (ms), runs the main
     * looper for the looper time (zero: only what is due), then looks at the state. Returns whether
     * it was reached within {@link #PATIENCE}.
     */
    public static boolean until(long sleepMillis, Duration looperTime, Callable<Boolean> state) throws Exception {
        long end = System.nanoTime() + PATIENCE.toNanos();
        boolean reached;
        do {
            Thread.sleep(sleepMillis);
            shadowOf(Looper.getMainLooper()).idleFor(looperTime);
            reached = state.call();
        } while (!reached && System.nanoTime() < end);
        return reached;
    }

    /** Waits for the queue's next element as until does, each round polling it for 20 ms; fails with none. */
    public static <T> T next(BlockingQueue<T> queue, Duration looperTime) throws Exception {
        AtomicReference<T> next = new AtomicReference<T>();
        assertTrue("no result", until(0, looperTime, () -> {
            next.set(queue.poll(20, TimeUnit.MILLISECONDS));
            return next.get() != null;
        }));
        return next.get();
    }

    /** Runs the main looper while background requests answer, until the screen shows all the texts. */
    public static List<String> shown(Activity activity, String... wanted) throws Exception {
        List<String> texts = new ArrayList<String>();
        until(100, Duration.ofMillis(250), () -> {
            texts.clear();
            collect(activity.getWindow().getDecorView(), texts);
            return texts.containsAll(Arrays.asList(wanted));
        });
        return texts;
    }

    /** The views of the type in the view's tree, the view itself first, in tree order. */
    public static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    /** The first view of the type in the view's tree, or null. */
    public static <T extends View> T first(View view, Class<T> type) {
        List<T> found = all(view, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first text view in the view's tree that shows the text, or null. */
    public static TextView withText(View view, String text) {
        for (TextView found : all(view, TextView.class)) {
            if (text.equals(found.getText().toString())) {
                return found;
            }
        }
        return null;
    }

    public static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
