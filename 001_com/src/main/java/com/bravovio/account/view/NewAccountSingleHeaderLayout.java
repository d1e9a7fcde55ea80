/*
 * Lays out a centred header stack from top to bottom: an authorization text, a round avatar, a
 * nickname and a qxId. measureChildren records each child's size and the header size, onMeasure
 * forces the children to them, layoutChildren stacks them into Rects, and onLayout places each
 * child in its Rect. createRects must have run before layoutChildren writes into those Rects.
 */
package com.bravovio.account.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.bravovio.account.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class NewAccountSingleHeaderLayout extends BaseLayout {

    public TextView authUseView;
    public CircleImageView avatarView;
    public TextView nicknameView;
    public TextView qxIdView;

    private int headerSpacing;

    private Rect authUseRect;
    private int authUseWidth;
    private int authUseHeight;

    private Rect avatarRect;
    private int avatarWidth;
    private int avatarHeight;

    private Rect nicknameRect;
    private int nicknameWidth;
    private int nicknameHeight;

    private Rect qxIdRect;

    private int qxIdWidth;
    private  int qxIdHeight;

    public NewAccountSingleHeaderLayout(Context context) {
        this(context, null);
    }

    public NewAccountSingleHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.new_single_account_header_layout, this);

        authUseView = (TextView) findViewById(R.id.tv_authorization_use_qx);
        avatarView = (CircleImageView) findViewById(R.id.iv_avatar);
        nicknameView = (TextView) findViewById(R.id.tv_nickname);
        qxIdView = (TextView) findViewById(R.id.tv_qx_id);
    }

    @Override
    public void measureChildren() {

        // spacing is copied here, so layoutChildren uses the value seen during the latest measure.
        headerSpacing = spacing;

        // Text children keep their natural size from measureView, so each is centred on its own
        // width.
        measureView(authUseView);
        authUseWidth = authUseView.getMeasuredWidth();
        authUseHeight = authUseView.getMeasuredHeight();

        // The avatar is square and scaled from baseWidth: 1280 gives 1280*140/640 = 280 pixels.
        avatarWidth = baseWidth * 140/640;
        avatarHeight = avatarWidth;

        measureView(nicknameView);
        nicknameWidth = nicknameView.getMeasuredWidth();
        nicknameHeight = nicknameView.getMeasuredHeight();

        measureView(qxIdView);
        qxIdWidth = qxIdView.getMeasuredWidth();
        qxIdHeight = qxIdView.getMeasuredHeight();

        layoutWidth = baseWidth;
        // The header spans the full base width; its height is scaled from baseHeight, so 1134
        // gives 374.
        layoutHeight = baseHeight * 374/1134;
    }

    @Override
    public void layoutChildren(boolean changed, int left, int top, int right, int bottom) {

        // Gaps: the auth text sits two spacings from the top, the avatar and the nickname each two
        // spacings below the child above, and qxId one spacing below the nickname.
        authUseRect.left = (layoutWidth - authUseWidth)/2;
        authUseRect.right = authUseRect.left + authUseWidth;
        authUseRect.top = headerSpacing*2;
        authUseRect.bottom = authUseRect.top + authUseHeight;

        // Every child is centred horizontally: with layoutWidth 1280, the 280-pixel avatar starts
        // at (1280 - 280)/2 = 500.
        avatarRect.left = (layoutWidth - avatarWidth)/2;
        avatarRect.right = avatarRect.left + avatarWidth;
        avatarRect.top = authUseRect.bottom + (headerSpacing*2);
        avatarRect.bottom = avatarRect.top + avatarHeight;

        nicknameRect.left = (layoutWidth - nicknameWidth)/2;
        nicknameRect.right = nicknameRect.left + nicknameWidth;
        nicknameRect.top = avatarRect.bottom + (headerSpacing*2);
        nicknameRect.bottom = nicknameRect.top + nicknameHeight;

        qxIdRect.left = (layoutWidth - qxIdWidth)/2;
        qxIdRect.right = qxIdRect.left + qxIdWidth;
        qxIdRect.top = nicknameRect.bottom + headerSpacing;
        qxIdRect.bottom = qxIdRect.top + qxIdHeight;

    }

    @Override
    public void createRects() {
        authUseRect = new Rect();
        avatarRect = new Rect();
        nicknameRect = new Rect();
        qxIdRect = new Rect();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        layoutInRect(authUseView,authUseRect);
        layoutInRect(avatarView,avatarRect);
        layoutInRect(nicknameView,nicknameRect);
        layoutInRect(qxIdView,qxIdRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measureToSize(authUseView,authUseWidth, authUseHeight);
        measureToSize(avatarView,avatarWidth,avatarHeight);
        measureToSize(nicknameView,nicknameWidth,nicknameHeight);
        measureToSize(qxIdView,qxIdWidth,qxIdHeight);
        // The header reports layoutWidth by layoutHeight, overriding what super.onMeasure set.
        setMeasuredDimension(layoutWidth,layoutHeight);
    }
}
