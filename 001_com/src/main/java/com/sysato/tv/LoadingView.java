/*
 * A full-size overlay showing a progress bar with a hint text beside it, attached to a parent by
 * show and removed by dismiss. The back key dismisses it and tells the listener through
 * onDismissed and onCancel.
 */
package com.sysato.tv;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sysato.tvbox.R;

public class LoadingView extends ViewGroup implements KeyEvent.Callback {

    private ProgressBar progressBar;
    private TextView infoText;
    private LoadingListener listener;
    private ViewGroup parentView;
    private int width;
    private int height;

    public static abstract interface LoadingListener {

        public abstract void onDismissed();

        public abstract void onCancel();
    }

    /**
     * infoHint is a string resource id passed to setText.
     */
    public LoadingView(Context context, int infoHint) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.loading_window, this);
        progressBar = (ProgressBar) findViewById(R.id.loading_progress);
        infoText = (TextView) findViewById(R.id.loading_info);
        infoText.setText(infoHint);
        setBackgroundResource(R.color.dialog_bg);
    }

    /**
     * onDismissed fires on each call while a listener is set, whether or not the view is attached.
     */
    public void dismiss() {
        if (parentView != null) {
            parentView.removeView(this);
            parentView = null;
        }
        if (listener != null) {
            listener.onDismissed();
        }
    }

    public void show(ViewGroup parentView) {
        this.parentView = parentView;
        if (this.parentView != null) {
            this.parentView.addView(this);
        }
    }

    /**
     * Every key is consumed; back dismisses first, so onDismissed comes before onCancel.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        }
        return true;
    }

    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return false;
    }

    /**
     * A back key-down has already detached the view, so this dismiss only repeats onDismissed.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
        }
        return true;
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int pw = progressBar.getMeasuredWidth();
        int ph = progressBar.getMeasuredHeight();
        int tw = infoText.getMeasuredWidth();
        int th = infoText.getMeasuredHeight();
        int sumWidth = pw + tw;
        // The bar and the text are centred together as one row, each centred vertically on its
        // own. At width 1280 with a 48 px bar and 200 px text, the bar spans 516 to 564 and the
        // text 564 to 764.
        int leftMargin = (width - sumWidth) / 2;
        progressBar.layout(leftMargin, (height - ph) / 2, leftMargin + pw, (height + ph) / 2);
        infoText.layout(leftMargin + pw, (height - th) / 2, leftMargin + pw + tw, (height + th) / 2);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        // The children are measured unconstrained to get their natural sizes; the view itself
        // takes the full size offered and keeps it for onLayout.
        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        progressBar.measure(spec, spec);
        infoText.measure(spec, spec);
        setMeasuredDimension(width, height);
    }

    public void setLoadingListener(LoadingListener listener) {
        this.listener = listener;
    }
}
