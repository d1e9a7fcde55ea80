/*
 * Shows the signed-in user's avatar, nickname, number in parentheses, money text and a row of
 * medal icons, or a login prompt when no one is signed in. measureChildren scales sizes from a
 * 1080-high design and measures the text views at their content width, layoutChildren turns those
 * sizes into Rects, and onMeasure/onLayout apply them. setUserInfoData fills the views from the
 * stored profile. Because text widths are measured from the current text, they change only when
 * measureChildren runs again. setSelected animates the card when the user-center focus logic
 * selects it.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.tv.PlayerSettings;
import com.sysato.tv.models.api.user.ApiUserProfile;
import com.sysato.tv.util.TimeFormatter;
import com.sysato.tvbox.R;
import com.bravovio.image.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

public class UserCenterPersonInfo extends BaseTvItemView {
    private static String TAG = UserCenterPersonInfo.class.getCanonicalName();

    private int nameTopOffset;
    private int avatarWidth;
    private int avatarHeight;
    private int nameWidth;
    private int nameHeight;
    private int qxNumberWidth;
    private int qxNumberHeight;
    private int medalWidth;
    private int medalHeight;
    private int moneyWidth;
    private int moneyHeight;

    private Rect avatarRect;
    private Rect nameRect;
    private Rect qxNumberRect;
    private Rect medalRect;
    private Rect moneyRect;

    private int gap;

    private CircleImageView avatarView;
    private TextView nameView;
    private TextView qxNumberView;
    private TextView moneyView;
    private LinearLayout medalLayout;

    public UserCenterPersonInfo(Context context) {
        this(context, null);
    }

    public UserCenterPersonInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.usercenter_person_info, this);

        avatarView = (CircleImageView) findViewById(R.id.user_photo);
        nameView = (TextView) findViewById(R.id.user_name);
        qxNumberView = (TextView) findViewById(R.id.user_qx_number);
        moneyView = (TextView) findViewById(R.id.user_qx_money);
        medalLayout = (LinearLayout) findViewById(R.id.user_medal);
        medalLayout.setDividerDrawable(context.getResources().getDrawable(R.drawable.medal_divider));
        // 1 << 1 is LinearLayout.SHOW_DIVIDER_MIDDLE, so the divider drawable appears only between
        // medals, not before the first or after the last.
        medalLayout.setShowDividers(1 << 1);
    }

    /**
     * 当登陆时，添加有权限的勋章
     *
     * @param context
     */
    private void addMedalIcons(Context context) {
        // Clears the row first, so repeated calls do not stack duplicate medals. It then adds one
        // icon for each medal field that TimeFormatter.isValid accepts, in a fixed order. With no
        // stored profile the row stays empty.
        ApiUserProfile.UserInfo userInfo = PlayerSettings.getUserInfo(context);

        if (medalLayout.getChildCount() != 0) {
            medalLayout.removeAllViews();
        }

        if (userInfo != null) {
            if (TimeFormatter.isValid(userInfo.qxVideoMedal)) {
                ImageView qxMedal = new ImageView(context);
                qxMedal.setBackgroundResource(R.drawable.medal_qx_video);
                medalLayout.addView(qxMedal);
            }
            if (TimeFormatter.isValid(userInfo.xinTvMedal)) {
                ImageView xintvMedal = new ImageView(context);
                xintvMedal.setBackgroundResource(R.drawable.medal_xin_tv);
                medalLayout.addView(xintvMedal);
            }
            if (TimeFormatter.isValid(userInfo.youguoPortrayMedal)) {
                ImageView chinaMedal = new ImageView(context);
                chinaMedal.setBackgroundResource(R.drawable.medal_youguo_portroy);
                medalLayout.addView(chinaMedal);
            }
            if (TimeFormatter.isValid(userInfo.japanPortrayMedal)) {
                ImageView japanMedal = new ImageView(context);
                japanMedal.setBackgroundResource(R.drawable.medal_japan_portray);
                medalLayout.addView(japanMedal);
            }
        }
    }

    @Override
    public void measureChildren() {
        // Design values for a 1920x1080 screen. The text size in px equals the box height and font
        // padding is off, so each glyph line fits its exact height: on a 720-high screen the name
        // is 40*720/1080 = 26 px.
        gap = 30 * screenWidth / 1920;
        nameTopOffset = 16 * screenHeight / 1080;
        avatarWidth = 120 * screenWidth / 1920;
        avatarHeight = avatarWidth;

        nameView.setIncludeFontPadding(false);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * screenHeight / 1080);
        nameHeight = (40 * screenHeight / 1080);
        // Width is unspecified, so the measured width is the width the current text needs; the
        // height is forced exactly.
        nameView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(nameHeight, MeasureSpec.EXACTLY));
        nameWidth = nameView.getMeasuredWidth();

        qxNumberView.setIncludeFontPadding(false);
        qxNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 34 * screenHeight / 1080);
        qxNumberHeight = (34 * screenHeight / 1080);
        qxNumberView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(qxNumberHeight, MeasureSpec.EXACTLY));
        qxNumberWidth = qxNumberView.getMeasuredWidth();

        moneyView.setIncludeFontPadding(false);
        moneyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 32 * screenHeight / 1080);
        // The money text (32 design px) sits in the same 34-px height box as the number, so the
        // two line up in one row.
        moneyHeight = qxNumberHeight;
        moneyView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(moneyHeight, MeasureSpec.EXACTLY));
        moneyWidth = moneyView.getMeasuredWidth();

        medalHeight = 59 * screenHeight / 1080;
        // The medal row's width comes from however many icons addMedalIcons added before this
        // measurement.
        medalLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(medalHeight, MeasureSpec.EXACTLY));
        medalWidth = medalLayout.getMeasuredWidth();
    }

    @Override
    public void setupViews(Context context) {

    }

    /**
     * The avatar sits at the origin and the name starts one gap to its right, slightly lowered.
     * The number goes under the name, the money goes right of the number, and the medals go right
     * of the name at the avatar's top.
     */
    @Override
    public void layoutChildren(boolean changed, int l, int t, int r, int b) {
        avatarRect.left = 0;
        avatarRect.right = avatarWidth;
        avatarRect.top = 0;
        avatarRect.bottom = avatarHeight;

        nameRect.left = avatarRect.right + gap;
        nameRect.right = nameRect.left + nameWidth;
        nameRect.top = avatarRect.top + nameTopOffset;
        nameRect.bottom = nameRect.top + nameHeight;

        qxNumberRect.left = nameRect.left;
        qxNumberRect.right = qxNumberRect.left + qxNumberWidth;
        // Subtracting the inherited textOffset pulls the number line up toward the name.
        qxNumberRect.top = nameRect.bottom + gap - textOffset;
        qxNumberRect.bottom = qxNumberRect.top + qxNumberHeight;

        moneyRect.left = qxNumberRect.right + gap;
        moneyRect.right = moneyRect.left + moneyWidth;
        moneyRect.top = qxNumberRect.top;
        moneyRect.bottom = qxNumberRect.bottom;

        medalRect.left = nameRect.right + gap;
        medalRect.right = medalRect.left + medalWidth;
        medalRect.top = avatarRect.top;
        medalRect.bottom = medalRect.top + medalHeight;
    }

    @Override
    public void createRects() {
        avatarRect = new Rect();
        nameRect = new Rect();
        qxNumberRect = new Rect();
        medalRect = new Rect();
        moneyRect = new Rect();
    }

    @Override
    public void onRelease(Context context) {

    }

    @Override
    public void onDetach() {

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutChild(avatarView, avatarRect);
        layoutChild(nameView, nameRect);
        layoutChild(qxNumberView, qxNumberRect);
        layoutChild(moneyView, moneyRect);
        layoutChild(medalLayout, medalRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildExactly(avatarView, avatarWidth, avatarHeight);
        measureChildExactly(nameView, nameWidth, nameHeight);
        measureChildExactly(qxNumberView, qxNumberWidth, qxNumberHeight);
        measureChildExactly(moneyView, moneyWidth, moneyHeight);
        measureChildExactly(medalLayout, medalWidth, medalHeight);
    }

    /**
     * Loads a fresh animation on each call; fill-after keeps the final scale or offset after it
     * ends. The key handlers in the user-center layout call this when focus moves onto or off the
     * card.
     */
    @Override
    public void setSelected(boolean selected) {
        if (selected) {
            Animation focusAnim = AnimationUtils.loadAnimation(this.getContext(),
                    R.anim.person_info_select_item);
            focusAnim.setFillAfter(true);
            startAnimation(focusAnim);
        } else {
            Animation unFocusAnim = AnimationUtils.loadAnimation(this.getContext(),
                    R.anim.person_info_unselect_item);
            unFocusAnim.setFillAfter(true);
            startAnimation(unFocusAnim);
        }
        super.setSelected(selected);
    }

    /**
     * 设置用户信息数据
     *
     * @param context
     */
    public void setUserInfoData(Context context) {
        // A signed-in user with no stored profile keeps the previous texts and avatar, but the
        // medal row is still rebuilt and so ends up empty. Signed out, every field is reset and
        // the name shows the login prompt.
        if (PlayerSettings.isLoggedIn(context)) {
            ApiUserProfile.UserInfo userInfo = PlayerSettings.getUserInfo(context);
            if (userInfo != null) {
                ImageLoader.loadImage(userInfo.avatar, avatarView,
                        R.drawable.avatar_default);
                nameView.setText(userInfo.nickname);
                // The number is wrapped in parentheses, for example 12345 is shown as "(12345)".
                qxNumberView.setText("(" + userInfo.qxNumber + ")");
                moneyView.setText(String.format(
                        getResources().getString(R.string.user_center_qx_money), userInfo.qxMoney));
            }
            addMedalIcons(context);
        } else {
            avatarView.setImageResource(R.drawable.avatar_default);
            nameView.setText(getResources().getString(R.string.login_prompt));
            qxNumberView.setText(null);
            moneyView.setText(null);
            medalLayout.removeAllViews();
        }
    }
}
