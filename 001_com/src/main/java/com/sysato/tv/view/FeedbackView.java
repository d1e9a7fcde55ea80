/*
 * Draws a feedback dialog with a title, four report options in one row, submit and cancel buttons,
 * and a prompt in the corner. Sizes and positions are fractions of an 805 by 406 design scaled to
 * the screen. createViews and createRects build the children and their rectangles, initViewStyles
 * and setupViews style them and fit each text size by measuring, computeLayout fills the
 * rectangles from the measured sizes, and onLayout applies them. D-pad calls move between two
 * focus areas: in the option row, left and right cycle a one-bit option flag, and in the button
 * row they toggle between submit and cancel. confirmSelection reports the choice to the listener
 * given to setListener.
 */
package com.sysato.tv.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.sysato.tvbox.R;

public class FeedbackView extends BaseItemView {

    private TextView titleView;
    private OptionRadioView cannotWatchOption;
    private OptionRadioView instabilityOption;
    private OptionRadioView contentErrorOption;
    private OptionRadioView otherOption;
    private TextView submitButton;
    private TextView cancelButton;
    private TextView promptView;


    /**
     * Receives the result in confirmSelection; it stays null until setListener is called.
     */
    private ItemActionListener listener;

    /**
     * Child rectangles, allocated in createRects, filled in computeLayout and read in onLayout;
     * computeLayout throws a NullPointerException if createRects has not run first.
     */
    private Rect titleRect;
    private Rect cannotWatchRect;
    private Rect instabilityRect;
    private Rect contentErrorRect;
    private Rect radioOtherRect;
    private Rect submitRect;
    private Rect cancelRect;
    private Rect promptRect;

    // option flags, combined as a bit mask in setOtherRadioButtonBg
    private static final int OPTION_CANNOT_WATCH = 0x01;
    /**
     * Each flag is the previous one shifted left by one bit, which KeyLeft and KeyRight rely on to
     * step between neighbouring options.
     */
    private static final int OPTION_INSTABILITY = 0x02;
    private static final int OPTION_CONTENT_ERROR = 0x04;
    private static final int OPTION_OTHER = 0x08;

    /**
     * Only ever holds one of the four option flags, because every change is a wrap to an end or a
     * single shift inside the range. It starts on the first option, matching the setState(true,
     * true) that initViewStyles gives cannotWatchOption.
     */
    private int selectedOption = OPTION_CANNOT_WATCH;

    private static final int BUTTON_OK = 0X01;
    private static final int BUTTON_CANCEL = 0X02;

    private Context context;
    private int marginLeft;
    private int marginTop;
    /**
     * Starts on submit and is only ever BUTTON_OK or BUTTON_CANCEL, since every change is a
     * two-way toggle.
     */
    private int selectedButton = BUTTON_OK;

    /**
     * Starts at 1, which is RADIO_BUTTON_AREA, so the option row has focus first; KeyTop and
     * KeyBottom toggle it.
     */
    private int focusArea = 1;

    private static final int RADIO_BUTTON_AREA = 1;


    private static final int BOTTOM_BUTTON_AREA = 2;


    public FeedbackView(Context context) {
        super(context);
        this.context = context;
        setBackgroundResource(R.drawable.feedback_bg);
    }

    /**
     * Marks the given option with setState(true, false) and then resets the other three; an
     * argument that is not one of the four flags changes nothing.
     */
    private void selectOption(int option) {
        switch (option) {
            case OPTION_CANNOT_WATCH:
                cannotWatchOption.setState(true, false);
                setOtherRadioButtonBg(option);
                break;
            case OPTION_INSTABILITY:
                instabilityOption.setState(true, false);
                setOtherRadioButtonBg(option);
                break;
            case OPTION_CONTENT_ERROR:
                contentErrorOption.setState(true, false);
                setOtherRadioButtonBg(option);
                break;
            case OPTION_OTHER:
                otherOption.setState(true, false);
                setOtherRadioButtonBg(option);
                break;
        }
    }

    /**
     * Gives the chosen button the selected state and the button colour, and deselects the other
     * button and turns it black, so only one of the two is selected.
     */
    private void highlightButton(int button) {
        switch (button) {
            case BUTTON_OK:
                submitButton.setSelected(true);
                submitButton.setTextColor(context.getResources().getColor(R.color.feedback_button_color));
                cancelButton.setSelected(false);
                cancelButton.setTextColor(context.getResources().getColor(R.color.black));
                break;
            case BUTTON_CANCEL:
                cancelButton.setSelected(true);
                cancelButton.setTextColor(context.getResources().getColor(R.color.feedback_button_color));
                submitButton.setSelected(false);
                submitButton.setTextColor(context.getResources().getColor(R.color.black));
                break;
        }
    }

    /**
     * Calls setState(false, false) on every option whose bit is clear in the mask; with a single
     * flag such as 0x04 it resets the options for 0x01, 0x02 and 0x08 and leaves the content error
     * option untouched.
     */
    private void setOtherRadioButtonBg(int selectedOption) {

        if ((selectedOption & OPTION_CANNOT_WATCH) == 0) {
            cannotWatchOption.setState(false, false);
        }

        if ((selectedOption & OPTION_INSTABILITY) == 0) {
            instabilityOption.setState(false, false);
        }

        if ((selectedOption & OPTION_CONTENT_ERROR) == 0) {
            contentErrorOption.setState(false, false);
        }

        if ((selectedOption & OPTION_OTHER) == 0) {
            otherOption.setState(false, false);
        }
    }

    @Override
    public boolean KeyBottom() {
        // With only two areas, this toggle always moves focus to the other area.
        focusArea = (focusArea == RADIO_BUTTON_AREA) ? BOTTOM_BUTTON_AREA : RADIO_BUTTON_AREA;
        // Back in the option row: the current option is marked again, and the remembered button
        // loses its selected state while keeping the button colour.
        if (focusArea == RADIO_BUTTON_AREA) {
            selectOption(selectedOption);
            switch (selectedButton) {
                case BUTTON_OK:
                    submitButton.setSelected(false);
                    submitButton.setTextColor(context.getResources().getColor(R.color.feedback_button_color));
                    break;
                case BUTTON_CANCEL:
                    cancelButton.setSelected(false);
                    cancelButton.setTextColor(context.getResources().getColor(R.color.feedback_button_color));
                    break;
            }
        } else {
            // Entering the button row: the remembered button is highlighted, and the current
            // option is switched to setState(false, true), the form it has while focus is on the
            // buttons.
            highlightButton(selectedButton);
            switch (selectedOption) {
                case OPTION_CANNOT_WATCH:
                    cannotWatchOption.setState(false, true);
                    break;
                case OPTION_INSTABILITY:
                    instabilityOption.setState(false, true);
                    break;
                case OPTION_CONTENT_ERROR:
                    contentErrorOption.setState(false, true);
                    break;
                case OPTION_OTHER:
                    otherOption.setState(false, true);
                    break;
            }
        }
        return true;
    }

    @Override
    public boolean KeyLeft() {
        if (focusArea == RADIO_BUTTON_AREA) {
            // Wraps from the first option to the last; otherwise a right shift steps back one,
            // e.g. 0x04 >> 1 = 0x02.
            if (selectedOption == OPTION_CANNOT_WATCH) {
                selectedOption = OPTION_OTHER;
                selectOption(selectedOption);
            } else {
                selectedOption = selectedOption >> 1;
                selectOption(selectedOption);
            }
        } else {
            // With only two buttons, left and right both just toggle.
            selectedButton = (selectedButton == BUTTON_OK) ? BUTTON_CANCEL : BUTTON_OK;
            highlightButton(selectedButton);
        }
        return true;
    }

    @Override
    public boolean KeyRight() {
        if (focusArea == RADIO_BUTTON_AREA) {
            // Wraps from the last option to the first; otherwise a left shift steps forward one,
            // e.g. 0x02 << 1 = 0x04.
            if (selectedOption == OPTION_OTHER) {
                selectedOption = OPTION_CANNOT_WATCH;
                selectOption(selectedOption);
            } else {
                selectedOption = selectedOption << 1;
                selectOption(selectedOption);
            }
        } else {
            selectedButton = (selectedButton == BUTTON_OK) ? BUTTON_CANCEL : BUTTON_OK;
            highlightButton(selectedButton);
        }

        return true;
    }

    @Override
    public boolean KeyTop() {
        // Same toggle and restyling as KeyBottom, so up and down behave identically.
        focusArea = (focusArea == RADIO_BUTTON_AREA) ? BOTTOM_BUTTON_AREA : RADIO_BUTTON_AREA;
        if (focusArea == RADIO_BUTTON_AREA) {
            selectOption(selectedOption);
            switch (selectedButton) {
                case BUTTON_OK:
                    submitButton.setSelected(false);
                    submitButton.setTextColor(context.getResources().getColor(R.color.feedback_button_color));
                    break;
                case BUTTON_CANCEL:
                    cancelButton.setSelected(false);
                    cancelButton.setTextColor(context.getResources().getColor(R.color.feedback_button_color));
                    break;
            }
        } else {
            highlightButton(selectedButton);
            switch (selectedOption) {
                case OPTION_CANNOT_WATCH:
                    cannotWatchOption.setState(false, true);
                    break;
                case OPTION_INSTABILITY:
                    instabilityOption.setState(false, true);
                    break;
                case OPTION_CONTENT_ERROR:
                    contentErrorOption.setState(false, true);
                    break;
                case OPTION_OTHER:
                    otherOption.setState(false, true);
                    break;
            }
        }
        return true;
    }

    /**
     * Grows the text until the view's measured height, padding included, reaches a target. Top and
     * bottom padding are each paddingBottomTotal / 2 + paddingTopTotal, and the target is
     * paddingTopTotal * 2 + height + paddingBottomTotal. For the buttons at a dialog height of
     * 406, the padding is 11 + 7 = 18 on each side and the target is 14 + 22 + 22 = 58, leaving 22
     * for the text line.
     */
    public float fitTextSize(TextView textView, int height, int padding, int paddingTopTotal, int paddingBottomTotal) {
        float textSize = 5;
        while (true) {
            // text sizes are tried in steps of two
            textView.setTextSize(++textSize);
            textSize++;

            textView.setPadding(padding, paddingBottomTotal / 2 + paddingTopTotal, padding, paddingBottomTotal / 2 + paddingTopTotal);
            measureView(textView);

            if (textView.getMeasuredHeight() >= paddingTopTotal * 2 + height + paddingBottomTotal) {
                break;
            }
        }
        textView.setGravity(Gravity.CENTER);
        // Re-measures at exactly the target height with an unspecified width, so the measured
        // width that computeLayout uses comes from the text and padding while the height is
        // pinned.
        int heightSpec = MeasureSpec.makeMeasureSpec(paddingTopTotal * 2 + height + paddingBottomTotal, MeasureSpec.EXACTLY);
        int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        textView.measure(widthSpec, heightSpec);
        // textSize is one past the last size applied, so this returns the size now on the view:
        // the first that reached the target height, possibly taller than it.
        return textSize - 1;
    }

    /**
     * Uses the same stepping as fitTextSize, but compares only the option's title height against
     * height, with no padding and no final exact re-measure.
     */
    public float fitOptionTextSize(OptionRadioView view, int height) {
        float textSize = 5;
        while (true) {
            // text sizes are tried in steps of two
            view.getTitleView().setTextSize(++textSize);
            textSize++;
            measureView(view);
            if (view.getTitleView().getMeasuredHeight() >= height) {
                break;
            }
        }
        return textSize - 1;
    }

    @Override
    public void setupViews() {
        // The dialog is 805/1028 of the screen width with a 16:9 height; on a 1920-pixel-wide
        // screen that is 1503 by 845 after integer division.
        viewWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth() * 805 / 1028;
        viewHeight = viewWidth * 1080 / 1920;

        // Margins scale from 69 and 44 units of the 805 by 406 design; for a 1503 by 845 dialog
        // they are 128 and 91.
        marginLeft = viewWidth * 69 / 805;
        marginTop = viewHeight * 44 / 406;


        titleView.setText(R.string.feedback_dialog_title);
        titleView.setIncludeFontPadding(false);
        // The title is fitted to 33/406 of the dialog height, and the options, buttons and prompt
        // to 22/406.
        fitTextSize(titleView, viewHeight * 33 / 406);
        cannotWatchOption.setTitleText(R.string.feedback_dialog_cannot_watch);
        cannotWatchOption.setIncludeFontPadding(false);
        fitOptionTextSize(cannotWatchOption, viewHeight * 22 / 406);
        instabilityOption.setTitleText(R.string.feedback_dialog_movie_instability);
        instabilityOption.setIncludeFontPadding(false);
        fitOptionTextSize(instabilityOption, viewHeight * 22 / 406);
        contentErrorOption.setTitleText(R.string.feedback_dialog_content_error);
        contentErrorOption.setIncludeFontPadding(false);
        fitOptionTextSize(contentErrorOption, viewHeight * 22 / 406);
        otherOption.setTitleText(R.string.feedback_dialog_other);
        otherOption.setIncludeFontPadding(false);
        fitOptionTextSize(otherOption, viewHeight * 22 / 406);
        submitButton.setText(R.string.feedback_dialog_submit);
        submitButton.setIncludeFontPadding(false);
        // Buttons get horizontal padding of 64/805 of the width, and the 7/406 and 22/406 values
        // feed the padding and total height worked out in fitTextSize.
        fitTextSize(submitButton, viewHeight * 22 / 406, viewWidth * 64 / 805, viewHeight * 7 / 406, viewHeight * 22 / 406);
        cancelButton.setText(R.string.feedback_dialog_cancel);
        cancelButton.setIncludeFontPadding(false);
        fitTextSize(cancelButton, viewHeight * 22 / 406, viewWidth * 64 / 805, viewHeight * 7 / 406, viewHeight * 22 / 406);

        promptView.setText(R.string.feedback_dialog_prompt);
        promptView.setIncludeFontPadding(false);
        fitTextSize(promptView, viewHeight * 22 / 406);

        Log.i("test", "" + fitTextSize(promptView, viewHeight * 22 / 406));
    }

    /**
     * Only allocates the children; setupViews, initViewStyles, addChildViews and onLayout all
     * dereference them, so this has to run before any of those.
     */
    @Override
    public void createViews(Context context) {
        titleView = new TextView(context);
        cannotWatchOption = new OptionRadioView(context);
        instabilityOption = new OptionRadioView(context);
        contentErrorOption = new OptionRadioView(context);
        otherOption = new OptionRadioView(context);
        submitButton = new TextView(context);
        cancelButton = new TextView(context);
        promptView = new TextView(context);
    }

    /**
     * Places each child from its measured size, so it has to follow the text fitting in
     * setupViews. The four options share one row 65/406 below the title, each starting 32/805
     * after the previous one's right edge, so the row's total width depends on the fitted text.
     */
    @Override
    public void computeLayout(boolean changed, int left, int top, int right, int bottom) {
        titleRect.left = marginLeft;
        titleRect.right = titleRect.left + titleView.getMeasuredWidth();

        titleRect.top = marginTop;
        titleRect.bottom = titleRect.top + titleView.getMeasuredHeight();


        cannotWatchRect.left = titleRect.left;
        cannotWatchRect.right = cannotWatchRect.left + cannotWatchOption.getMeasuredWidth();
        cannotWatchRect.top = titleRect.bottom + viewHeight * 65 / 406;
        cannotWatchRect.bottom = cannotWatchRect.top + cannotWatchOption.getMeasuredHeight();

        instabilityRect.left = cannotWatchRect.right + viewWidth * 32 / 805;
        instabilityRect.right = instabilityRect.left + instabilityOption.getMeasuredWidth();
        instabilityRect.top = titleRect.bottom + viewHeight * 65 / 406;
        instabilityRect.bottom = instabilityRect.top + instabilityOption.getMeasuredHeight();

        contentErrorRect.left = instabilityRect.right + viewWidth * 32 / 805;
        contentErrorRect.right = contentErrorRect.left + contentErrorOption.getMeasuredWidth();
        contentErrorRect.top = titleRect.bottom + viewHeight * 65 / 406;
        contentErrorRect.bottom = contentErrorRect.top + contentErrorOption.getMeasuredHeight();

        radioOtherRect.left = contentErrorRect.right + viewWidth * 32 / 805;
        radioOtherRect.right = radioOtherRect.left + otherOption.getMeasuredWidth();
        radioOtherRect.top = titleRect.bottom + viewHeight * 65 / 406;
        radioOtherRect.bottom = radioOtherRect.top + otherOption.getMeasuredHeight();

        submitRect.left = viewWidth * 128 / 805;
        submitRect.right = submitRect.left + submitButton.getMeasuredWidth();
        // Both buttons start 84/406 below the option row, raised by half of 22/406; submit is
        // inset 128/805 from the left and cancel by the same amount from the right.
        submitRect.top = radioOtherRect.bottom + viewHeight * 84 / 406 - (viewHeight * 22 / 406) / 2;
        submitRect.bottom = submitRect.top + submitButton.getMeasuredHeight();

        cancelRect.right = viewWidth - viewWidth * 128 / 805;
        cancelRect.left = cancelRect.right - cancelButton.getMeasuredWidth();
        cancelRect.top = radioOtherRect.bottom + viewHeight * 84 / 406 - (viewHeight * 22 / 406) / 2;
        cancelRect.bottom = cancelRect.top + cancelButton.getMeasuredHeight();

        // The prompt is pinned to the bottom-right corner, inset 22/805 from the right and 22/406
        // from the bottom.
        promptRect.right = viewWidth - viewWidth * 22 / 805;
        promptRect.left = promptRect.right - promptView.getMeasuredWidth();
        promptRect.bottom = viewHeight - viewHeight * 22 / 406;
        promptRect.top = promptRect.bottom - promptView.getMeasuredHeight();

    }

    @Override
    public void createRects() {
        titleRect = new Rect();
        cannotWatchRect = new Rect();
        instabilityRect = new Rect();
        contentErrorRect = new Rect();
        radioOtherRect = new Rect();
        submitRect = new Rect();
        cancelRect = new Rect();
        promptRect = new Rect();
    }

    /**
     * Gives the first option the setState(true, true) form and resets the others, matching the
     * initial selectedOption, and leaves both buttons unselected because focus starts in the
     * option row.
     */
    @Override
    public void initViewStyles(Context context) {
        titleView.setTextColor(context.getResources().getColor(R.color.white));

        cannotWatchOption.setState(true, true);

        instabilityOption.setState(false, false);
        contentErrorOption.setState(false, false);
        otherOption.setState(false, false);

        submitButton.setTextColor(context.getResources().getColor(R.color.feedback_button_color));
        submitButton.setBackgroundResource(R.drawable.feedback_button_bg);
        cancelButton.setTextColor(context.getResources().getColor(R.color.black));
        cancelButton.setBackgroundResource(R.drawable.feedback_button_bg);
        promptView.setTextColor(context.getResources().getColor(R.color.feedback_prompt_color));
        promptView.setBackgroundResource(R.drawable.feedback_prompt);

        submitButton.setSelected(false);
        cancelButton.setSelected(false);
    }

    @Override
    public void addChildViews() {
        addView(titleView);
        addView(cannotWatchOption);
        addView(instabilityOption);
        addView(contentErrorOption);
        addView(otherOption);
        addView(submitButton);
        addView(cancelButton);
        addView(promptView);
    }

    /**
     * Acts only when focus is on the button row, and returns true in every case. listener must be
     * set through setListener before this runs, and onSelect receives a single option flag.
     */
    public boolean confirmSelection() {
        if (focusArea == BOTTOM_BUTTON_AREA) {
            if (selectedButton == BUTTON_OK) {
                // Submit reports the current option flag.
                listener.onSelect(selectedOption);
            } else {
                // Cancel calls onConfirm instead and passes no option.
                listener.onConfirm();
            }
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Runs the base layout and then places each child at the rectangle computeLayout filled
        // for it.
        super.onLayout(changed, left, top, right, bottom);
        titleView.layout(titleRect.left, titleRect.top, titleRect.right, titleRect.bottom);
        cannotWatchOption.layout(cannotWatchRect.left, cannotWatchRect.top, cannotWatchRect.right, cannotWatchRect.bottom);
        instabilityOption.layout(instabilityRect.left, instabilityRect.top, instabilityRect.right, instabilityRect.bottom);
        contentErrorOption.layout(contentErrorRect.left, contentErrorRect.top, contentErrorRect.right, contentErrorRect.bottom);
        otherOption.layout(radioOtherRect.left, radioOtherRect.top, radioOtherRect.right, radioOtherRect.bottom);
        submitButton.layout(submitRect.left, submitRect.top, submitRect.right, submitRect.bottom);
        cancelButton.layout(cancelRect.left, cancelRect.top, cancelRect.right, cancelRect.bottom);
        promptView.layout(promptRect.left, promptRect.top, promptRect.right, promptRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the parent's measure specs and reports the fixed size computed in setupViews.
        setMeasuredDimension(viewWidth, viewHeight);
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

}
