/*
 * Lays out the login screen by hand, with no layout XML. LoginView gives QrPanel the left half and
 * measures AccountLoginLayout to two fifths of the width, centred within the right half. QrPanel
 * stacks a title over a square QR image and centres both loading views on that image. LoginDialog
 * is built with the view but is not a child of it, so it is never measured or laid out here; it
 * appears only when showDialog is called.
 */
package com.sysato.tv.tvsdk.truecolor.login;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tv.tvsdk.truecolor.appinfo.TcResources;
import com.sysato.tv.tvsdk.truecolor.widget.GifView;

/**
 * Login screen: the QR panel on the left half, the account panel (sidePanel) on the right half.
 * The register dialog is made here and shown by showDialog.
 */
public class LoginView extends ViewGroup {
    /**
     * Created once in the constructor and never replaced; public, so other code reaches its child
     * views directly.
     */
    public QrPanel panel;
    public AccountLoginLayout sidePanel;
    /**
     * Not added as a child view; its window is separate from this layout.
     */
    public LoginDialog dialog;

    /**
     * The login QR code with its title; loadingView shows until the code is set.
     */
    public static class QrPanel extends ViewGroup {
        public TextView titleView;
        public ImageView qrImageView;
        public LoadingView loadingView;
        public GifView gifView;

        public QrPanel(Context context) {
            super(context);
            titleView = new TextView(context);
            titleView.setText(TcResources.getLocalizedString(context, "qrcode_title"));
            titleView.setTextColor(Color.WHITE);
            // This setTextSize overload takes sp units.
            titleView.setTextSize(20);
            titleView.setGravity(Gravity.CENTER);
            addView(titleView);

            qrImageView = new ImageView(context);
            qrImageView.setBackgroundColor(Color.WHITE);
            qrImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(qrImageView);

            loadingView = new LoadingView(context);
            addView(loadingView);

            gifView = new GifView(context);
            gifView.setGif(TcResources.openGifStream(context, "loading"));
            // Mode 1 makes the gif loop. It starts hidden and animates only after its start method
            // is called.
            gifView.setMode(1);
            gifView.setVisibility(View.GONE);
            addView(gifView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // Example: a 960x1080 panel gives a QR side of min(960, 1080) * 3 / 5 = 576 px.
            int qrSize = Math.min(width, height) * 3 / 5;
            // The title gets the full width and an unspecified height, so it takes its natural
            // text height, which onLayout reads back.
            titleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            qrImageView.measure(MeasureSpec.makeMeasureSpec(qrSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(qrSize, MeasureSpec.EXACTLY));
            // LoadingView sizes itself from the whole screen size it is offered.
            loadingView.measure(widthMeasureSpec, heightMeasureSpec);
            // The gif is a square one quarter of the QR side, so 144 px for a 576 px code.
            gifView.measure(MeasureSpec.makeMeasureSpec(qrSize / 4, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(qrSize / 4, MeasureSpec.EXACTLY));
            // Takes the offered size whatever the spec mode is; LoginView always measures it with
            // EXACTLY specs.
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            int height = b - t;
            // Sizes come from onMeasure, so this must run after a measure pass.
            int qrSize = qrImageView.getMeasuredWidth();
            int titleHeight = titleView.getMeasuredHeight();
            // Title and QR are centred as one block: with height 1080, a 576 QR and a 40 px title,
            // top = (1080 - 576 - 40) / 2 = 232. If the block is taller than the panel, top goes
            // negative.
            int top = (height - qrSize - titleHeight) / 2;
            int left = (width - qrSize) / 2;
            titleView.layout(0, top, width, top + titleHeight);
            qrImageView.layout(left, top + titleHeight, left + qrSize, top + titleHeight + qrSize);
            int cx = width / 2;
            // Centre of the QR image; both loading views are centred on this point.
            int cy = top + titleHeight + qrSize / 2;
            int lw = loadingView.getMeasuredWidth();
            int lh = loadingView.getMeasuredHeight();
            loadingView.layout(cx - lw / 2, cy - lh / 2, cx + lw / 2, cy - lh / 2 + lh);
            int gw = gifView.getMeasuredWidth();
            // The gif is placed as a square of its measured width.
            gifView.layout(cx - gw / 2, cy - gw / 2, cx - gw / 2 + gw, cy - gw / 2 + gw);
        }
    }

    public LoginView(Context context) {
        super(context);
        // Opaque dark background in ARGB form.
        setBackgroundColor(0xFF1B1B23);
        panel = new QrPanel(context);
        addView(panel);
        sidePanel = new AccountLoginLayout(context);
        addView(sidePanel);
        dialog = new LoginDialog(context);
    }

    public void showDialog() {
        dialog.show();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Example: a 1920 px width gives the QR panel 960 px, and the side panel below gets 1920 *
        // 2 / 5 = 768 px.
        int half = MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.EXACTLY);
        int full = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        panel.measure(half, full);
        // Both panels get the full height as an exact spec.
        sidePanel.measure(MeasureSpec.makeMeasureSpec(width * 2 / 5, MeasureSpec.EXACTLY), full);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        panel.layout(0, 0, width / 2, height);
        int sideWidth = sidePanel.getMeasuredWidth();
        // Centres the side panel within the right half: 960 + (960 - 768) / 2 = 1056 for a 1920 px
        // screen.
        int sideLeft = width / 2 + (width / 2 - sideWidth) / 2;
        int sideTop = (height - sidePanel.getMeasuredHeight()) / 2;
        // Clamping at 0 keeps the top inside the view when the side panel measured taller than it.
        sidePanel.layout(sideLeft, Math.max(0, sideTop), sideLeft + sideWidth, Math.max(0, sideTop) + sidePanel.getMeasuredHeight());
    }
}
