/*
 * Draws a user-center card: a background image in a card container, a title under the card, a bold
 * subtitle centered on it, a message-count badge near the top-right corner and a red dot. Sizes
 * scale from a 1920 by 1080 reference using screenWidth and screenHeight, and layoutType picks one
 * of three card sizes. measureChildren fixes the text sizes and measures the text views,
 * layoutChildren places all five rects from those results, and onMeasure and onLayout apply them.
 * setData and setMsgNum change the content and then call refreshLayout, and selection animates
 * scale, card elevation and a title shadow.
 */
package com.sysato.tv.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.tv.util.AnimatorHelper;
import com.sysato.tvbox.R;

public class UserCenterItemView extends BaseTvItemView {
    private ImageView bgImage;
    public ImageView redDot;
    private LinearLayout cardContainer;
    private CardView cardView;
    private TextView nameView, subtitleView;
    public TextView message;
    private Rect bgRect, nameRect, subtitleRect, msgRect, dotRect;
    private int msgNum;
    private int itemWidth, itemHeight;

    private int nameWidth, nameHeight;
    private int cardMarginTop, cardMarginRight;
    private int subtitleWidth, subtitleHeight;

    private int msgWidth, msgHeight, msgOffsetX, msgBoxHeight;
    private int dotWidth, dotHeight;
    private int topOffset;

    private static String TAG = UserCenterItemView.class.getCanonicalName();
    /**
     * Defaults to 1 and is replaced by setData. A value outside 0 to 2 matches no case in
     * measureChildren and keeps the previous item size.
     */
    private int layoutType = 1;

    public UserCenterItemView(Context context) {
        this(context, null);
    }

    public UserCenterItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_user_center_item, this);

        bgImage = (ImageView) findViewById(R.id.user_center_item_bg);
        cardContainer = (LinearLayout) findViewById(R.id.card_bg);
        cardView = (CardView) findViewById(R.id.card_view_bg);
        nameView = (TextView) findViewById(R.id.user_center_item_name);
        message = (TextView) findViewById(R.id.message);
        redDot = (ImageView) findViewById(R.id.red_dot);
        subtitleView = (TextView) findViewById(R.id.user_center_middle_name);
        subtitleView.setGravity(4);

        // The cast assumes the inflated card view sits in a LinearLayout. Its right and top
        // margins are kept so the badge and dot can be positioned relative to the card edge.
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)cardView.getLayoutParams();
        cardMarginRight = llp.rightMargin;
        cardMarginTop = llp.topMargin;
    }

    @Override
    public void measureChildren() {
        topOffset = screenHeight * 16 / 1080;
        msgOffsetX = screenWidth * 23 / 1920;
        msgBoxHeight = screenHeight * 56 / 1080;
        switch(layoutType){
            case 0:
                // With screenWidth 1920 and spacing 10, layout 0 gives 283 + 20 = 303 px, and
                // layout 1 gives 394 + 20 = 414 px.
                itemWidth = screenWidth * 283 / 1920 + spacing * 2;
                itemHeight = screenHeight * 131 / 1080 + innerPadding * 2 + spacing - edgeOffset;
                break;
            case 1:
                itemWidth = screenWidth * 394 / 1920 + spacing * 2;
                itemHeight = screenHeight * 182 / 1080 + innerPadding * 2 + spacing;
                break;
            case 2:
                itemHeight = screenHeight * 131 / 1080 + innerPadding * 2 + spacing - edgeOffset;
                // Layout 2 starts square and is then widened by extraWidth.
                itemWidth = itemHeight + extraWidth;
                break;
        }
        // Text sizes are set in pixels before measuring, so the unspecified measure returns the
        // natural size for the current screen.
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight*33/1080);
        nameView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        nameWidth = nameView.getMeasuredWidth();
        nameHeight = nameView.getMeasuredHeight();

        subtitleView.setIncludeFontPadding(false);
        subtitleView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * 44 / 1080);
        subtitleView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        subtitleHeight = subtitleView.getMeasuredHeight();
        subtitleWidth = subtitleView.getMeasuredWidth();

        message.setIncludeFontPadding(false);
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * 30 / 1080);
        // The badge text height equals its font size, 30 px on a 1080 screen, and is forced
        // exactly while the width follows the digits.
        msgHeight = screenHeight * 30 / 1080;
        message.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(msgHeight, MeasureSpec.EXACTLY));
        msgWidth = message.getMeasuredWidth();

        dotWidth = screenWidth*40/1920;
        dotHeight = dotWidth;
    }

    public void setData(int layoutType, int imgId, String title, String subtitle){
        this.layoutType = layoutType;
        // getDrawable throws Resources.NotFoundException for an unknown id.
        bgImage.setImageDrawable(getResources().getDrawable(imgId));
        bgImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Empty or null text keeps whatever the view already shows.
        if(!TextUtils.isEmpty(title)) {
            nameView.setText(title);
        }
        if(!TextUtils.isEmpty(subtitle)) {
            subtitleView.setText(subtitle);
        }
        // layoutType is stored first so the next measureChildren pass picks the new size case.
        refreshLayout();
    }

    @Override
    public void setupViews(Context context) {
    }

    @Override
    public void layoutChildren(boolean changed, int l, int t, int r, int b) {
        // Requires createRects. The card starts half a badge height down, 15 px on a 1080 screen,
        // and is two spacings taller than itemHeight.
        bgRect.left = 0;
        bgRect.right = bgRect.left + itemWidth + spacing;
        bgRect.top = msgHeight/2;
        bgRect.bottom = bgRect.top + itemHeight + spacing*2;

        nameRect.left = (itemWidth - nameWidth) / 2;
        nameRect.right = nameRect.left + nameWidth + edgeOffset;
        // With spacing 10, edgeOffset 0 and topOffset 16 on a 1080 screen, the title starts 22 px
        // above the card bottom, overlapping its lower edge.
        nameRect.top = bgRect.bottom + topOffset /2 - spacing*3 - edgeOffset;
        nameRect.bottom = nameRect.top + nameHeight + edgeOffset;

        subtitleRect.left = (itemWidth - subtitleWidth) / 2;
        // Centered on the card both ways, with the vertical offset measured from bgRect.top rather
        // than 0.
        subtitleRect.top = bgRect.top + (itemHeight - subtitleHeight) / 2;
        subtitleRect.right = subtitleRect.left + subtitleWidth;
        subtitleRect.bottom = subtitleRect.top + subtitleHeight;

        // The badge is right-aligned inside the card's spacing and right margin, then pushed
        // msgOffsetX further right (23 px at width 1920). Its box is msgBoxHeight tall, which is
        // taller than the measured text height.
        msgRect.right = bgRect.right - spacing - cardMarginRight + msgOffsetX;
        msgRect.left = msgRect.right - msgWidth;
        msgRect.top = cardMarginTop;
        msgRect.bottom = msgRect.top + msgBoxHeight;

        dotRect.left = bgRect.right - cardMarginRight*2 - dotWidth/2 - innerPadding;
        dotRect.right = dotRect.left + dotWidth;
        // The top is negative when cardMarginTop exceeds half the dot size, which places the dot
        // above the view's top edge; cardMarginTop 10 and a 40 px dot give a top of 10.
        dotRect.top = - cardMarginTop + dotHeight/2;
        dotRect.bottom = dotRect.top + dotHeight;
    }

    @Override
    public void createRects() {
        bgRect = new Rect();
        nameRect = new Rect();
        subtitleRect = new Rect();
        msgRect = new Rect();
        dotRect = new Rect();
    }

    @Override
    public void onRelease(Context context) {
    }

    @Override
    public void onDetach() {
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutChild(cardContainer, bgRect);
        layoutChild(nameView, nameRect);
        layoutChild(subtitleView, subtitleRect);
        layoutChild(message, msgRect);
        layoutChild(redDot, dotRect);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Relies on the fields that measureChildren filled for this pass.
        measureChildSize(cardContainer, itemWidth, itemHeight);
        measureChildSize(nameView, nameWidth, nameHeight);
        prepareChild(subtitleView);
        measureChildSize(subtitleView, subtitleWidth, subtitleHeight);
        measureChildSize(message, msgWidth, msgHeight);
        measureChildSize(redDot, dotWidth, dotHeight);
    }

    public void setMsgNum(int num){
        msgNum = num;
        // Any int is shown as its decimal text, including 0 and negative values.
        message.setText(String.valueOf(num));
        refreshLayout();
    }

    @Override public void setSelected(boolean selected) {
        if (selected) {
            // Selection scales the card to 1.3 and lifts it to the padding_xlarge elevation at the
            // same time; deselecting mirrors those ranges.
            ObjectAnimator elevation = (ObjectAnimator) AnimatorHelper.createAnimator(cardView, "cardElevation", 0, getResources().getDimensionPixelSize(R.dimen.padding_xlarge));
            ObjectAnimator scaleX = (ObjectAnimator) AnimatorHelper.createAnimator(this, "scaleX", 1f, 1.3f);
            ObjectAnimator scaleY = (ObjectAnimator) AnimatorHelper.createAnimator(this, "scaleY", 1f, 1.3f);
            AnimatorHelper.playTogether(elevation, scaleX, scaleY);

            nameView.setShadowLayer(5, 2, 2, getResources().getColor(R.color.shadows_color));
            // Raises the card in drawing order so the enlarged card is drawn over its neighbours.
            bringToFront();
        } else {
            ObjectAnimator elevation = (ObjectAnimator) AnimatorHelper.createAnimator(cardView, "cardElevation", getResources().getDimensionPixelSize(R.dimen.padding_xlarge), 0);
            ObjectAnimator scaleX = (ObjectAnimator) AnimatorHelper.createAnimator(this, "scaleX", 1.3f, 1f);
            ObjectAnimator scaleY = (ObjectAnimator) AnimatorHelper.createAnimator(this, "scaleY", 1.3f, 1f);
            AnimatorHelper.playTogether(elevation, scaleX, scaleY);
            // A zero radius removes the title shadow added on selection.
            nameView.setShadowLayer(0, 0, 0, 0);
        }
        super.setSelected(selected);
    }
}
