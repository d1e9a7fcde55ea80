/*
 * A launcher tile that stacks a background image, a caption strip laid over the image, a caption
 * below the image and a corner badge, all sized as fractions of the screen width according to a
 * view type. Callers set the type, title, image and badge URLs through the menu-item setters.
 * onMeasure then picks the image size and which captions show for that type, and onLayout places
 * the children from those stored sizes. onSizeChanged builds a rounded-rectangle path that
 * dispatchDraw uses to mask the children. The inset on every side comes from the padding of the
 * selection background drawable.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tvbox.R;
import com.bravovio.imagecache.ImageLoader;

public class ExpandItemView extends BaseMenuItemView {

    public static final int EXPAND_VIEW_TYPE_LONG = 1;
    public static final int EXPAND_VIEW_TYPE_NORMAL = 2;
    public static final int EXPAND_VIEW_TYPE_VERTICAL = 3;
    public static final int EXPAND_VIEW_TYPE_CIRCLE = 4;
    private static final String TAG = "ExpandItemView";
    private TextView mSubtitleView;
    private ImageView mBgView;
    private View mTitleView;
    public ImageView mSuperscriptView;
    private TextView mBottomTitleView;
    private Rect mTitleViewRect;
    private Rect mBgViewRect;
    private Rect mBottomTitleViewRect;
    private RectF mRectF;
    private int mBgViewWidth;
    private int mBgViewHeight;
    private int mTitleViewWidth;
    private int mTitleViewHeight;
    private int mBottomTitleViewWidth;
    private int mBottomTitleViewHeight;
    private int mPadding;
    private int mScreenWidth;
    private int mScreenHeight;
    private int mSuperscriptWidth;
    private int mSuperscriptHeight;
    private Rect mSuperscriptRect;
    private int mViewWidth;
    private int mViewHeight;
    private int mBgPadding;
    private int mPosition;
    private int mType;
    private Path mPath;
    private Paint mPaint;
    /**
     * The eight values are the x and y radii of each of the four corners, in pixels, in the form
     * Path.addRoundRect takes.
     */
    private float[] mRadii = new float[]{8.0f, 8.0f, 8.0f, 8.0f, 8.0f, 8.0f, 8.0f, 8.0f};

    public ExpandItemView(Context context) {
        this(context, null);
    }

    /**
     * The chained constructor sets mType to -1, so the type is assigned after it returns in order
     * to replace that default.
     */
    public ExpandItemView(Context context, int type) {
        this(context, null);
        mType = type;
    }

    public ExpandItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mType = -1;
        setBackgroundResource(R.drawable.launcher_item_select_bg);
        Rect padding = new Rect();
        // The left padding of the selection drawable becomes the inset on all four sides, leaving
        // room for its frame around the content.
        getBackground().getPadding(padding);
        mBgPadding = padding.left;
        setPadding(mBgPadding, mBgPadding, mBgPadding, mBgPadding);
        initView(context);
        initRect();
        initPath();
    }

    private void initParams() {
        mScreenWidth = getResources().getDisplayMetrics().
                widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().
                heightPixels;
        // On a 1920-pixel-wide screen, mPadding is 1920*20/1080 = 35 and the badge height is 70.
        mPadding = mScreenWidth * 20 / 1080;
        mSuperscriptHeight = mScreenWidth * 70 / 1920;
    }

    private void initPath() {
        mPath = new Path();
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    private void initRect() {
        mTitleViewRect = new Rect();
        mBgViewRect = new Rect();
        mBottomTitleViewRect = new Rect();
        mRectF = new RectF();
        mSuperscriptRect = new Rect();
    }

    private void initView(Context context) {
        // mTitleView is the inflated container and mSubtitleView is the text inside it; different
        // methods toggle the visibility of each.
        mTitleView = LayoutInflater.from(context).inflate(R.layout.launcher_item_tips_layout, null);
        mSubtitleView = (TextView) mTitleView.findViewById(R.id.item_subtitle);
        mSubtitleView.setTextSize(px2sp(23));
        mBgView = new ImageView(context);
        mBgView.setScaleType(ImageView.ScaleType.FIT_XY);
        mBgView.setBackgroundDrawable(getResources().getDrawable(R.drawable.default_item_image));
        mBottomTitleView = new TextView(context);
        mBottomTitleView.setTextColor(Color.WHITE);
        mBottomTitleView.setGravity(Gravity.CENTER);
        mBottomTitleView.setTextSize(px2sp(29));
        mBottomTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mSuperscriptView = new ImageView(context);
        mSuperscriptView.setScaleType(ImageView.ScaleType.FIT_END);

        addView(mBgView);
        addView(mTitleView);
        addView(mBottomTitleView);
        addView(mSuperscriptView);
    }

    public void setBg(Drawable bg) {
        mBgView.setImageDrawable(bg);
    }

    @Override
    public void setBgUrl(String bgUrl) {
        setBgImage(bgUrl);
    }

    @Override
    public void setIndex(int position) {
        mPosition = position;
    }

    @Override
    public void setSuperscript(String superScriptUrl) {
        setSuperscriptUrl(superScriptUrl);
    }

    @Override
    public void setSelected(boolean b) {
        // A selected tile shows the bottom caption as black text on white.
        super.setSelected(b);
        if (b) {
            mBottomTitleView.setTextColor(Color.BLACK);
            mBottomTitleView.setBackgroundColor(Color.WHITE);
        } else {
            mBottomTitleView.setTextColor(Color.WHITE);
            mBottomTitleView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void setTitle(String title) {
        // Both captions get the same text; onMeasure later decides from the view type which of
        // them actually shows.
        setEmbedTitle(title);
        setBottomTitle(title);
    }

    @Override
    public void setTitle(String[] title) {

    }

    @Override
    public void setType(int type) {
        setViewType(type);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses the sizes stored by the last onMeasure. Every rect is in this view's coordinates
        // and offset by mBgPadding.
        super.onLayout(changed, l, t, r, b);
        mBgViewRect.left = mBgPadding;
        mBgViewRect.right = mBgViewRect.left + mBgViewWidth;
        mBgViewRect.top = mBgPadding;
        mBgViewRect.bottom = mBgViewRect.top + mBgViewHeight;

        layoutView(mBgView, mBgViewRect);

        mTitleViewRect.left = mBgPadding;
        mTitleViewRect.right = mTitleViewRect.left + mBgViewWidth;
        mTitleViewRect.bottom = mBgViewRect.bottom;
        // The caption strip ends at the image's bottom edge and overlays it, with a rect as tall
        // as its measured height plus mBgPadding.
        mTitleViewRect.top = mTitleViewRect.bottom - mTitleViewHeight - mBgPadding;

        layoutView(mTitleView, mTitleViewRect);

        mBottomTitleViewRect.left = mBgPadding;
        mBottomTitleViewRect.right = mBottomTitleViewRect.left + mBgViewWidth;
        // The bottom caption sits directly below the image, which is why mViewHeight adds
        // mBottomTitleViewHeight.
        mBottomTitleViewRect.top = mBgViewRect.bottom;
        mBottomTitleViewRect.bottom = mBottomTitleViewRect.top + mBottomTitleViewHeight;

        mBottomTitleView.setGravity(Gravity.CENTER);
        layoutView(mBottomTitleView, mBottomTitleViewRect);

        // The badge is pinned to the top-right corner inside the inset, at the width it measured
        // in onMeasure.
        mSuperscriptRect.right = mViewWidth - mBgPadding;
        mSuperscriptRect.left = mSuperscriptRect.right - mSuperscriptWidth;
        mSuperscriptRect.top = mBgPadding;
        mSuperscriptRect.bottom = mSuperscriptRect.top + mSuperscriptHeight;

        layoutView(mSuperscriptView, mSuperscriptRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Display metrics are re-read on every pass, which restores mPadding before the type cases
        // may set it to zero.
        initParams();

        // The first pass at UNSPECIFIED finds the strip's natural size, and the second pins the
        // strip to exactly that size.
        mTitleView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mTitleViewWidth = mTitleView.getMeasuredWidth();
        mTitleViewHeight = mTitleView.getMeasuredHeight();
        mTitleView.measure(MeasureSpec.makeMeasureSpec(mTitleViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mTitleViewHeight, MeasureSpec.EXACTLY));


        mBottomTitleView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        mBottomTitleViewHeight = mBottomTitleView.getMeasuredHeight() + mPadding;

        // The badge takes its width from its own unconstrained measurement and is forced to
        // mSuperscriptHeight in height.
        measureView(mSuperscriptView);
        mSuperscriptWidth = mSuperscriptView.getMeasuredWidth();
        measureView(mSuperscriptView, mSuperscriptWidth, mSuperscriptHeight);

        // Sizes assume a 1920-wide reference, so on a 1280-wide screen the VERTICAL image is 166
        // by 200. Any other type, including the -1 default and EXPAND_VIEW_TYPE_CIRCLE, matches no
        // case. The image then keeps the size from the previous pass (zero on the first), and the
        // bottom caption keeps its measured height.
        switch (mType) {
            case EXPAND_VIEW_TYPE_LONG:
                mTitleView.setVisibility(View.GONE);
                mBottomTitleView.setVisibility(View.GONE);
                mBottomTitleViewHeight = 0;
                mPadding = 0;
                mBgViewWidth = (540 * mScreenWidth) / 1920;
                mBgViewHeight = (220 * mScreenWidth) / 1920;
                break;
            case EXPAND_VIEW_TYPE_NORMAL:
                // In NORMAL the strip shows only when a title was set, because setEmbedTitle
                // clears the text for an empty title.
                mTitleView.setVisibility(TextUtils.isEmpty(mSubtitleView.getText()) ? View.GONE : View.VISIBLE);
                mSubtitleView.setVisibility(View.VISIBLE);
                mBottomTitleView.setVisibility(View.GONE);
                mBottomTitleViewHeight = 0;
                mPadding = 0;
                mBgViewWidth = (400 * mScreenWidth) / 1920;
                mBgViewHeight = (240 * mScreenWidth) / 1920;
                break;
            case EXPAND_VIEW_TYPE_VERTICAL:
                mTitleView.setVisibility(View.GONE);
                mBottomTitleView.setVisibility(View.VISIBLE);
                mBgViewWidth = (250 * mScreenWidth) / 1920;
                mBgViewHeight = (300 * mScreenWidth) / 1920;
                break;
        }
        mBgView.measure(MeasureSpec.makeMeasureSpec(mBgViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mBgViewHeight, MeasureSpec.EXACTLY));
        mBottomTitleViewWidth = mBgViewWidth;
        mBottomTitleView.measure(MeasureSpec.makeMeasureSpec(mBottomTitleViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mBottomTitleViewHeight, MeasureSpec.EXACTLY));
        // The final size wraps the image, the bottom caption and the inset. A VERTICAL tile at
        // 1920 width, with a 10-pixel inset and a 40-pixel caption, is 270 by 360.
        mViewWidth = mBgViewWidth + mBgPadding * 2;
        mViewHeight = mBgViewHeight + mBottomTitleViewHeight + mBgPadding * 2;
        setMeasuredDimension(mViewWidth, mViewHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The mask covers the content area inside the padding, including the bottom caption.
        mRectF.left = getPaddingLeft();
        mRectF.top = getPaddingTop();
        mRectF.right = w - getPaddingRight();
        mRectF.bottom = h - getPaddingBottom();
        mPath.reset();
        mPath.addRoundRect(mRectF, mRadii, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn into an offscreen layer so that the DST_IN paint can erase everything
        // outside the rounded path. View.draw paints the background frame before dispatchDraw, so
        // the frame stays outside the mask.
        canvas.saveLayer(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), null,
                Canvas.MATRIX_SAVE_FLAG |
                        Canvas.CLIP_SAVE_FLAG |
                        Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                        Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                        Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        super.dispatchDraw(canvas);
        // With DST_IN, the opaque fill keeps layer pixels only where the path is painted.
        canvas.drawPath(mPath, mPaint);
        canvas.restore();
    }

    @Override
    public int getIndex() {
        return mPosition;
    }

    public int getBgPadding() {
        return mBgPadding;
    }

    private void setEmbedTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            mSubtitleView.setText(title);
            mSubtitleView.setVisibility(View.VISIBLE);
        } else {
            mSubtitleView.setText("");
            // An empty title hides the whole caption container, not just the text.
            mTitleView.setVisibility(View.GONE);
        }
    }

    private void setBottomTitle(String bottomTitle) {
        if (!TextUtils.isEmpty(bottomTitle)) {
            mBottomTitleView.setVisibility(View.VISIBLE);
            mBottomTitleView.setText(bottomTitle);
        } else {
            mBottomTitleView.setVisibility(View.GONE);
        }
    }

    private void setBgImage(String Url) {
        ImageLoader.loadImage(Url, mBgView, R.drawable.default_item_image);
    }

    private void setSuperscriptUrl(String superscriptUrl) {
        // An empty URL leaves the badge's visibility as it was; the badge is not hidden.
        if (!TextUtils.isEmpty(superscriptUrl)) {
            mSuperscriptView.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(superscriptUrl, mSuperscriptView, 0);
        }
    }

    private void setViewType(int type) {
        // Only stores the type; the sizes change at the next onMeasure.
        mType = type;
    }
}
