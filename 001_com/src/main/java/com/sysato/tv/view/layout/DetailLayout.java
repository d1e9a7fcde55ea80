/*
 * Builds the video detail screen in code and tracks its remote-key focus itself through selected
 * flags. Three stacked layers, content, error and loading, are switched by showLoading,
 * showContent and showError. Focus is either in the button row, as an index among the buttons
 * currently visible, or in the related row, whose Left and Right go to the DirectionLinearLayout.
 * updateSelection mirrors that state into the views' selected flags, and getCurrentFocusView
 * reports the view it points at.
 */
package com.sysato.tv.view.layout;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.tv.view.StateErrorView;
import com.sysato.tv.view.StateLoadingView;
import com.sysato.tv.view.item.VideoDetailBtnItem;
import com.sysato.tvbox.R;

import java.util.ArrayList;

/**
 * The video detail page: cover and facts on top, a row of buttons under them and the row of
 * related videos at the bottom. Focus moves between the button row and the related row.
 */
public class DetailLayout extends FrameLayout {
    public ImageView coverView;
    public TextView titleView, tagsView, directorView, durationView, actorView, playCountView, descriptionView;
    public TextView relatedEmptyView;
    public VideoDetailBtnItem playButton, playFirstButton, vipButton, favoriteButton, unlockButton;
    public StateErrorView errorView, relatedErrorView;
    public HorizontalScrollView relatedScrollView;
    public DirectionLinearLayout relatedContainer;

    private final StateLoadingView loadingView;
    private final LinearLayout contentView;
    private final LinearLayout buttonRow;
    /**
     * True while focus is in the related row. buttonIndex counts only visible buttons, so hiding a
     * button shifts the index of every button after it.
     */
    private boolean relatedRowFocused;
    private int buttonIndex;

    public DetailLayout(Context context) {
        super(context);
        int h = context.getResources().getDisplayMetrics().heightPixels;
        // Every size scales with the screen height against a 1080 base; at h = 720 the padding is
        // 26 px, the cover 200 by 280 and the related row 240 high.
        int pad = h * 40 / 1080;

        contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setPadding(pad, pad, pad, pad);

        LinearLayout top = new LinearLayout(context);
        coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        top.addView(coverView, new LinearLayout.LayoutParams(h * 300 / 1080, h * 420 / 1080));
        LinearLayout info = new LinearLayout(context);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(pad, 0, 0, 0);
        titleView = addText(info, h * 48 / 1080);
        tagsView = addText(info, h * 28 / 1080);
        directorView = addText(info, h * 28 / 1080);
        durationView = addText(info, h * 28 / 1080);
        actorView = addText(info, h * 28 / 1080);
        playCountView = addText(info, h * 28 / 1080);
        descriptionView = addText(info, h * 28 / 1080);
        descriptionView.setMaxLines(3);

        // buttonRow must exist before the addButton calls, which add into it; the call order sets
        // both the row order and the buttonIndex order.
        buttonRow = new LinearLayout(context);
        // The play button gets no text or icon here, because addButton skips setContent for a text
        // id of 0; its content is left to the caller.
        playButton = addButton(0, 0);
        playFirstButton = addButton(R.string.detail_play_first, R.drawable.video_detail_btn_item_play_selector);
        favoriteButton = addButton(R.string.favorite, R.drawable.video_detail_btn_item_no_collect_selector);
        vipButton = addButton(R.string.detail_vip, R.drawable.video_detail_btn_item_play_selector);
        unlockButton = addButton(R.string.detail_unlock, R.drawable.video_detail_btn_item_play_selector);
        info.addView(buttonRow);
        top.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        contentView.addView(top);

        FrameLayout related = new FrameLayout(context);
        relatedScrollView = new HorizontalScrollView(context);
        relatedScrollView.setHorizontalScrollBarEnabled(false);
        relatedContainer = new DirectionLinearLayout(context);
        relatedContainer.setHorizontalScrollView(relatedScrollView);
        relatedScrollView.addView(relatedContainer);
        related.addView(relatedScrollView);
        relatedEmptyView = new TextView(context);
        relatedEmptyView.setText(R.string.related_empty);
        relatedEmptyView.setGravity(Gravity.CENTER);
        // The empty text and the row's error view sit over the scroll view in one frame and both
        // start hidden.
        relatedEmptyView.setVisibility(GONE);
        related.addView(relatedEmptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        relatedErrorView = new StateErrorView(context);
        relatedErrorView.setVisibility(GONE);
        related.addView(relatedErrorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams relatedParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, h * 360 / 1080);
        relatedParams.topMargin = pad;
        contentView.addView(related, relatedParams);
        // Because of this add order, the loading layer draws over the error layer, which draws
        // over the content.
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        errorView = new StateErrorView(context);
        addView(errorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        loadingView = new StateLoadingView(context);
        addView(loadingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private TextView addText(LinearLayout parent, int textSize) {
        TextView view = new TextView(getContext());
        view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
        // Texts may wrap; only the description is capped, at three lines.
        view.setSingleLine(false);
        parent.addView(view);
        return view;
    }

    private VideoDetailBtnItem addButton(int text, int icon) {
        VideoDetailBtnItem button = new VideoDetailBtnItem(getContext());
        if (text != 0) {
            button.setContent(text, icon);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = getResources().getDisplayMetrics().heightPixels * 20 / 1080;
        buttonRow.addView(button, params);
        return button;
    }

    public void showLoading() {
        loadingView.setVisibility(VISIBLE);
        errorView.setVisibility(GONE);
        // INVISIBLE rather than GONE keeps the content measured under the overlay.
        contentView.setVisibility(INVISIBLE);
    }

    public void showContent() {
        loadingView.setVisibility(GONE);
        errorView.setVisibility(GONE);
        contentView.setVisibility(VISIBLE);
        // Each fresh content starts with focus on the first visible button.
        relatedRowFocused = false;
        buttonIndex = 0;
        updateSelection();
    }

    public void showError() {
        loadingView.setVisibility(GONE);
        contentView.setVisibility(INVISIBLE);
        errorView.setVisibility(VISIBLE);
        // The error view is marked selected as it takes the focus.
        errorView.setSelected(true);
    }

    public void setupButtons(boolean hasVip, boolean hasUnlock, boolean hasPlayFirst) {
        vipButton.setVisibility(hasVip ? VISIBLE : GONE);
        unlockButton.setVisibility(hasUnlock ? VISIBLE : GONE);
        playFirstButton.setVisibility(hasPlayFirst ? VISIBLE : GONE);
        // The visible set has just changed, so the index goes back to the first button and the
        // highlights are redrawn.
        buttonIndex = 0;
        updateSelection();
    }

    public void setFollowing(boolean following) {
        favoriteButton.setContent(following ? R.string.favorited : R.string.favorite,
                following ? R.drawable.video_detail_btn_item_collected_selector
                        : R.drawable.video_detail_btn_item_no_collect_selector);
    }

    /**
     * Rebuilt from the children's visibility on each call, so it always follows the latest
     * setupButtons.
     */
    private ArrayList<View> visibleButtons() {
        ArrayList<View> buttons = new ArrayList<View>();
        for (int i = 0; i < buttonRow.getChildCount(); i++) {
            if (buttonRow.getChildAt(i).getVisibility() == VISIBLE) {
                buttons.add(buttonRow.getChildAt(i));
            }
        }
        return buttons;
    }

    private void updateSelection() {
        ArrayList<View> buttons = visibleButtons();
        for (int i = 0; i < buttons.size(); i++) {
            // Only visible buttons are updated; a hidden button keeps whatever selected state it
            // had.
            buttons.get(i).setSelected(!relatedRowFocused && i == buttonIndex);
        }
        relatedContainer.setSelected(relatedRowFocused);
    }

    /**
     * The view under the focus: an error view when one shows, else the focused button or
     * related item.
     */
    public View getCurrentFocusView() {
        if (errorView.getVisibility() == VISIBLE) {
            return errorView;
        }
        if (relatedRowFocused) {
            // In the related row, the row's error view takes precedence over the container's
            // current item.
            return relatedErrorView.getVisibility() == VISIBLE ? relatedErrorView
                    : relatedContainer.getCurrentFocusView();
        }
        ArrayList<View> buttons = visibleButtons();
        // The index is clamped to the last visible button, so index 3 with two buttons visible
        // returns the second; with no button visible the result is null.
        return buttons.isEmpty() ? null : buttons.get(Math.min(buttonIndex, buttons.size() - 1));
    }

    public boolean KeyTop() {
        if (!relatedRowFocused) {
            // Up is consumed only when it leaves the related row. buttonIndex is kept, so focus
            // returns to the same button.
            return false;
        }
        relatedRowFocused = false;
        updateSelection();
        return true;
    }

    public boolean KeyBottom() {
        // The row is entered only when it has items or shows its error view, so the empty text
        // alone never takes focus.
        if (relatedRowFocused || (relatedContainer.getChildCount() == 0
                && relatedErrorView.getVisibility() != VISIBLE)) {
            return false;
        }
        relatedRowFocused = true;
        updateSelection();
        return true;
    }

    public boolean KeyLeft() {
        if (relatedRowFocused) {
            // Whatever the container returns is passed on unchanged.
            return relatedContainer.KeyLeft();
        }
        // Left at the first button is not consumed.
        if (buttonIndex == 0) {
            return false;
        }
        buttonIndex--;
        updateSelection();
        return true;
    }

    public boolean KeyRight() {
        if (relatedRowFocused) {
            return relatedContainer.KeyRight();
        }
        // Right at the last visible button is not consumed. After setupButtons(false, false, true)
        // the row holds play, play-first and favorite, so the limit is index 2.
        if (buttonIndex >= visibleButtons().size() - 1) {
            return false;
        }
        buttonIndex++;
        updateSelection();
        return true;
    }
}
