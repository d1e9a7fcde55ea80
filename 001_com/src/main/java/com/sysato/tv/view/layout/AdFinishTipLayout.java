/*
 * Holds the end-of-ad tip screen: a top strip with the tip text and a countdown timer, replay and
 * next images, and a content area, all inflated from one layout resource. initViews runs in the
 * constructor and looks up each child once, so callers can reach them through the public fields.
 * layoutViews must be called afterwards with the target screen size. It then sizes these children
 * in proportion to a 1980×1080 reference.
 */
package com.sysato.tv.view.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysato.tvbox.R;

public class AdFinishTipLayout extends LinearLayout {
    public RelativeLayout topPart;
    public TextView tipView;
    public TextView timerView;
    public ImageView replayView;
    public ImageView nextView;
    public LinearLayout contentLayout;
    public AdFinishTipLayout(Context context) {
        this(context, null);
    }

    public AdFinishTipLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating with this as the root attaches the layout's children directly to this
        // LinearLayout, so the findViewById calls below search them.
        LayoutInflater.from(context).inflate(R.layout.activity_ad_finish_tip, this);
        topPart = (RelativeLayout) findViewById(R.id.top_part);
        tipView = (TextView) findViewById(R.id.ad_tip);
        timerView = (TextView) findViewById(R.id.timer_ad);
        replayView = (ImageView) findViewById(R.id.ad_replay);
        nextView = (ImageView) findViewById(R.id.ad_next);
        contentLayout = (LinearLayout) findViewById(R.id.activity_content);
        setGravity(Gravity.CENTER);
    }

    /**
     * Sizes use integer math, so results truncate. At 1280×720 the top strip is 720*283/1080 = 188
     * px high, the tip text 34 px, the timer text 19 px in a 35 px square, and the content area
     * 558×265 px. The casts require topPart and contentLayout to sit in a LinearLayout and tipView
     * and timerView in a RelativeLayout.
     */
    public void layoutViews(int width, int height) {
        LinearLayout.LayoutParams p = (LayoutParams) topPart.getLayoutParams();
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        p.height = height * 283 /1080;

        topPart.setLayoutParams(p);

        // Dropping font padding lets the text fit inside a view whose height equals the text size
        // set on the next line.
        tipView.setIncludeFontPadding(false);
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 52 / 1080);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = height * 52 / 1080;

        tipView.setLayoutParams(params);

        timerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 30 / 1980);
        params = (RelativeLayout.LayoutParams) timerView.getLayoutParams();
        // Width and height are both tied to screen width, so the timer box stays square.
        params.width = params.height = width * 55 / 1980;

        timerView.setLayoutParams(params);

        p = (LayoutParams) contentLayout.getLayoutParams();
        p.width = width * 864/ 1980;
        p.height = height * 398/ 1080;
        contentLayout.setLayoutParams(p);
    }
}
