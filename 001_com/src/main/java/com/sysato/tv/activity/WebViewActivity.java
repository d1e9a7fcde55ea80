/*
 * Shows the page named by the "feed_back_uri" extra in a full-screen WebView with JavaScript on,
 * keeping every followed link inside the same view. A progress dialog with id 112 is shown from
 * onCreate and removed when a page finishes loading. onPageStarted records the current URL that
 * the back-key handling reads. Back steps through the WebView's history and closes the activity
 * when none is left; onDestroy blanks, detaches and destroys the WebView.
 */
package com.sysato.tv.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sysato.tvbox.R;

public class WebViewActivity extends Activity {
    private String feedBackUrl;
    ProgressDialog loadingDialog;
    private String currentUrl;
    private WebView webView;
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // loadingDialog is only set once onCreateDialog has built dialog 112, so removal is
            // skipped for pages that finish before the dialog exists.
            if (WebViewActivity.this.loadingDialog != null) {
                WebViewActivity.this.removeDialog(112);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            WebViewActivity.this.currentUrl = url;
        }

        // Loading the URL here and returning true keeps navigation in this WebView rather than
        // handing links to another app.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    };
    private WebSettings webSettings;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyAction = event.getAction();
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if (keyAction != KeyEvent.ACTION_DOWN) {
                    return super.dispatchKeyEvent(event);
                }
                // On key down, back goes back in history when possible and finishes otherwise; up
                // events go to the default dispatch. After going back, a match of currentUrl
                // against one fixed checkout page URL also closes the activity.
                if (!this.webView.canGoBack()) {
                    finish();
                } else {
                    this.webView.goBack();
                    if (this.currentUrl.equals("https://payment.ecpay.com.tw/Cashier/AioCheckOut/V2")) {
                        finish();
                    }
                }
                return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_feed_back);
        this.webView = (WebView) findViewById(R.id.web_content);
        Intent intent = getIntent();
        if (intent != null) {
            this.feedBackUrl = intent.getStringExtra("feed_back_uri");
        }
        this.webSettings = this.webView.getSettings();
        this.webSettings.setUseWideViewPort(true);
        this.webSettings.setLoadWithOverviewMode(true);
        this.webSettings.setJavaScriptEnabled(true);
        this.webView.setWebViewClient(this.webViewClient);
        // With no URL extra nothing loads, yet the loading dialog still shows.
        if (!TextUtils.isEmpty(this.feedBackUrl)) {
            this.webView.loadUrl(this.feedBackUrl);
        }
        showDialog(112);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 112:
                this.loadingDialog = new ProgressDialog(this);
                this.loadingDialog.setMessage(getResources().getString(R.string.loading));
                return this.loadingDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        if (this.webView != null) {
            // The page and history are blanked and the view is removed from its parent before
            // destroy releases the WebView; the field is then nulled.
            this.webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            this.webView.clearHistory();
            ((ViewGroup) this.webView.getParent()).removeView(this.webView);
            this.webView.destroy();
            this.webView = null;
        }
        this.loadingDialog = null;
        super.onDestroy();
    }
}
