/*
 * Shows a progress bar with a line of text under it, the pair centred in whatever space the view
 * is given. The children come from an inflated layout. onMeasure lets each child take its own size
 * up to the view's, and onLayout then stacks them using those measured sizes, so measuring must
 * come before layout.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sysato.tvbox.R;

public class StateLoadingView extends ViewGroup {

    public ProgressBar progressBar;

    public TextView  infoText;

    public StateLoadingView(Context context) {
        this(context, null);
    }

    public StateLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating with this as the root attaches the layout's children to this group, which is
        // why findViewById below finds them.
        LayoutInflater.from(context).inflate(R.layout.state_loading_view, this);
        progressBar = (ProgressBar) findViewById(R.id.loading_progress);
        infoText = (TextView) this.findViewById(R.id.loading_info);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        int progressWidth = progressBar.getMeasuredWidth();
        int progressHeight = progressBar.getMeasuredHeight();

        int infoWidth = infoText.getMeasuredWidth();
        int infoHeight = infoText.getMeasuredHeight();

        // Centres the combined height of both children: for a 1080 px high view, a 100 px bar and
        // 40 px text, the bar's top is (1080 - 100 - 40) / 2 = 470 and the text starts at 570.
        int progressTop = (height - progressHeight - infoHeight) / 2;
        int progressLeft = (width - progressWidth) / 2;
        progressBar.layout(progressLeft, progressTop, progressLeft + progressWidth, progressTop + progressHeight);

        int infoLeft = (width - infoWidth) / 2;
        int infoTop = progressTop + progressHeight;
        infoText.layout(infoLeft, infoTop, infoLeft + infoWidth, infoTop + infoHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Children take their own size, at most the view's: an exact spec would stretch each over
        // the whole view.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.AT_MOST);
        progressBar.measure(childWidthSpec, childHeightSpec);
        infoText.measure(childWidthSpec, childHeightSpec);

        // The view takes the full size of both specs whatever their mode, so a wrap_content parent
        // still gives it all the space on offer.
        setMeasuredDimension(viewWidth, viewHeight);
    }
}
