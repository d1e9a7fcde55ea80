/*
 * Lays out a centred column of four children stacked top to bottom: a qxId text, a nickname text,
 * a RecyclerView and an auth text. measureChildren derives the panel size and each child's size
 * from baseWidth and baseHeight, onMeasure forces the children to those sizes, layoutChildren
 * stacks them into Rects, and onLayout places each child in its Rect. createRects must have run
 * before layoutChildren writes into those Rects.
 */
package com.bravovio.account.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bravovio.account.R;

public class AccountSingleContentLayout extends BaseLayout {

    public TextView qxIdView;
    public TextView nicknameView;
    public TextView authView;
    public RecyclerView recyclerView;

    private int contentWidth;

    private Rect qxIdRect;
    private int qxIdWidth;
    private int qxIdHeight;

    private Rect nicknameRect;
    private int nicknameWidth;
    private int nicknameHeight;

    private Rect recyclerRect;
    private int recyclerWidth;
    private int recyclerHeight;

    private Rect authRect;
    private int authWidth;
    private int authHeight;


    public AccountSingleContentLayout(Context context) {
        this(context, null);
    }

    public AccountSingleContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.single_content_account_layout,this);

        qxIdView = (TextView) findViewById(R.id.tv_qx_id);
        nicknameView = (TextView) findViewById(R.id.tv_nickname);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        authView = (TextView) findViewById(R.id.tv_auth);
    }

    @Override
    public void measureChildren() {

        // The panel is a fixed fraction of the base size: baseWidth 1280 gives 1280*510/640 = 1020
        // wide, and baseHeight 1002 gives 550 tall.
        layoutWidth = baseWidth * 510/640;
        layoutHeight = baseHeight * 550/1002;

        // The content column leaves three paddings on each side: with padding 20, 1020 - 120 =
        // 900.
        contentWidth = layoutWidth - padding*6;

        // AT_MOST lets the auth text wrap within the column and end up narrower than it, so it is
        // centred on its own width.
        authView.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        authWidth = authView.getMeasuredWidth();
        authHeight =authView.getMeasuredHeight();

        recyclerWidth = contentWidth;
        // List height is also scaled from baseHeight: 1002 gives 140.
        recyclerHeight = baseHeight * 140/1002;

        measureView(qxIdView);
        // qxId and nickname take the whole column width whatever their text; measureView is used
        // only for their heights.
        qxIdWidth = contentWidth;
        qxIdHeight = qxIdView.getMeasuredHeight();

        measureView(nicknameView);
        nicknameWidth = contentWidth;
        nicknameHeight = nicknameView.getMeasuredHeight();
    }

    @Override
    public void layoutChildren(boolean changed, int left, int top, int right, int bottom) {
        // Full-column children start at (1020 - 900)/2 = 60, which is three paddings in.
        qxIdRect.left = (layoutWidth - qxIdWidth) /2;
        qxIdRect.right = qxIdRect.left + qxIdWidth;
        // The stack runs: qxId at three topSpacings from the top, nickname a spacing below it, the
        // list a padding below that, and auth a spacing below the list.
        qxIdRect.top = topSpacing*3;
        qxIdRect.bottom = qxIdRect.top + qxIdHeight;

        nicknameRect.top = qxIdRect.bottom  + spacing;
        nicknameRect.bottom = nicknameRect.top + nicknameHeight;
        nicknameRect.left = (layoutWidth - nicknameWidth)/2;
        nicknameRect.right = nicknameRect.left + nicknameWidth;

        recyclerRect.top = nicknameRect.bottom + padding;
        recyclerRect.bottom = recyclerRect.top + recyclerHeight;
        recyclerRect.left = (layoutWidth - recyclerWidth)/2;
        recyclerRect.right = recyclerRect.left + recyclerWidth;

        authRect.top = recyclerRect.bottom  + spacing;
        authRect.bottom = authRect.top + authHeight;
        authRect.left = (layoutWidth - authWidth)/2;
        authRect.right = authRect.left + authWidth;
    }

    @Override
    public void createRects() {
        qxIdRect = new Rect();
        nicknameRect = new Rect();
        recyclerRect = new Rect();
        authRect = new Rect();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        layoutInRect(qxIdView,qxIdRect);
        layoutInRect(nicknameView,nicknameRect);
        layoutInRect(recyclerView,recyclerRect);
        layoutInRect(authView,authRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measureToSize(qxIdView,qxIdWidth,qxIdHeight);
        measureToSize(nicknameView,nicknameWidth,nicknameHeight);
        measureToSize(recyclerView,recyclerWidth,recyclerHeight);
        measureToSize(authView,authWidth,authHeight);
        // The panel reports layoutWidth by layoutHeight, overriding what super.onMeasure set.
        setMeasuredDimension(layoutWidth,layoutHeight);
    }
}
