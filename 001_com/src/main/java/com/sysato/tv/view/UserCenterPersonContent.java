/*
 * Builds, in code, a vertical centred card holding an avatar, a prompt line and a login button,
 * with every size scaled from a 1920 px wide design to the screen width. refreshUserInfo reads the
 * stored profile and switches the card between its logged-out defaults and the user's nickname, id
 * and avatar; the avatar bitmap arrives later through avatarCallback. setSelected swaps the
 * background and plays the select or unselect animation.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.tv.models.api.user.ApiUserProfile;
import com.sysato.tv.settings.Preferences;
import com.sysato.tvbox.R;
import com.bravovio.imagecache.ImageLoader;

public class UserCenterPersonContent extends LinearLayout {

    private Context context;

    private TextView promptView;

    private TextView loginButton;

    private AvatarImageView avatarView;

    /**
     * Read once in the constructor. Every pixel size below is screenWidth * designSize / 1920,
     * multiplied first so integer division loses less; on a 1280 px screen the 40 px prompt text
     * becomes 51200 / 1920 = 26 px.
     */
    private int screenWidth;

    /**
     * Kept so refreshUserInfo can put the rounded background back after clearing it for a
     * logged-in user.
     */
    private GradientDrawable buttonBackground;

    public UserCenterPersonContent(Context context) {
        this(context, null);
    }

    public UserCenterPersonContent(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        this.screenWidth = getResources().getDisplayMetrics().widthPixels;

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        // The avatar is added before the text views, so it is the top child of the vertical
        // layout.
        initAvatar(context);
        initContent(context);
        setBackgroundDrawable(getResources().getDrawable(R.drawable.user_center_person_content_normal_bg));
    }

    private void initContent(Context context) {
        promptView = new TextView(context);
        promptView.setIncludeFontPadding(false);
        promptView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * 40 / 1920);
        promptView.setGravity(Gravity.CENTER);
        promptView.setText(getResources().getString(R.string.login_prompt));
        promptView.setTextColor(Color.WHITE);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, screenWidth * 20 / 1920, 0, screenWidth * 20 / 1920);
        addView(promptView, layoutParams);

        loginButton = new TextView(context);
        loginButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * 30 / 1920);
        loginButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        loginButton.setText(getResources().getString(R.string.login_immediately));
        buttonBackground = new GradientDrawable();
        buttonBackground.setColor(getResources().getColor(R.color.launcher_top_item_bg_color));
        buttonBackground.setCornerRadius(screenWidth * 35 / 1920);
        // Only horizontal padding is added, so the button's height stays that of its text.
        loginButton.setPadding(screenWidth * 18 / 1920, 0, screenWidth * 18 / 1920, 0);
        loginButton.setBackgroundDrawable(buttonBackground);
        loginButton.setTextColor(Color.WHITE);
        addView(loginButton);
    }

    private void initAvatar(Context context) {
        avatarView = new AvatarImageView(context, -1);
        avatarView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams layoutParams = new LayoutParams(screenWidth * 130 / 1920, screenWidth * 130 / 1920);
        avatarView.setLayoutParams(layoutParams);
        avatarView.setImageDrawable(getResources().getDrawable(R.drawable.icon));
        addView(avatarView);
    }

    /**
     * Lets the very first setSelected(false) skip the unselect animation, since nothing was scaled
     * up before it. The flag is cleared after the first call either way.
     */
    private boolean firstSelection = true;

    private void animateSelection(boolean selected) {
        if (selected) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.select_item);
            animation.setFillAfter(true);
            // setFillAfter keeps the card in the animation's end state, and bringToFront then
            // draws it above its siblings.
            startAnimation(animation);
            bringToFront();
        } else if(firstSelection == false) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.unselect_item);
            animation.setFillAfter(true);
            startAnimation(animation);
        }
        firstSelection = false;
    }

    /**
     * A null profile means no one is logged in and restores every default from the constructor.
     * Otherwise the nickname replaces the prompt, the user id appears in brackets on the button
     * with its background removed, and the avatar keeps its current image until the loader calls
     * avatarCallback.
     */
    public void refreshUserInfo() {
        ApiUserProfile.UserInfo userInfo = Preferences.getUserInfo(context);
        if (userInfo == null) {
            avatarView.setImageDrawable(getResources().getDrawable(R.drawable.icon));
            promptView.setText(getResources().getString(R.string.login_prompt));
            loginButton.setText(getResources().getString(R.string.login_immediately));
            loginButton.setBackgroundDrawable(buttonBackground);
        } else {
            ImageLoader.loadBitmap(userInfo.imageUrl, avatarCallback);
            promptView.setText(userInfo.nickname);
            loginButton.setText("(" + userInfo.userId + ")");
            loginButton.setBackgroundDrawable(null);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // The animation runs before the background swap; both happen on every call, even when the
        // selected state does not change.
        animateSelection(selected);
        setBackgroundDrawable(selected? getResources().getDrawable(R.drawable.user_center_person_content_selected_bg):
                        getResources().getDrawable(R.drawable.user_center_person_content_normal_bg));
    }


    /**
     * Field initialisers run before the constructor body, so this callback exists by the time
     * refreshUserInfo can use it.
     */
    private ImageLoader.BitmapCallback avatarCallback = new ImageLoader.BitmapCallback() {
        @Override
        public void onBitmapLoaded(String url, Bitmap bitmap) {
            avatarView.setImageDrawable(new BitmapDrawable(bitmap));
        }
    };
}
