/*
 * Custom ViewGroup that shows one watching-ad entry in one of two modes chosen by bind. If the
 * entry has a web link, it shows a web page with a small close square. Otherwise it shows an image
 * with a rounded title and price header and a bar of close and buy buttons. Every size comes from
 * computeLayout, which scales fixed numbers on a 1080-unit reference height to the measured
 * height. onMeasure reruns it only when that height changes, and bind clears the cached height so
 * new content is sized again. onLayout places children into the Rects computed there.
 */
package com.bravovio.ad.watching;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravovio.ad.R;
import com.bravovio.ad.modules.ApiWatchingResult;
import com.bravovio.imagecache.ImageLoader;

class WatchingAdView extends ViewGroup {
    private View closeView;
    private TextView closeButton;
    private int closeHeight;
    private Rect closeRect = new Rect();
    private int closeWidth;
    private TextView buyButton;
    private int buyHeight;
    private Rect buyRect = new Rect();
    private int buyWidth;
    private Rect headerRect = new Rect();
    private int headerHeight;
    private int headerWidth;
    private ImageView imageView;
    private Rect imageRect = new Rect();
    /**
     * Height the current sizes and Rects were computed for; 0 forces the next onMeasure with a
     * positive height to recompute.
     */
    private int parentHeight;
    private TextView priceView;
    private Rect priceRect = new Rect();
    private int priceWidth;
    private int priceHeight;
    private View titleBackground;
    private TextView titleView;
    private int titleHeight;
    private int titleWidth;
    private Rect titleRect = new Rect();
    private WebView webView;
    private int webHeight;
    private int webWidth;
    private int imageSize;
    private int webCloseSize;
    /**
     * Web page size in reference units, set by bind; 640 by 100 unless the entry gives a positive
     * width and height.
     */
    private int videoWidth;
    private int videoHeight;
    // true when the price line shows the description instead of a price
    private boolean showDescription;

    public WatchingAdView(Context context) {
        this(context, null);
    }

    public WatchingAdView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Inflates into this view first, because every findViewById below looks up children that
        // this call adds.
        LayoutInflater.from(context).inflate(R.layout.layout_ad_watching, this);
        this.webView = (WebView) findViewById(R.id.ad_watching_webview);
        AdQxunUtils.setupWebView(context, this.webView);
        this.closeView = findViewById(R.id.ad_watching_web_close);
        this.imageView = (ImageView) findViewById(R.id.ad_watching_image);
        this.titleBackground = findViewById(R.id.ad_watching_title_bg);
        this.titleView = (TextView) findViewById(R.id.ad_watching_title);
        this.priceView = (TextView) findViewById(R.id.ad_watching_price);
        this.closeButton = (TextView) findViewById(R.id.ad_watching_close);
        this.buyButton = (TextView) findViewById(R.id.ad_watching_button);
        this.showDescription = false;
    }

    /**
     * Turns design numbers on a 1080-high canvas into pixels as parentHeight * n / 1080 with
     * integer division; e.g. parentHeight 540 gives webWidth 540*663/1080 = 331 and webHeight 92.
     * It branches on the web view's visibility, so bind must set the mode before measuring.
     */
    private void computeLayout() {
        if (this.webView.getVisibility() == View.VISIBLE) {
            // Web mode needs only the page size and the close square; e.g. 640 by 100 at height
            // 540 gives 320 by 50 with a 30-pixel square.
            this.webWidth = (this.parentHeight * this.videoWidth) / 1080;
            this.webHeight = (this.parentHeight * this.videoHeight) / 1080;
            this.webCloseSize = (this.parentHeight * 60) / 1080;
            return;
        }
        // In image mode webWidth and webHeight are also the whole view's size, 663 by 185 units,
        // the same height as the square image.
        this.webWidth = (this.parentHeight * 663) / 1080;
        this.webHeight = (this.parentHeight * 185) / 1080;
        this.imageSize = (this.parentHeight * 185) / 1080;
        this.headerHeight = (this.parentHeight * 120) / 1080;
        this.headerWidth = (this.parentHeight * 570) / 1080;
        int titleLeftPadding = (this.parentHeight * 105) / 1080;
        int titleRightPadding = (this.parentHeight * 10) / 1080;
        float roundSize = (float) this.headerHeight;
        GradientDrawable gradientDrawable = new GradientDrawable();
        // Shape 0 is GradientDrawable.RECTANGLE; a corner radius as large as the header height
        // rounds its ends completely.
        gradientDrawable.setShape(0);
        gradientDrawable.setColor(getContext().getResources().getColor(R.color.ad_watching_header_bg_color));
        gradientDrawable.setCornerRadius(roundSize);
        this.titleBackground.setBackgroundDrawable(gradientDrawable);
        float titleTextSize = ((float) (this.parentHeight * 40)) / 1080.0f;
        // Title and price share this width; the 105-unit left padding clears the roughly 92-unit
        // stretch where the image overlaps the header's left end.
        int textWidth = (this.headerWidth - titleLeftPadding) - titleRightPadding;
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        // AT_MOST lets short text measure narrower and UNSPECIFIED height reports the height the
        // text needs at that width; only the height is kept, and the width is forced to textWidth.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(textWidth, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        this.titleView.measure(widthSpec, heightSpec);
        this.titleWidth = textWidth;
        this.titleHeight = this.titleView.getMeasuredHeight();
        int priceOverlap = 0;
        if (this.priceView.getVisibility() == View.VISIBLE) {
            // priceOverlap pulls the price line up into the title's lower edge; description text
            // gets a smaller overlap, a smaller size and a normal typeface (style 0), while a
            // price is bold (style 1).
            priceOverlap = this.showDescription ? (this.parentHeight * 6) / 1080 : (this.parentHeight * 8) / 1080;
            float priceTextSize = ((float) ((this.showDescription ? 34 : 44) * this.parentHeight)) / 1080.0f;
            this.priceView.setTypeface(null, this.showDescription ? 0 : 1);
            this.priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, priceTextSize);
            this.priceView.measure(widthSpec, heightSpec);
            this.priceWidth = textWidth;
            this.priceHeight = this.priceView.getMeasuredHeight();
        } else {
            // A gone price adds no height, so the centring formula below counts only the title.
            this.priceHeight = 0;
        }
        float roundSize2 = (float) ((this.parentHeight * 20) / 1080);
        GradientDrawable gradientDrawable2 = new GradientDrawable();
        gradientDrawable2.setShape(0);
        gradientDrawable2.setColor(getContext().getResources().getColor(R.color.ad_watching_close_bg_color));
        // Radii go in x,y pairs for top-left, top-right, bottom-right and bottom-left, so close
        // rounds only its bottom-left and buy, below, only its bottom-right, making the two read
        // as one bar.
        gradientDrawable2.setCornerRadii(new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, roundSize2, roundSize2});
        this.closeButton.setBackgroundDrawable(gradientDrawable2);
        GradientDrawable gradientDrawable3 = new GradientDrawable();
        gradientDrawable3.setShape(0);
        gradientDrawable3.setColor(getContext().getResources().getColor(R.color.ad_watching_buy_bg_color));
        gradientDrawable3.setCornerRadii(new float[]{0.0f, 0.0f, 0.0f, 0.0f, roundSize2, roundSize2, 0.0f, 0.0f});
        this.buyButton.setBackgroundDrawable(gradientDrawable3);
        float buttonTextSize = ((float) (this.parentHeight * 36)) / 1080.0f;
        this.closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
        this.closeWidth = (this.parentHeight * 190) / 1080;
        this.closeHeight = (this.parentHeight * 55) / 1080;
        this.buyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
        // Both buttons share one size, 190 by 55 units.
        this.buyWidth = this.closeWidth;
        this.buyHeight = this.closeHeight;
        this.imageRect.left = 0;
        this.imageRect.right = this.imageRect.left + this.imageSize;
        this.imageRect.top = 0;
        this.imageRect.bottom = this.imageRect.top + this.imageSize;
        // The header starts at the image's horizontal centre, so the image overlaps the header's
        // left end.
        this.headerRect.left = (this.imageRect.left + this.imageRect.right) / 2;
        this.headerRect.right = this.headerRect.left + this.headerWidth;
        this.headerRect.top = this.imageRect.top + ((this.parentHeight * 10) / 1080);
        this.headerRect.bottom = this.headerRect.top + this.headerHeight;
        this.titleRect.left = this.headerRect.left + titleLeftPadding;
        this.titleRect.right = this.titleRect.left + this.titleWidth;
        // Centres the title plus the raised price inside the header; e.g. at height 1080 with
        // header 120, title 47, price 59 and overlap 8, (120-47-59+8)/2 = 11 gives title 11..58,
        // price 50..109 and an 11-pixel gap below.
        this.titleRect.top = this.headerRect.top + (((this.headerHeight - this.titleHeight) - this.priceHeight) + priceOverlap) / 2;
        this.titleRect.bottom = this.titleRect.top + this.titleHeight;
        this.priceRect.left = this.titleRect.left;
        this.priceRect.right = this.priceRect.left + this.priceWidth;
        this.priceRect.top = this.titleRect.bottom - priceOverlap;
        this.priceRect.bottom = this.priceRect.top + this.priceHeight;
        // Buttons sit under the header, with buy's right edge 77 units from the view's right and
        // close directly to its left; at 1080 the header ends at 10+120 = 130 and the buttons at
        // 185, the full view height.
        this.buyRect.right = this.webWidth - ((this.parentHeight * 77) / 1080);
        this.buyRect.left = this.buyRect.right - this.buyWidth;
        this.buyRect.top = this.headerRect.bottom;
        this.buyRect.bottom = this.buyRect.top + this.buyHeight;
        this.closeRect.right = this.buyRect.left;
        this.closeRect.left = this.closeRect.right - this.closeWidth;
        this.closeRect.top = this.headerRect.bottom;
        this.closeRect.bottom = this.closeRect.top + this.closeHeight;
    }

    private static void measureExactly(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    private static void layoutView(View view, Rect rect) {
        view.layout(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * One listener serves both the image-mode close button and the web-mode close square; the buy
     * button gets none here.
     */
    public void setActionListener(OnClickListener onClickListener) {
        this.closeButton.setOnClickListener(onClickListener);
        this.closeView.setOnClickListener(onClickListener);
    }

    public void setWebViewClient(WebViewClient webViewClient) {
        this.webView.setWebViewClient(webViewClient);
    }

    /**
     * A non-empty webLink selects web mode and hides every image-mode child. Otherwise image mode
     * shows the name, the price or else the description, and the button text. A null entry shows
     * image mode with the default image and empty texts.
     */
    public void bind(ApiWatchingResult.DataBean dataBean) {
        if (dataBean != null) {
            if (!TextUtils.isEmpty(dataBean.webLink)) {
                this.webView.setVisibility(View.VISIBLE);
                this.closeView.setVisibility(View.VISIBLE);
                this.webView.loadUrl(dataBean.webLink);
                // If either dimension is missing or not positive, both fall back to 640 by 100.
                if (dataBean.width <= 0 || dataBean.height <= 0) {
                    this.videoWidth = 640;
                    this.videoHeight = 100;
                } else {
                    this.videoWidth = dataBean.width;
                    this.videoHeight = dataBean.height;
                }
                this.imageView.setVisibility(View.INVISIBLE);
                this.titleBackground.setVisibility(View.INVISIBLE);
                this.titleView.setVisibility(View.INVISIBLE);
                this.priceView.setVisibility(View.INVISIBLE);
                this.closeButton.setVisibility(View.INVISIBLE);
                this.buyButton.setVisibility(View.INVISIBLE);
            } else {
                this.webView.setVisibility(View.INVISIBLE);
                this.closeView.setVisibility(View.INVISIBLE);
                this.imageView.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(dataBean.imageUrl, this.imageView, R.drawable.ad_watching_default);
                this.titleBackground.setVisibility(View.VISIBLE);
                this.titleView.setVisibility(View.VISIBLE);
                this.titleView.setText(dataBean.name);
                if (!TextUtils.isEmpty(dataBean.price)) {
                    this.priceView.setVisibility(View.VISIBLE);
                    this.priceView.setText(dataBean.price);
                    // showDescription switches computeLayout between price styling and the smaller
                    // description styling.
                    this.showDescription = false;
                } else if (!TextUtils.isEmpty(dataBean.description)) {
                    this.priceView.setVisibility(View.VISIBLE);
                    this.priceView.setText(dataBean.description);
                    this.showDescription = true;
                } else {
                    // With neither price nor description the line is GONE, and computeLayout,
                    // onMeasure and onLayout then give the title the whole header.
                    this.priceView.setVisibility(View.GONE);
                }
                this.closeButton.setVisibility(View.VISIBLE);
                this.buyButton.setVisibility(View.VISIBLE);
                this.buyButton.setText(dataBean.buttonName);
            }
        } else {
            this.webView.setVisibility(View.INVISIBLE);
            this.closeView.setVisibility(View.INVISIBLE);
            this.imageView.setVisibility(View.VISIBLE);
            this.titleBackground.setVisibility(View.VISIBLE);
            this.titleView.setVisibility(View.VISIBLE);
            this.priceView.setVisibility(View.VISIBLE);
            this.closeButton.setVisibility(View.VISIBLE);
            this.buyButton.setVisibility(View.VISIBLE);
            this.imageView.setImageResource(R.drawable.ad_watching_default);
            this.titleView.setText("");
            this.priceView.setText("");
            this.buyButton.setText("");
        }
        // Visibility and text changes alter sizes, so clearing the cached height makes the next
        // onMeasure rerun computeLayout; when it is already 0, the next measure with a positive
        // height recomputes anyway.
        if (this.parentHeight > 0) {
            this.parentHeight = 0;
            requestLayout();
        }
    }

    public void setCloseText(String str) {
        this.closeButton.setText(str);
    }

    @Override //android.view.ViewGroup
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Web mode puts the page at the top-left and the close square in its top-right corner;
        // e.g. 320 by 50 with a 30-pixel square starting at x = 290.
        if (this.webView.getVisibility() == View.VISIBLE) {
            this.webView.layout(0, 0, this.webWidth, this.webHeight);
            this.closeView.layout(this.webWidth - this.webCloseSize, 0, this.webWidth, this.webCloseSize);
            return;
        }
        layoutView(this.imageView, this.imageRect);
        layoutView(this.titleBackground, this.headerRect);
        if (this.priceView.getVisibility() == View.VISIBLE) {
            layoutView(this.titleView, this.titleRect);
            layoutView(this.priceView, this.priceRect);
        } else {
            // Without a price line the title fills the header's full height, matching the
            // headerHeight it was measured with in onMeasure.
            this.titleView.layout(this.titleRect.left, this.headerRect.top, this.titleRect.right, this.headerRect.bottom);
        }
        layoutView(this.closeButton, this.closeRect);
        layoutView(this.buyButton, this.buyRect);
    }

    @Override //android.view.View
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View view;
        int height;
        int width;
        // Only the height spec drives sizing; the width spec is ignored and the view always
        // reports webWidth by webHeight.
        int size = View.MeasureSpec.getSize(heightMeasureSpec);
        // Recomputing only on a height change lets repeated measure passes reuse the cached sizes
        // and Rects.
        if (this.parentHeight != size) {
            this.parentHeight = size;
            computeLayout();
        }
        if (this.webView.getVisibility() == View.VISIBLE) {
            view = this.webView;
            width = this.webWidth;
            height = this.webHeight;
        } else {
            measureExactly(this.imageView, this.imageSize, this.imageSize);
            measureExactly(this.closeButton, this.closeWidth, this.closeHeight);
            measureExactly(this.buyButton, this.buyWidth, this.buyHeight);
            measureExactly(this.titleBackground, this.headerWidth, this.headerHeight);
            // The last child measured depends on the mode: the web view, the price line (with the
            // title measured just above), or the title stretched to header height.
            if (this.priceView.getVisibility() == View.VISIBLE) {
                measureExactly(this.titleView, this.titleWidth, this.titleHeight);
                view = this.priceView;
                width = this.priceWidth;
                height = this.priceHeight;
            } else {
                view = this.titleView;
                width = this.titleWidth;
                height = this.headerHeight;
            }
        }
        measureExactly(view, width, height);
        setMeasuredDimension(this.webWidth, this.webHeight);
    }
}
