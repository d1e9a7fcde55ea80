/*
 * A round star tile: a CircleView fills a square whose side is 200/1920 of the screen width, with
 * a badge image in the top-right corner. onMeasure fixes both sizes, and onLayout places the
 * circle over the whole tile and the badge at its corner. The setters route the title and the
 * image URL into the CircleView's own children.
 */
package com.sysato.tv.view.item;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.sysato.tv.view.widget.CircleView;
import com.sysato.tvbox.R;
import com.bravovio.imagecache.ImageLoader;

public class StarItemView extends BaseMenuItemView {
    private CircleView mCircleView;
    private Context mContext;
    private int mPosition;
    private Rect mSuperscriptRect;
    private int mScreenWidth;
    private int mViewWidth;
    private int mViewHeight;
    private int mCircleViewWidth;
    private int mCircleViewHeight;
    public ImageView mSuperscriptView;
    private int mSuperscriptWidth;
    private int mSuperscriptHeight;

    public StarItemView(Context context) {
        super(context);
        mContext = context;
        initView();
        // Created after initView, but only onLayout reads it, and that runs later.
        mSuperscriptRect = new Rect();
    }

    private void initView() {
        mCircleView = new CircleView(mContext);
        addView(mCircleView);
        mSuperscriptView = new ImageView(mContext);
        mSuperscriptView.setScaleType(ImageView.ScaleType.FIT_END);
        addView(mSuperscriptView);
    }

    @Override
    public int getIndex() {

        return mPosition;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The circle fills the whole tile, with no inset.
        mCircleView.layout(0, 0, mViewWidth, mViewHeight);
        mSuperscriptRect.right = mViewWidth;
        mSuperscriptRect.left = mSuperscriptRect.right - mSuperscriptWidth;
        mSuperscriptRect.top = 0;
        mSuperscriptRect.bottom = mSuperscriptRect.top + mSuperscriptHeight;
        layoutView(mSuperscriptView, mSuperscriptRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        // The incoming measure specs are ignored; on a 1280-wide screen the tile is 133 pixels
        // square.
        mViewWidth = 200 * mScreenWidth / 1920;
        mViewHeight = 200 * mScreenWidth / 1920;

        mCircleViewWidth = mViewWidth;
        mCircleViewHeight = mViewHeight;
        measureView(mCircleView, mCircleViewWidth, mCircleViewHeight);

        mSuperscriptHeight = mScreenWidth * 70 / 1920;
        // The badge takes its width from its own unconstrained measurement, and its height is
        // forced to 70/1920 of the screen width.
        measureView(mSuperscriptView);
        mSuperscriptWidth = mSuperscriptView.getMeasuredWidth();
        measureView(mSuperscriptView, mSuperscriptWidth, mSuperscriptHeight);

        setMeasuredDimension(mViewWidth, mViewHeight);
    }

    @Override
    public void setBgUrl(String bgUrl) {
        // Loading is skipped when the CircleView has no background view.
        if (mCircleView.mBgView != null) {
            ImageLoader.loadImage(bgUrl, mCircleView.mBgView, R.drawable.default_item_image);
        }
    }

    @Override
    public void setIndex(int position) {
        mPosition = position;
    }

    @Override
    public void setSuperscript(String imageUrl) {
        // An empty URL leaves the badge as it was rather than hiding it.
        if (!TextUtils.isEmpty(imageUrl)) {
            mSuperscriptView.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(imageUrl, mSuperscriptView, 0);
        }
    }

    @Override
    public void setTitle(String title) {
        if (mCircleView.mTitleView != null) {
            mCircleView.mTitleView.setText(title);
        }
    }

    @Override
    public void setTitle(String[] title) {

    }

    @Override
    public void setType(int type) {

    }
}
