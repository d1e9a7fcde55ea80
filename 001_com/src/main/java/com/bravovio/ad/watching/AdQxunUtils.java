/*
 * Turns on JavaScript, DOM storage and database storage for a house-ad web view, makes its
 * background transparent and takes it out of focus so it is not a key target.
 */
package com.bravovio.ad.watching;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Settings of the web views that show house ads.
 */
public class AdQxunUtils {

    @SuppressLint("SetJavaScriptEnabled")
    public static void setupWebView(Context context, WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setFocusable(false);
    }
}
