/*
 * Draws one row of a download list: icon, name and size on the left, a progress bar in the middle
 * and a status text on the right, all sized from the screen width. The constructor inflates the
 * children, computes fixed paddings and allocates rectangles; onMeasure ignores the parent's specs
 * and runs the compute and layout helpers in order, each reading values set by the ones before it,
 * and onLayout only applies the stored rectangles. setData fills the children from a download
 * record.
 */
package com.sysato.tv.view.item;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sysato.db.ApkDb.ApkDownloadInfo;
import com.sysato.tv.view.AvatarImageView;
import com.sysato.tvbox.R;
import com.bravovio.imagecache.ImageLoader;

import java.text.DecimalFormat;

public class DownloadItemView extends ViewGroup {

    private Context context;

    private View backgroundView;

    private ImageView iconView;

    private TextView titleView;

    private TextView sizeView;

    private ProgressBar progressView;

    private TextView stateView;

    private int screenWidth;

    private int viewWidth;
    private int viewHeight;

    private int itemWidth;
    private int itemHeight;

    private int iconWidth;
    private int iconHeight;

    private int titleWidth;
    private int titleHeight;

    private int sizeWidth;
    private int sizeHeight;

    private int progressWidth;
    private int progressHeight;

    private int paddingTop;
    private int paddingLeft;
    private int titleGap;
    private int rowWidth;
    private int stateWidth;
    private int stateMeasureWidth;
    private int stateHeight;

    private Rect backgroundRect;
    private Rect iconRect;
    private Rect titleRect;
    private Rect sizeRect;
    private Rect progressRect;
    private Rect stateRect;

    public DownloadItemView(Context context) {
        this(context, null);
    }

    public DownloadItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews(context);
        computeSizes();
        initRects();
    }

    private String getStatusText(int status) {
        // Codes 0 to 4 pick a string resource; any other status gives an empty string.
        switch (status) {
            case 0:
                return context.getString(R.string.download_apk_pause);
            case 1:
                return context.getString(R.string.download_apk_start);
            case 2:
                return context.getString(R.string.download_apk_finished);
            case 3:
                return context.getString(R.string.download_apk_failed);
            case 4:
                return context.getString(R.string.download_apk_invalid);
        }
        return "";
    }

    public static String formatSize(long size) {
        DecimalFormat df = new DecimalFormat("###.00");
        String fileSizeString;
        // Each step divides by 1024 and formats with two decimals; for example 1536 becomes
        // "1.50KB" and 5 * 1024 * 1024 becomes "5.00MB".
        if(size<1024){
            fileSizeString=size+"bytes";
        } else if(size<1024*1024){
            float temp=(float)size/1024;
            fileSizeString=df.format(temp)+"KB";
        } else if(size<1024*1024*1024){
            float temp=(float)size/1024/1024;
            fileSizeString=df.format(temp)+"MB";
        } else if(size>0){
            float temp=(float)size/1024/1024/1024;
            fileSizeString=df.format(temp)+"GB";
        }
        else{
            fileSizeString="error";
        }
        return fileSizeString;
    }

    private void initRects() {
        backgroundRect = new Rect();
        iconRect = new Rect();
        titleRect = new Rect();
        sizeRect = new Rect();
        progressRect = new Rect();
        stateRect = new Rect();
    }

    private void initViews(Context context) {
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        LayoutInflater.from(context).inflate(R.layout.download_item_view, this);
        backgroundView = findViewById(R.id.download_item_bg);

        // The icon is built in code rather than inflated and starts with the default icon until
        // setData loads one.
        iconView = new AvatarImageView(context, 8);
        iconView.setImageDrawable(getResources().getDrawable(R.drawable.default_icon));
        addView(iconView);

        titleView = (TextView) findViewById(R.id.download_item_title_view);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (screenWidth * 44 / 1920));
        sizeView = (TextView) findViewById(R.id.download_item_size);
        sizeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (screenWidth * 28 / 1920));

        progressView = (ProgressBar) findViewById(R.id.download_item_progress_view);

        stateView = (TextView) findViewById(R.id.download_item_state);
        stateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (screenWidth * 35 / 1920));
    }

    // Sizes are scaled from a 1920-pixel-wide design.
    private void computeSizes() {
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        paddingTop = screenWidth * 36 / 1920;
        paddingLeft = screenWidth * 28 / 1920;
        titleGap = screenWidth * 57 / 1920;
        rowWidth = screenWidth * 592 / 1920;
        stateWidth = screenWidth * 303 / 1920;
    }

    private void computeItemSize() {
        itemWidth = screenWidth * 1287 / 1920;
        // Depends on viewHeight, so onMeasure must set viewHeight before calling it.
        itemHeight = viewHeight - paddingTop;
    }

    private void computeIcon() {
        iconWidth = screenWidth * 121 / 1920;
        iconHeight = iconWidth;
    }

    private void computeTitle() {
        // With screenWidth 1920: 592 - 57 - 121 - 28 = 386, which needs iconWidth from computeIcon
        // first.
        titleWidth = rowWidth - titleGap - iconWidth - paddingLeft;
        titleHeight = itemHeight / 2;
    }

    private void computeSize() {
        sizeWidth = titleWidth;
        sizeHeight = titleHeight;
    }

    private void computeProgress() {
        // The bar takes the item width left after the text column and the status column; at 1920
        // that is 1287 - 592 - 303 = 392.
        progressWidth = itemWidth - rowWidth - stateWidth;
        progressHeight = screenWidth * 20 / 1920;
    }

    private void measureState() {
        stateMeasureWidth = stateWidth;
        // The status text is measured at its fixed width with unbounded height so layoutState can
        // centre it vertically.
        stateView.measure(
                MeasureSpec.makeMeasureSpec(stateMeasureWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        stateHeight = stateView.getMeasuredHeight();
    }

    private void layoutBackground() {
        // Centres the item horizontally; at 1920 the left edge is (1424 - 1287) / 2 = 68, top 36,
        // height 195 - 36 = 159.
        backgroundRect.left = (viewWidth - itemWidth) / 2;
        backgroundRect.right = backgroundRect.left + itemWidth;
        backgroundRect.top = paddingTop;
        backgroundRect.bottom = backgroundRect.top + itemHeight;
    }

    private void layoutIcon() {
        iconRect.left = backgroundRect.left + paddingLeft;
        iconRect.right = iconRect.left + iconWidth;
        iconRect.top = screenWidth * 22 / 1920;
        iconRect.bottom = iconRect.top + iconHeight;
    }

    private void layoutTitle() {
        titleRect.left = iconRect.right + titleGap;
        titleRect.right = titleRect.left + titleWidth;
        titleRect.top = backgroundRect.top;
        titleRect.bottom = titleRect.top + titleHeight;
    }

    private void layoutSize() {
        sizeRect.top = titleRect.bottom;
        sizeRect.bottom = sizeRect.top + sizeHeight;
        sizeRect.left = titleRect.left;
        sizeRect.right = sizeRect.left + sizeWidth;
    }

    private void layoutProgress() {
        // Centres the bar in the item; at 1920 the top is (159 - 20) / 2 + 36 = 105.
        progressRect.top = (itemHeight - progressHeight) / 2 + paddingTop;
        progressRect.bottom = progressRect.top + progressHeight;
        progressRect.left = rowWidth + backgroundRect.left;
        progressRect.right = progressRect.left + progressWidth;
    }

    private void layoutState() {
        // Starts where the bar ends and runs to the item's right edge.
        stateRect.left = progressRect.right;
        stateRect.right = backgroundRect.right;
        stateRect.top = backgroundRect.top + (itemHeight - stateHeight) / 2;
        stateRect.bottom = backgroundRect.bottom;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        backgroundView.layout(backgroundRect.left, backgroundRect.top, backgroundRect.right, backgroundRect.bottom);
        iconView.layout(iconRect.left, iconRect.top, iconRect.right, iconRect.bottom);
        titleView.layout(titleRect.left, titleRect.top, titleRect.right, titleRect.bottom);
        sizeView.layout(sizeRect.left, sizeRect.top, sizeRect.right, sizeRect.bottom);
        progressView.layout(progressRect.left, progressRect.top, progressRect.right, progressRect.bottom);
        stateView.layout(stateRect.left, stateRect.top, stateRect.right, stateRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row size always comes from the screen width, whatever the parent asks for.
        int newHeight = screenWidth * 195 / 1920;
        int newWidth = screenWidth * 1200 / 1920;
        if (newHeight != viewHeight || newWidth != viewWidth) {
            viewHeight = newHeight;
            viewWidth = screenWidth * 1424 / 1920;
            // Order matters: item size, then icon, title, size, progress and state measurement,
            // then the layout rects, each reading the fields set by the steps before it.
            computeItemSize();
            computeIcon();
            computeTitle();
            computeSize();
            computeProgress();
            measureState();
            layoutBackground();
            layoutIcon();
            layoutTitle();
            layoutSize();
            layoutProgress();
            layoutState();
        }
        setMeasuredDimension(viewWidth, viewHeight);
    }

    public void setData(ApkDownloadInfo info) {
        titleView.setText(info.name);
        sizeView.setText(formatSize(info.totalSize));
        stateView.setText(getStatusText(info.status));
        ImageLoader.loadImage(info.iconUrl, iconView, R.drawable.default_item_image);
        // For 50 of 200 bytes p is 0.25, giving 25; when nothing is downloaded the ternary gives 0
        // without using p.
        float p = (float)info.downloadedSize / info.totalSize;
        int progress = info.downloadedSize == 0L ? 0 : (int) (p * 100.0F);
        progressView.setProgress(progress);
        // Status 2 means the download has finished.
        if (info.status == 2) {
            progressView.setProgress(100);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // The title gets the state before the row itself.
        titleView.setSelected(selected);
        super.setSelected(selected);
    }
}
