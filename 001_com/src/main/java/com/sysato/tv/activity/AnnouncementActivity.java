/*
 * Presents one announcement as a half-transparent dialog with a title, text, a looping image
 * banner, a confirm button that closes it and a go-see button that opens the announcement's jump
 * link. onCreate inflates activity_announcement, then initViews resizes the children in proportion
 * to a 1920x1080 design and wires the buttons. Only after that does loadAnnouncement read the
 * Announcement serialized in the intent extras and fill the views. Its images and jumpLink decide
 * whether the banner and go-see stay visible. Remote keys move the selection between the two
 * buttons, Enter clicks the selected one, and back is swallowed.
 */
package com.sysato.tv.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysato.tv.models.api.ApiPageAnnouncementResult;
import com.sysato.tv.util.ActionLauncher;
import com.sysato.tv.util.LoopBanner;
import com.sysato.tvbox.R;

import java.util.ArrayList;

public class AnnouncementActivity extends Activity {
    private static String logTag = "AnnouncementActivity";

    private int showDelay = 1000;
    private int hideDelay = 2000;
    private static int stateNone = 0;
    private static int stateVisible = 1;
    private static int stateHidden = 2;

    private int padding;
    private boolean finished = false;
    private Context context;
    private TextView titleView;
    private TextView contentText;
    private TextView timerView;
    private TextView confirmButton;
    private TextView goSeeButton;
    private View middleLine;
    private LoopBanner imageBanner;
    private ApiPageAnnouncementResult.Announcement announcement;
    private ArrayList<String> imageUrls = new ArrayList<String>();

    private int viewState;

    View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private int screenWidth;
    private int screenHeight;

    View.OnClickListener goSeeListener = new View.OnClickListener() {
        // Opens the link through ActionLauncher with the context saved in onCreate. This listener
        // does not finish the activity.
        @Override
        public void onClick(View v) {
            // 打开跳转地址
            ActionLauncher.handleUri(context, announcement.jumpLink, null);
        }
    };

    private void initViews() {
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        // Scales design pixels to the real width with integer division. For example, a
        // 1280-pixel-wide screen gives 1280*32/1920 = 21 pixels of padding.
        padding = screenWidth * 32 / 1920;

        titleView = (TextView) findViewById(R.id.title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * 73 / 1920);

        imageBanner = (LoopBanner) findViewById(R.id.image_content);
        imageBanner.setPointsIsVisible(true);
        RelativeLayout.LayoutParams bannerParams = (RelativeLayout.LayoutParams) imageBanner.getLayoutParams();
        bannerParams.width = screenWidth * 806 / 1920;
        bannerParams.height = screenHeight * 443 / 1080;
        imageBanner.setLayoutParams(bannerParams);

        contentText = (TextView) findViewById(R.id.text_content);
        // Text size is screenWidth*24/1080, so a 1920-pixel-wide screen gets 42 pixels.
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * 24 / 1080);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentText.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        contentText.setPadding(0, padding, padding, padding);
        contentText.setLayoutParams(params);

        ImageView imageView = (ImageView) findViewById(R.id.text_icon);
        params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        params.width = screenWidth * 31 / 1920;
        params.height = screenHeight * 25 / 1080;

        // Pushes the icon down by a quarter of a content line, so a 56-pixel line height gives a
        // 14-pixel top margin. The line height comes from the text size set above, so this must
        // stay after setTextSize.
        int distance = (int) (contentText.getLineHeight() * 0.25);
        params.setMargins(0, distance, 0, 0);

        imageView.setPadding(padding, padding, padding, padding);
        imageView.setLayoutParams(params);

        timerView = (TextView) findViewById(R.id.timer);
        timerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * 25 / 1080);
        params = (RelativeLayout.LayoutParams) timerView.getLayoutParams();
        // The timer is a square whose sides are both 48/1080 of the screen width.
        params.width = screenWidth * 48 / 1080;
        params.height = screenWidth * 48 / 1080;
        timerView.setLayoutParams(params);

        LinearLayout.LayoutParams buttonParams;
        confirmButton = (TextView) findViewById(R.id.confirm);
        buttonParams = (LinearLayout.LayoutParams) confirmButton.getLayoutParams();
        buttonParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        buttonParams.height = screenHeight * 104 / 1080;
        confirmButton.setLayoutParams(buttonParams);
        confirmButton.setOnClickListener(closeListener);
        // Confirm starts selected, so Enter closes the announcement unless the selection is moved.
        confirmButton.setSelected(true);

        goSeeButton = (TextView) findViewById(R.id.go_see);
        buttonParams = (LinearLayout.LayoutParams) goSeeButton.getLayoutParams();
        buttonParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        buttonParams.height = screenHeight * 104 / 1080;
        goSeeButton.setLayoutParams(buttonParams);
        goSeeButton.setOnClickListener(goSeeListener);

        middleLine = findViewById(R.id.button_middle_line);

        RelativeLayout contentBg = (RelativeLayout) findViewById(R.id.content_bg);
        FrameLayout.LayoutParams contentBgParams = (FrameLayout.LayoutParams) contentBg.getLayoutParams();
        contentBgParams.width = screenWidth * 873 / 1920;
        contentBgParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        contentBg.setLayoutParams(contentBgParams);
    }

    /**
     * Go-see is shown only for a non-null, non-empty link, since TextUtils.isEmpty treats null and
     * "" alike.
     */
    private void updateGoSeeVisibility(String jumpLink) {
        if (TextUtils.isEmpty(jumpLink)) {
            goSeeButton.setVisibility(View.GONE);
        } else {
            goSeeButton.setVisibility(View.VISIBLE);
        }
    }

    private void loadAnnouncement() {
        Bundle bundle = getIntent().getExtras();
        // When nothing is stored under that key, nothing is filled in and the views keep their
        // layout contents.
        announcement = (ApiPageAnnouncementResult.Announcement) bundle.getSerializable("com.sysato.tv.announcement");
        if (announcement != null) {
            if (announcement.images == null){
                hideBanner();
                // Go-see visibility here still comes from the layout, because
                // updateGoSeeVisibility runs later in showContent. Confirm was already selected in
                // initViews.
                if (goSeeButton.getVisibility() == View.VISIBLE){
                    goSeeButton.setSelected(true);
                }
            }
            // An empty link hides the divider along with the button, whereas updateGoSeeVisibility
            // only toggles the button.
            if (TextUtils.isEmpty(announcement.jumpLink)) {
                hideGoSee();
            }
            showContent();
        }
    }

    private void showContent() {
        // Empty content leaves the layout's text in place instead of clearing it.
        if (!TextUtils.isEmpty(announcement.content)) {
            contentText.setText(announcement.content);
        }
        updateGoSeeVisibility(announcement.jumpLink);
        showImages();
    }

    /**
     * Copies each URL into imageUrls and hands the list to the banner. A null array returns early,
     * the banner having been hidden in loadAnnouncement. An empty array gives the banner an empty
     * list and leaves it visible.
     */
    private void showImages() {
        if (announcement.images == null) {
            return;
        }

        for (int i = 0; i < announcement.images.length; i++) {
            imageUrls.add(announcement.images[i]);
        }
        imageBanner.setImagesUrl(imageUrls);
    }

    private void hideBanner() {
        imageBanner.setVisibility(View.GONE);
    }

    private void hideGoSee() {
        goSeeButton.setVisibility(View.GONE);
        middleLine.setVisibility(View.GONE);
    }

    /**
     * 处理遥控事件
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keycode = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keycode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left and right only swap the selection. Right is ignored while go-see is
                    // hidden, so confirm keeps the selection.
                    if (goSeeButton.isSelected()) {
                        confirmButton.setSelected(true);
                        goSeeButton.setSelected(false);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (goSeeButton.getVisibility() == View.VISIBLE
                            && confirmButton.isSelected()) {
                        confirmButton.setSelected(false);
                        goSeeButton.setSelected(true);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // Confirm is checked first, so if both buttons are selected, Enter closes
                    // instead of opening the link.
                    if (confirmButton.isSelected()) {
                        confirmButton.callOnClick();
                    } else if (goSeeButton.isSelected()) {
                        goSeeButton.callOnClick();
                    }
                    break;
                case KeyEvent.KEYCODE_BACK:
                    // Returning true consumes back, so the remote cannot close the announcement
                    // this way; confirm is the only button that finishes it.
                    return true;
                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.half_black);
        context = this;
        setContentView(R.layout.activity_announcement);
        initViews();
        loadAnnouncement();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
