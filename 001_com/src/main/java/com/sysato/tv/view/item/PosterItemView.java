/*
 * A fixed-size poster tile: a background image on top, with either one wrapping title or a title
 * plus subtitle below it, all drawn inside a rounded-rectangle mask. onMeasure scales every size
 * from a 1920-pixel-wide design by the real screen width and ignores the parent's specs. onLayout
 * then stacks the children inside the background's padding, and onSizeChanged builds the mask path
 * that dispatchDraw applies. Selection flips the text panels between white-on-clear and
 * black-on-white, and a null tag blanks the tile.
 */
package com.sysato.tv.view.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tv.util.LogUtil;
import com.sysato.tvbox.R;
import com.bravovio.imagecache.ImageLoader;

public class PosterItemView extends BaseMenuItemView {
    private static final String TAG = "v";
    private ImageView bgImageView;
    private TextView titleView;
    private TextView subtitleView;

    private int screenWidth;
    private int screenHeight;
    private int measuredWidth;
    private int measuredHeight;
    private int imageWidth;
    private int imageHeight;
    private int titleWidth;
    private int titleHeight;
    private int subtitleWidth;
    private int subtitleHeight;
    private int cornerRadius;

    private Rect imageRect;
    private Rect titleRect;
    private Rect subtitleRect;

    private Paint maskPaint;
    private RectF clipRect;
    private Path clipPath;

    /**
     * Uniform inset taken from the selection background's padding, so the children sit inside
     * whatever frame that drawable draws.
     */
    private int bgPadding;
    private int index;
    // 设置圆角
    private float[] cornerRadii = new float[]{8, 8, 8, 8, 8, 8, 8, 8};
    public PosterItemView(Context context) {
        this(context, null);
    }

    public PosterItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PosterItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundResource(R.drawable.launcher_item_select_bg);
        Rect rect = new Rect();
        // getBackground() here depends on the setBackgroundResource call above; without it there
        // is no drawable to read padding from.
        getBackground().getPadding(rect);

        // Only the left padding is read, and it is used on all four sides.
        bgPadding = rect.left;
        setPadding(bgPadding, bgPadding, bgPadding, bgPadding);
        initViews(context);
        initRects();
        initPaint();
    }

    private void initRects() {
        imageRect = new Rect();
        titleRect = new Rect();
        clipRect = new RectF();
        subtitleRect = new Rect();
    }

    private void initViews(Context context) {
        bgImageView = new ImageView(context);
        bgImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        bgImageView.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.default_item_image));
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(px2sp(29));
        titleView.setEllipsize(TextUtils.TruncateAt.END);

        subtitleView = new TextView(context);
        subtitleView.setTextColor(Color.WHITE);
        subtitleView.setGravity(Gravity.CENTER);
        subtitleView.setTextSize(px2sp(29));
        subtitleView.setSingleLine();
        addView(bgImageView);
        addView(titleView);
        addView(subtitleView);
    }

    private void initPaint() {
        clipPath = new Path();
        maskPaint = new Paint();
        maskPaint.setColor(Color.WHITE);
        maskPaint.setAntiAlias(true);
        maskPaint.setStyle(Paint.Style.FILL);
        // DST_IN keeps the already drawn pixels only where this paint covers them, so the opaque
        // fill colour acts purely as a mask.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    private void readScreenSize() {
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        cornerRadius = 20 * screenWidth/1080;
    }

    private void setBgImage(String url) {
        // The third argument is the same default artwork that initViews sets as the image view's
        // background.
        ImageLoader.loadImage(url,bgImageView,R.drawable.default_item_image);
    }

    /**
     * Single-title mode hides the subtitle and lets the title wrap onto several centered lines
     * across the whole title area. A null text changes nothing, so the previous title and mode
     * stay.
     */
    private void setBottomTitle(String text) {
        if (text != null) {
            titleView.setVisibility(VISIBLE);
            subtitleView.setVisibility(GONE);
            titleView.setText(text);
            titleView.setGravity(Gravity.CENTER);
            titleView.setSingleLine(false);
        }
    }

    /**
     * Two-line mode pins the title to the top on one line and shows the subtitle beneath it. It
     * expects at least two entries: a shorter array throws ArrayIndexOutOfBoundsException at
     * texts[1]. A null array leaves the tile unchanged.
     */
    private void setBottomTitle(String[] texts) {
        if (texts != null) {
            titleView.setVisibility(VISIBLE);
            titleView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            titleView.setSingleLine();
            subtitleView.setVisibility(VISIBLE);
            titleView.setText(texts[0]);
            LogUtil.logMessage("download_tag","setBottomTitle: refrash data：" + texts[1]);
            subtitleView.setText(texts[1]);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw into an offscreen layer so the DST_IN path below cuts only their pixels.
        // The view background is drawn before dispatchDraw, so it stays outside the mask.
        canvas.saveLayer(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), null, Canvas.ALL_SAVE_FLAG);
        super.dispatchDraw(canvas);
        // mask the children to the rounded rectangle
        canvas.drawPath(clipPath, maskPaint);
        // Restoring composites the masked layer back onto the canvas.
        canvas.restore();
    }

    public int getBgPadding() {
        return bgPadding;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The image starts at the padding inset with the size stored by onMeasure, so onMeasure
        // must have run first.
        imageRect.left = bgPadding;
        imageRect.right = imageRect.left + imageWidth;
        imageRect.top = bgPadding;
        imageRect.bottom = imageRect.top + imageHeight;

        layoutView(bgImageView, imageRect);

        titleRect.left = bgPadding;
        titleRect.right = titleRect.left + titleWidth;
        // The title area begins exactly where the image ends, with no gap.
        titleRect.top = imageRect.bottom;
        titleRect.bottom = titleRect.top + titleHeight;
        layoutView(titleView, titleRect);

        subtitleRect.right = titleRect.right;
        subtitleRect.left = titleRect.left;
        subtitleRect.bottom = titleRect.bottom;
        // The subtitle shares the title's bottom edge and rises by its own height plus a gap of 5
        // pixels per 1920 of width. At 1920 wide that is 38 + 5 = 43, placing it in the lower part
        // of the 76-pixel title area while the top-aligned title fills the upper part.
        subtitleRect.top = subtitleRect.bottom - subtitleHeight - 5 * screenWidth / 1920;
        layoutView(subtitleView, subtitleRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // setMeasuredDimension below overwrites this result, so the parent's specs never affect
        // the size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        readScreenSize();

        // Each size is multiplied before dividing to keep integer precision; at 1280 wide the
        // title is 76*1280/1920 = 50 pixels high (50.67 truncated).
        titleHeight = 76 * screenWidth/1920;
        titleWidth = 250 * screenWidth/1920;
        titleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY));

        subtitleHeight = 38 * screenWidth/1920;
        subtitleWidth = 250 * screenWidth/1920;
        subtitleView.measure(MeasureSpec.makeMeasureSpec(subtitleWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(subtitleHeight, MeasureSpec.EXACTLY));

        imageWidth  = 250 * screenWidth/1920 ;
        imageHeight  = 300 * screenWidth/1920;
        bgImageView.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));
        // The total adds the padding on both sides. At 1920 wide with a 10-pixel inset this gives
        // 250+20 = 270 by 300+76+20 = 396.
        measuredWidth = imageWidth + bgPadding * 2;
        measuredHeight = imageHeight + titleHeight + bgPadding * 2;
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The mask covers the content area inside the padding, which is the image plus title area
        // that onLayout fills.
        clipRect.left = getPaddingLeft();
        clipRect.top = getPaddingTop();
        clipRect.right = w - getPaddingRight();
        clipRect.bottom = h - getPaddingBottom();
        // Reset first so that a size change replaces, rather than adds to, the previous rounded
        // rectangle.
        clipPath.reset();
        clipPath.addRoundRect(clipRect, cornerRadii, Path.Direction.CW);
    }

    public void setBg(Drawable drawable) {
        bgImageView.setImageDrawable(drawable);
    }

    @Override
    public void setBgUrl(String url) {
        setBgImage(url);
    }

    @Override
    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Selected shows black text on a white panel; otherwise the text is white on a transparent
        // panel.
        if (selected) {
            titleView.setTextColor(0xff000000);
            subtitleView.setTextColor(0xff000000);
            titleView.setBackgroundColor(0xffffffff);
            subtitleView.setBackgroundColor(0xffffffff);
        } else {
            titleView.setTextColor(0xffffffff);
            subtitleView.setTextColor(0xffffffff);
            titleView.setBackgroundColor(0x00000000);
            subtitleView.setBackgroundColor(0x00000000);
        }
    }

    @Override
    public void setSuperscript(String superscript) {
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        // A null tag marks an empty slot: the texts are cleared and the image is hidden with
        // INVISIBLE, so the tile keeps its size.
        if (tag == null) {
            titleView.setText("");
            subtitleView.setText("");
            bgImageView.setVisibility(INVISIBLE);
        } else {
            bgImageView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setTitle(String title) {
        setBottomTitle(title);
    }

    @Override
    public void setTitle(String[] title) {
        setBottomTitle(title);
    }

    @Override
    public void setType(int type) {

    }
}
