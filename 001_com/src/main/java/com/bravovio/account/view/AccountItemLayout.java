/*
 * Lays out one account row: a round avatar at the left, an id text to its right with a flowing tag
 * layout under it, and a thin divider along the bottom edge. measureChildren works out each
 * child's size from baseWidth and baseHeight, onMeasure forces the children to those sizes,
 * layoutChildren turns them into Rects, and onLayout places each child in its Rect. createRects
 * must have run before layoutChildren, which writes into those Rect objects.
 */
package com.bravovio.account.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bravovio.account.R;
import com.zhy.view.flowlayout.TagFlowLayout;

import de.hdodenhof.circleimageview.CircleImageView;

public class AccountItemLayout extends BaseLayout {

    public CircleImageView avatarView;
    public TextView idView;
    public TagFlowLayout tagLayout;
    private View divider;

    private int avatarSize;
    private int avatarSizeHeight;

    Rect avatarRect;

    private int idWidth;
    private int idHeight;
    Rect idRect;

    private Rect tagRect;
    private int tagWidth;
    private int tagHeight;


    Rect spareRect;

    private int dividerWidth;
    private int dividerHeight;
    private Rect dividerRect;

    public AccountItemLayout(Context context) {
        this(context, null);
    }

    public AccountItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.item_account_layout,this);
        avatarView = (CircleImageView) findViewById(R.id.iv_avatar);
        idView = (TextView) findViewById(R.id.tv_id);
        divider = findViewById(R.id.line);
        tagLayout = (TagFlowLayout) findViewById(R.id.id_flowlayout);
    }

    @Override
    public void measureChildren() {

        // The avatar is square and scaled from baseWidth with integer division: baseWidth 1920
        // gives 1920*85/641 = 254 pixels.
        avatarSize = baseWidth*85/641;
        avatarSizeHeight = avatarSize;

        // Both specs are UNSPECIFIED, so the id text takes its natural width with no cap from the
        // row.
        idView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        idWidth = idView.getMeasuredWidth();
        idHeight = idView.getMeasuredHeight();

        measureView(tagLayout);
        // This second measure replaces the result of measureView: the tags may wrap but are capped
        // at layoutWidth minus the avatar and two spacings.
        tagLayout.measure(View.MeasureSpec.makeMeasureSpec(layoutWidth - avatarSize -spacing*2, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        tagWidth = tagLayout.getMeasuredWidth();
        tagHeight = tagLayout.getMeasuredHeight();

        dividerWidth = baseWidth;
        dividerHeight = getResources().getDimensionPixelOffset(R.dimen.dp_1);

        // Row height is scaled from baseHeight: 1080 gives 1080*130/1135 = 123.
        layoutHeight = baseHeight*130/1135;

    }



    @Override
    public void layoutChildren(boolean changed, int left, int top, int right, int bottom) {

        avatarRect.left = padding;
        avatarRect.right = avatarRect.left + avatarSize;
        // The avatar is centred vertically in the row, and the id and tags are positioned from the
        // avatar's top, not the row's.
        avatarRect.top = (layoutHeight - avatarSizeHeight) /2;
        avatarRect.bottom = avatarRect.top + avatarSizeHeight;

        idRect.left = avatarRect.right  + padding;
        idRect.right = idRect.left + idWidth;
        idRect.top = avatarRect.top + textOffset;
        idRect.bottom = idRect.top + idHeight;

        // Tags share the id's left edge and start lineSpacing below the id.
        tagRect.left = idRect.left;
        tagRect.right = tagRect.left + tagWidth;
        tagRect.top = idRect.bottom + lineSpacing;
        tagRect.bottom = tagRect.top + tagHeight;

        // The divider sits flush with the row bottom, its top pulled up by its own height.
        dividerRect.bottom = layoutHeight;
        dividerRect.top = dividerRect.bottom - dividerHeight;
        dividerRect.left = 0;
        dividerRect.right = dividerRect.left + dividerWidth;
    }

    @Override
    public void createRects() {
        avatarRect = new Rect();
        idRect = new Rect();
        spareRect = new Rect();
        dividerRect = new Rect();
        tagRect = new Rect();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        layoutInRect(avatarView,avatarRect);
        layoutInRect(idView,idRect);
        layoutInRect(divider,dividerRect);
        layoutInRect(tagLayout,tagRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measureToSize(avatarView,avatarSize,avatarSizeHeight);
        measureToSize(idView,idWidth,idHeight);
        measureToSize(divider,dividerWidth,dividerHeight);
        measureToSize(tagLayout,tagWidth,tagHeight);
        // setMeasuredDimension comes last, so the row reports layoutWidth by layoutHeight,
        // overriding whatever super.onMeasure set.
        setMeasuredDimension(layoutWidth,layoutHeight);
    }
}
