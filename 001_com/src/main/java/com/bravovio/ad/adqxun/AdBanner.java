/*
 * Hosts an ad in a JavaScript-enabled WebView and sizes it as a wide strip. The constructor hides
 * the banner and sets up the WebView with a page client, a chrome client and a script bridge. It
 * then adds the WebView as the only child and starts the load with a callback. The loader
 * callback, both clients and the bridge each receive this instance and can reach its
 * package-visible fields. onMeasure fixes the size, and onLayout stretches the WebView over it.
 */
package com.bravovio.ad.adqxun;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

@SuppressLint("ViewConstructor")
public class AdBanner extends ViewGroup {

	/**
	 * Set through setAdListener; it is package-visible so the helper classes given this banner can
	 * reach it.
	 */
	com.bravovio.ad.AdListener adListener;
	WebView webView;
	private int maxSize;
	/**
	 * Starts false, and nothing in this class sets it to true.
	 */
	boolean loaded;

	@SuppressLint("SetJavaScriptEnabled")
	public AdBanner(Context context, final String resourceId, int adType) {
		super(context);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		// The width cap is the shorter screen side, so the banner is never wider than the screen
		// in either orientation.
		maxSize = Math.min(dm.widthPixels, dm.heightPixels);
		loaded = false;

		// The banner stays hidden here; the constructor only starts loading.
		setVisibility(View.GONE);

		webView = new WebView(context);
		webView.setWebViewClient(new AdBannerWebViewClient(this));
		webView.setWebChromeClient(new AdBannerChromeClient(this));

		WebSettings webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAppCacheEnabled(true);

		String appCachePath = context.getCacheDir().getAbsolutePath();

		webSettings.setAppCachePath(appCachePath);
		webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
		webSettings.setAllowFileAccess(true);

		webView.setDrawingCacheEnabled(true);

		AdBanner$AdBannerJsInterface jsInterface = new AdBanner$AdBannerJsInterface(this);
		// Page scripts reach the bridge object under the global name kankan.
		webView.addJavascriptInterface(jsInterface, "kankan");

		addView(webView);

		// Loading starts last, so the WebView and its settings already exist when the callback is
		// created.
		AdBannerLoader.load(context, resourceId, adType, new AdBannerLoadCallback(this));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		webView.layout(0, 0, r - l, b - t);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = widthMeasureSpec;
		width = MeasureSpec.getSize(width);
		if (width > maxSize)
			width = maxSize;

		// The parent's height spec is ignored, and the height is 0.15625 of the width. For
		// example, a 1200-pixel width spec on a 1080-pixel-wide portrait screen is capped to 1080,
		// giving a height of 168 (168.75 truncated).
		int height = (int) (width * 0.15625f);

		webView.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

		setMeasuredDimension(width, height);
	}

	public void setAdListener(com.bravovio.ad.AdListener adListener) {
		this.adListener = adListener;
	}
}
