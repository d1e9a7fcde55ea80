/*
 * Builds and shows styled toasts through a chain: a make method creates the Toast, applyStyle or
 * the setters adjust its view, and show displays it. The Toast lives in a static field, so every
 * instance shares and replaces the same toast. Making a new toast cancels the previous one, so
 * only the latest stays visible. showToastRes and showText pick the short or long variant from the
 * type argument and apply the default style.
 */
package com.sysato.tv.util;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.tvbox.R;

public class ToastUtil {

    /**
     * Shared across all instances; every setter and show dereference it, so a make method must run
     * first.
     */
    private static Toast toast;
    private LinearLayout container;

    public static ToastUtil create() {
        return new ToastUtil();
    }

    public static void showToastRes(Context context, int res, int type) {
        ToastUtil util = new ToastUtil();
        // A type other than LENGTH_SHORT or LENGTH_LONG matches no case, so nothing is shown.
        switch (type) {
            case Toast.LENGTH_SHORT: {
                util.makeTextRes(context, res)
                        .applyStyle().show();
            }
            break;

            case Toast.LENGTH_LONG: {
                util.makeLongTextRes(context, res)
                        .applyStyle().show();
            }
            break;
        }
    }

    public static void showText(Context context, String text, int type) {
        ToastUtil util = new ToastUtil();
        switch (type) {
            case Toast.LENGTH_SHORT: {
                util.makeText(context, text)
                        .applyStyle().show();
            }
            break;

            case Toast.LENGTH_LONG: {
                util.makeLongText(context, text)
                        .applyStyle().show();
            }
            break;
        }
    }

    private ToastUtil applyStyle() {
        // getView may return null, and in that case styling is skipped and the plain toast
        // remains.
        View v = toast.getView();
        if (v != null) {
            // set background color and text color
            v.setBackgroundResource(R.drawable.constant_toast);
            // android.R.id.message is the platform TextView inside the default toast layout.
            TextView message = (TextView) v.findViewById(android.R.id.message);
            if (message != null) {
                // Opaque white text with a 2.75 px shadow in black at 0xBB alpha, centred.
                message.setTextColor(0xFFFFFFFF);
                message.setShadowLayer(2.75f, 0f, 0f, Color.parseColor("#BB000000"));
                message.setGravity(Gravity.CENTER);
            }
        }
        return this;
    }

    public ToastUtil setTextSize(int textSize) {
        View v = toast.getView();
        if (v != null) {
            TextView message = (TextView) v.findViewById(android.R.id.message);
            if (message != null) {
                message.setTextSize(textSize);
            }
        }
        return this;
    }

    public ToastUtil setTextColorAndBackground(int colorRes, int backgroundRes) {
        View v = toast.getView();
        if (v != null) {
            // set background color and text color
            v.setBackgroundResource(backgroundRes);
            TextView message = (TextView) v.findViewById(android.R.id.message);
            if (message != null) {
                // colorRes goes straight to setTextColor, so it must be a color value and not a
                // resource id.
                message.setTextColor(colorRes);
                message.setShadowLayer(2.75f, 0f, 0f, Color.parseColor("#BB000000"));
                message.setGravity(Gravity.CENTER);
            }
        }
        return this;
    }

    public ToastUtil setGravity(int gravity, int xOffset, int yOffset) {
        // Applies only to the toast made last, by any instance.
        toast.setGravity(gravity, xOffset, yOffset);
        return this;
    }

    public ToastUtil makeTextRes(Context context, int res) {
        // there is only one toast
        if (toast == null || (container != null && container.getChildCount() > 1)) {

            // re-make a toast
            toast = Toast.makeText(context, res, Toast.LENGTH_SHORT);
            // container starts null on every instance, so on a fresh instance this branch runs
            // only when no toast exists yet.
            container = null;
        } else {

            // cancel current one
            toast.cancel();
            // The old toast is cancelled before a new one replaces it, so a quick run of messages
            // shows the newest instead of queueing them.
            toast = Toast.makeText(context, res, Toast.LENGTH_SHORT);
        }
        return this;
    }

    public ToastUtil makeText(Context context, CharSequence text) {
        if (toast == null || (container != null && container.getChildCount() > 1)) {
            // re-make a toast
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            container = null;
        } else {

            // cancel current one
            toast.cancel();
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        }
        return this;
    }

    public ToastUtil makeTextWithDuration(Context context, CharSequence text, int duration) {
        if (toast == null || (container != null && container.getChildCount() > 1)) {
            // re-make a toast
            toast = Toast.makeText(context, text, duration);
            container = null;
        } else {
            // Unlike the other make methods, this one keeps the existing toast and only swaps its
            // text and duration, so the previous toast is not cancelled.
            toast.setText(text);
            toast.setDuration(duration);
        }
        return this;
    }

    public ToastUtil makeLongTextRes(Context context, int res) {
        // there is only one toast
        if (toast == null || (container != null && container.getChildCount() > 1)) {

            // re-make a toast
            toast = Toast.makeText(context, res, Toast.LENGTH_LONG);
            container = null;
        } else {

            // cancel current one
            toast.cancel();
            toast = Toast.makeText(context, res, Toast.LENGTH_LONG);
        }
        return this;
    }

    public ToastUtil makeLongText(Context context, CharSequence text) {
        // there is only one toast
        if (toast == null || (container != null && container.getChildCount() > 1)) {
            // re-make a toast
            toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
            container = null;
        } else {

            // cancel current one
            toast.cancel();
            toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        }
        return this;
    }

    public void show() {
        // Shows whichever toast was made last by any instance, since the field is static.
        toast.show();
    }
}
