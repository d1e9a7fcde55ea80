package com.sysato.tv;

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

/** What a screen shows, read the way a person sees it: the texts of its visible views. */
public final class ScreenTexts {
    private ScreenTexts() {
    }

    /** Runs the main looper while background requests answer, until the screen shows all the texts (at most 14 s). */
    public static List<String> shown(Activity activity, String... wanted) throws Exception {
        List<String> texts = new ArrayList<String>();
        for (int step = 0; step < 40 && !texts.containsAll(Arrays.asList(wanted)); step++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            texts.clear();
            collect(activity.getWindow().getDecorView(), texts);
        }
        return texts;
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
