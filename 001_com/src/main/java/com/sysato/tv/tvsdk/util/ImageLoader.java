/*
 * Generates a QR code bitmap for a string on a background thread and hands it to a callback on the
 * main thread.
 */
package com.sysato.tv.tvsdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.sysato.tv.tvsdk.packet.QrCodeEncoder;

public class ImageLoader {

    /**
     * Receives the finished bitmap on the main thread.
     */
    public static interface ImageLoadCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * 可以直接拿来用的二维码生成工具，传入需要在二维码中展示的url，回调中拿到二维码图片Bitmap对象
     *
     * @param url 在二维码中展示的url
     * @param callback 二维码图片加载结果回调
     */
    public static void loadBitmap(Context context, String url, ImageLoadCallback callback) {
        // A null or empty url shows a toast instead, and the callback is never called.
        if (!TextUtils.isEmpty(url)) {
            // The code's side is the smaller screen dimension, so a 1920x1080 screen gives a
            // 1080x1080 image.
            int activityWidth = context.getResources().getDisplayMetrics().widthPixels;
            int activityHeight = context.getResources().getDisplayMetrics().heightPixels;

            // 生成二维码图片
            final QrCodeEncoder qrCode = new QrCodeEncoder.Options()
                    .setLightColor(0xffffff)
                    .setDarkColor(0xff000000)
                    .setMargin(0)
                    .setWidth(Math.min(activityWidth, activityHeight))
                    .setHeight(Math.min(activityWidth, activityHeight))
                    .build();

            // qrCode is final so the anonymous task can capture it; encoding runs in
            // doInBackground, off the UI thread.
            new AsyncTask<String, Void, Object>() {

                // Carries the bitmap from doInBackground to onPostExecute; the task's own result
                // is always null.
                private Bitmap bitmap = null;

                @Override
                protected String doInBackground(String... params) {
                    bitmap = qrCode.encode(params[0]);
                    return null;
                }

                @Override
                protected void onPostExecute(Object result) {
                    callback.onBitmapLoaded(bitmap);
                }
            }.execute(url);
        } else {
            Toast.makeText(context, "信息有误 请重试", Toast.LENGTH_SHORT).show();
        }
    }
}
