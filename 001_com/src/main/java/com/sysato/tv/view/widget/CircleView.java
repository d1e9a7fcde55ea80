/*
 * Shows a menu item whose inflated image-and-title layout is clipped to a circle, with a white
 * ring drawn when the item is selected. onMeasure makes the view a square sized from a 200-pixel
 * design on a 1920-pixel-wide screen. onSizeChanged builds the circle paths from that size and the
 * padding. dispatchDraw then draws the children into an offscreen layer, strokes the ring if
 * needed, and masks the layer with the filled circle. setSelected changes the stroke width and
 * title colors that the next draw uses.
 */
package com.sysato.tv.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tv.view.item.BaseMenuItemView;
import com.sysato.tvbox.R;
import com.bravovio.imagecache.ImageLoader;

public class CircleView extends BaseMenuItemView {

    private static final String TAG = "CircleView";
    private Context mContext;
    private Paint mPaint;
    /**
     * Filled circle used as the DST_IN mask; circles are added to it in onSizeChanged.
     */
    private Path mPath;
    private Path mStrokePath;

    public ImageView mBgView;
    public TextView mTitleView;
    private View mCircleView;

    private int mViewHeight;
    private int mViewWidth;
    /**
     * Zero means no ring is drawn; setSelected sets it.
     */
    private int mStrokeWidth;

    /**
     * Set in onMeasure; before the first measure it is 0, so setSelected then computes a ring
     * width of 0.
     */
    private int mScreenWidth;


    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initView();
        initPath();
    }

    private void initPath() {
        mPath = new Path();
        mStrokePath = new Path();
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        // Starts in mask mode; dispatchDraw switches to stroke mode and back on every draw.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    private void initView() {
        mCircleView = LayoutInflater.from(mContext).inflate(R.layout.circle_view, null, false);
        mBgView = (ImageView) mCircleView.findViewById(R.id.bg_view);
        mTitleView = (TextView) mCircleView.findViewById(R.id.title_view);
        mTitleView.setTextSize(px2sp(23));
        // The child is positioned by hand in onLayout rather than by the parent's own layout.
        addView(mCircleView);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Compositing into a separate layer keeps the DST_IN mask from erasing pixels that other
        // views drew beneath this one; restore merges the clipped layer back.
        canvas.saveLayer(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

        super.dispatchDraw(canvas);

        // The ring is drawn before the mask, and the stroke is centered on the circle's edge, so
        // its outer half is cut away; a width of 10 leaves 5 pixels visible inside the circle.
        if (mStrokeWidth > 0) {
            // The mask mode must be cleared, or the ring would act as a mask instead of being
            // painted.
            mPaint.setXfermode(null);
            mPaint.setStrokeWidth(mStrokeWidth);
            mPaint.setColor(Color.WHITE);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(mStrokePath, mPaint); // 画边框
        }
        // DST_IN keeps the layer only where the filled circle is opaque, which erases the square
        // corners.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mPaint.setStrokeWidth(0);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(mPath, mPaint);//裁剪
        canvas.restore();
    }


    @Override
    public int getIndex() {
        return 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Ignores the given bounds and places the child at the origin with the size computed in
        // onMeasure.
        mCircleView.layout(0,0,mViewWidth, mViewHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mScreenWidth = getResources().getDisplayMetrics().widthPixels;

        // Multiplying before dividing avoids 200 / 1920 truncating to 0; on a 1280-pixel screen
        // this gives 256000 / 1920 = 133. The parent's measure specs do not change the size.
        mViewWidth = 200 * mScreenWidth / 1920;
        mViewHeight = 200 * mScreenWidth / 1920;

        mCircleView.measure(MeasureSpec.makeMeasureSpec(mViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mViewHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(mViewWidth, mViewHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        RectF bound = new RectF();
        bound.left = getPaddingLeft();
        bound.top = getPaddingTop();
        bound.right = w - getPaddingRight();
        bound.bottom = h - getPaddingBottom();
        // The radius is half the shorter side of the padded box, but the center is the view's
        // center; for w = h = 133 with no padding, the radius is 66.5 and the center is (66, 66).
        float radius = bound.width() >= bound.height() ? bound.height() / 2 : bound.width() / 2;
        PointF center = new PointF(w / 2, h / 2);
        mPath.addCircle(center.x, center.y, radius, Path.Direction.CW);
        mStrokePath.addCircle(center.x, center.y, radius, Path.Direction.CW);
    }

    @Override
    public void setBgUrl(String bgUrl) {
        ImageLoader.loadImage(bgUrl, mBgView,R.drawable.default_item_image);
    }

    @Override
    public void setIndex(int index) {

    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if(selected) {
            // Scaled like the size: 10 on a 1920 screen, and 12800 / 1920 = 6 on a 1280 screen.
            mStrokeWidth = 10 * mScreenWidth /1920;
            // The stroke width is already set before this early return.
            if(mTitleView == null) return;
            mTitleView.setBackgroundColor(Color.WHITE);
            mTitleView.setTextColor(Color.BLACK);
        } else {
            mStrokeWidth = 0;
            if(mTitleView == null) return;
            mTitleView.setBackgroundColor(getResources().getColor(R.color.half_black));
            mTitleView.setTextColor(Color.WHITE);
        }
    }

    @Override
    public void setSuperscript(String text) {

    }

    @Override
    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    @Override
    public void setTitle(String[] title) {

    }

    @Override
    public void setType(int type) {

    }
}
