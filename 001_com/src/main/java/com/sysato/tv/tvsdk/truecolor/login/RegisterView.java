/*
 * Builds a full-screen registration form for remote-control use: a rounded frame, a title, four
 * icon-labelled text fields and two image buttons. The constructor reads the display size, creates
 * the children and scales every size from a 1920×1080 design. It then allocates the rectangles
 * that each layout pass fills. D-pad keys move one index through the inputViews array and toggle
 * focusability. The complete button or the confirm field's Done action passes all four raw strings
 * to a CompleteClickListener, which can reply through the show…Error methods.
 */
package com.sysato.tv.tvsdk.truecolor.login;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.sysato.tv.tvsdk.truecolor.appinfo.TcResources;

/*
 *   注册页面
 */
public class RegisterView extends ViewGroup {
    /**
     * Positions in this view's own coordinates. They are public and are rewritten in place by
     * layoutRects on every layout pass.
     */
    public Rect frameRect, titleRect, reserveRect,
            nickEditRect, accountEditRect, passwordEditRect, confirmEditRect, completeRect,
            backRect;
    /*图标区域*/
    public Rect nickIconRect,accountIconRect,passwordIconRect,confirmIconRect;

    private ImageView accountIcon;/*"用户名"图标*/
    private ImageView passwordIcon;/*"密码"图标*/
    private ImageView confirmPasswordIcon;/*"再次确认密码"图标*/
    private ImageView nicknameIcon;/*"昵称"图标*/

    /*每个图标宽度高度*/
    private int iconWidth,iconHeight;

    private EditText nickEdit;
    private EditText accountEdit;/*用户名文本框*/
    private EditText passwordEdit;/*密码文本框*/
    private EditText confirmPasswordEdit;/*再次确认密码*/
    private ImageView completeButton;/*"完成"按钮*/

    private ImageView backButton;

    private RoundRectView frameView;
    /**
     * Set in onMeasure: 535×592 on a 1920×1080 display.
     */
    private int frameWidth, frameHeight;
    private TextView titleView;
    /*每个文本框的宽度高度*/
    private int nickEditWidth, nickEditHeight;
    private int accountEditWidth, accountEditHeight;
    private int passwordEditWidth, passwordEditHeight;
    private int confirmEditWidth, confirmEditHeight;

    private int maxWidth, maxHeight;
    /**
     * Both copy the display size in computeSizes and bound the whole layout. The measure specs
     * passed in never change them.
     */
    private int screenWidth, screenHeight;
    private int displayWidth, displayHeight;
    private int titleWidth, titleHeight;
    private int titleTopMargin;
    private int completeWidth, completeHeight;
    private int backWidth, backHeight;
    /**
     * Base spacing, 4 px at 1080 high. Field rows are one gap apart, the first row sits eight gaps
     * below the title, and the two buttons are one gap apart.
     */
    private int gap;
    private int paddingH, paddingV;

    private Context context;

    /**
     * Index into inputViews of the control that key navigation treats as current. It starts at the
     * nickname field.
     */
    private int currentIndex = 0;
    /**
     * Navigation order: 0 nickname, 1 account, 2 password, 3 confirm, 4 complete button, 5 back
     * button. Indexes 4 and 5 share one row below the fields.
     */
    private View[] inputViews = new View[6];

    /**
     * The order matters. The display size must be read before initViews, which scales text size
     * and padding by it. initViews must run before computeSizes, which measures accountIcon.
     * initRects only allocates the rectangles; layoutRects fills them later.
     */
    public RegisterView(Context context) {
        super(context);
        this.context = context;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        displayWidth = dm.widthPixels;
        displayHeight = dm.heightPixels;
        initViews();
        computeSizes();
        initRects();
    }
    /**
     * Allocates each rectangle once. layoutRects mutates them in place on every pass, so it
     * depends on this having run.
     */
    private void initRects() {
        frameRect = new Rect();
        titleRect = new Rect();
        reserveRect = new Rect();
        nickEditRect = new Rect();
        accountEditRect = new Rect();
        passwordEditRect = new Rect();
        confirmEditRect = new Rect();
        completeRect = new Rect();
        backRect = new Rect();

        nickIconRect = new Rect();
        accountIconRect = new Rect();
        passwordIconRect = new Rect();
        confirmIconRect = new Rect();
    }


    /**
     * The rectangle already holds the child's position relative to this view.
     */
    private void layoutView(View child, Rect rect) {
        child.layout(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Derives every rectangle from the sizes set by computeSizes and onMeasure, so it only gives
     * correct positions after a measure pass.
     */
    private void layoutRects() {
        // The frame is centred on the screen. At 1920×1080 with a 535×592 frame, this gives left
        // 692, top 244, right 1227 and bottom 836.
        frameRect.left = (screenWidth - frameWidth) / 2;
        frameRect.top = (screenHeight - frameHeight) / 2;
        frameRect.right = frameRect.left + frameWidth;
        frameRect.bottom = frameRect.top + frameHeight;
        // The round-rect shape is given in the frame view's own coordinates, starting at 0,0, not
        // in this view's coordinates.
        RectF rect = new RectF(0,0,frameRect.right-frameRect.left,frameRect.bottom-frameRect.top);
        frameView.setRect(rect);
        frameView.setRadius(55, 55);
        frameView.setColor(Color.parseColor("#191919"));

        /*标题位置*/
        titleRect.left = (screenWidth - titleWidth) / 2;
        titleRect.top = frameRect.top + titleTopMargin;
        titleRect.right = titleRect.left + titleWidth;
        titleRect.bottom = titleRect.top + titleHeight;

        /*nickname输入框及图标的位置*/
        nickIconRect.left = (screenWidth - (iconWidth + nickEditWidth + gap)) / 2;
        // The icon is centred vertically on its field. At 1080 high it sits (99 - 35) / 2 = 32 px
        // below the field top.
        nickIconRect.top = titleRect.bottom + gap*8 + (nickEditHeight - iconHeight) / 2;
        nickIconRect.right = nickIconRect.left + iconWidth;
        nickIconRect.bottom = nickIconRect.top + iconHeight;

        nickEditRect.left = nickIconRect.right + gap;
        nickEditRect.top = titleRect.bottom + gap * 8;
        nickEditRect.right = nickEditRect.left + nickEditWidth;
        nickEditRect.bottom = nickEditRect.top + nickEditHeight;
        /*用户名输入框及图标的位置*/
        accountIconRect.left = (screenWidth - (iconWidth + accountEditWidth + gap)) / 2;
        accountIconRect.top = nickEditRect.bottom + gap + (accountEditHeight - iconHeight) / 2;
        accountIconRect.right = accountIconRect.left + iconWidth;
        accountIconRect.bottom = accountIconRect.top + iconHeight;

        accountEditRect.left = accountIconRect.right + gap;
        accountEditRect.top = nickEditRect.bottom + gap;
        accountEditRect.right = accountEditRect.left + accountEditWidth;
        accountEditRect.bottom = accountEditRect.top + accountEditHeight;
        /*密码输入框及图标位置*/
        passwordIconRect.left = (screenWidth - (iconWidth + passwordEditWidth + gap)) / 2;
        passwordIconRect.top = accountEditRect.bottom + gap + (passwordEditHeight - iconHeight) / 2;
        passwordIconRect.right = passwordIconRect.left + iconWidth;
        passwordIconRect.bottom = passwordIconRect.top + iconHeight;

        passwordEditRect.left = passwordIconRect.right + gap;
        passwordEditRect.top = accountEditRect.bottom + gap;
        passwordEditRect.right = passwordEditRect.left + passwordEditWidth;
        passwordEditRect.bottom = passwordEditRect.top + passwordEditHeight;
        /*确认密码输入框及图标的位置*/
        confirmIconRect.left = (screenWidth - (iconWidth + confirmEditWidth + gap)) / 2;
        confirmIconRect.top = passwordEditRect.bottom + gap + (confirmEditHeight - iconHeight) / 2;
        confirmIconRect.right = confirmIconRect.left + iconWidth;
        confirmIconRect.bottom = confirmIconRect.top + iconHeight;

        confirmEditRect.left = confirmIconRect.right + gap;
        confirmEditRect.top = passwordEditRect.bottom + gap;
        confirmEditRect.right = confirmEditRect.left + confirmEditWidth;
        confirmEditRect.bottom = confirmEditRect.top + confirmEditHeight;

        // The two buttons are centred as a pair. At 1920 wide, (1920 - (290 + 209 + 4)) / 2 = 708,
        // so complete spans 708–998 and back starts at 1002.
        completeRect.left = (screenWidth - (completeWidth + backWidth + gap)) / 2;
        // Each button's top is half its height above the frame bottom, so the button straddles the
        // frame's lower edge. At 1080p that is 836 - 65 = 771.
        completeRect.top = frameRect.bottom - completeHeight /2;
        completeRect.right = completeRect.left + completeWidth;
        completeRect.bottom = completeRect.top + completeHeight;

        backRect.left = completeRect.right + gap;
        backRect.top = frameRect.bottom - backHeight /2;
        backRect.right = backRect.left + backWidth;
        backRect.bottom = backRect.top + backHeight;
    }

    /**
     * Scales sizes from a 1920×1080 design to the real display. Multiplying before dividing keeps
     * integer truncation to a single step; for example, 446 × 1280 / 1920 gives 297 on a 1280-wide
     * screen.
     */
    private void computeSizes() {
        screenWidth = displayWidth;
        screenHeight = displayHeight;
        accountEditWidth = screenWidth * 446 / 1920;
        accountEditHeight = screenHeight * 99 / 1080;
        nickEditWidth = accountEditWidth;
        nickEditHeight = accountEditHeight;
        passwordEditWidth = accountEditWidth;
        passwordEditHeight = accountEditHeight;
        confirmEditWidth = accountEditWidth;
        confirmEditHeight = accountEditHeight;
        // Button heights are scaled by screen width, like their widths, so the buttons keep their
        // design aspect ratio on any display shape. This matches scaling by height only on 16:9
        // screens.
        completeWidth = screenWidth * 290 / 1920;
        completeHeight = screenWidth * 130 / 1920;
        backWidth = screenWidth * 209 / 1920;
        backHeight = screenWidth * 130 / 1920;
        titleTopMargin = screenHeight * 40 / 1080;
        gap = screenHeight * 4 / 1080;

        accountIcon.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        /*图标宽度/高度设置*/
        iconWidth = screenHeight * 35 / 1080;
        iconHeight = screenHeight * 35 / 1080;

    }

    /**
     * Creates each child and adds it in drawing order. The frame comes first, so the title, fields
     * and buttons draw over it, and the buttons stay visible where they overlap its lower edge.
     * Each field and button is also registered at its navigation index.
     */
    private void initViews() {


        frameView = new RoundRectView(context);
        addView(frameView);
        /*标题设置*/
        titleView = new TextView(context);
        titleView.getPaint().setFakeBoldText(true);
        // The text size is in pixels and scales with display height, giving 37 px at 1080 high.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,displayHeight*37/1080);
        titleView.setTextColor(Color.parseColor("#a8a8a8"));
        titleView.setText(TcResources.getLocalizedString(context,"register"));

        addView(titleView);
        /*nickname文本框设置*/
        nickEdit = new EditText(context);
        nickEdit.setTextColor(Color.WHITE);
        nickEdit.setGravity(Gravity.CENTER);
        nickEdit.setSingleLine();
        String hintNick = TcResources.getLocalizedString(context, "hint_nick");
        nickEdit.setHint(hintNick);
        // The nickname and account fields accept at most 80 characters. The LengthFilter truncates
        // longer input, including pasted text.
        int nickLen = 80;
        nickEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(nickLen) });
        nickEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        nickEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Padding is about 1.8% of the width and 1.3% of the height: 35 and 14 px on 1920×1080.
        // Each later field recomputes the same values.
        paddingH = displayWidth * 146 / 8000;
        paddingV = displayHeight * 106 / 8000;
        nickEdit.setPadding(paddingH, paddingV, paddingH, paddingV);

        nickEdit.setBackgroundDrawable(TcResources.createTriStateSelector(context,
                "account_register_edit_normal", "account_register_edit_select", "account_register_edit_select"));
        addView(nickEdit);
        inputViews[0] = nickEdit;
        /*用户名文本框设置*/
        accountEdit = new EditText(context);
        // View.generateViewId exists only from API 17, so on older devices the account field keeps
        // no id.
        if (Build.VERSION.SDK_INT >= 17) {
            accountEdit.setId(View.generateViewId());
        }
        accountEdit.setTextColor(Color.WHITE);
        accountEdit.setGravity(Gravity.CENTER);
        accountEdit.setSingleLine();
        String hintText = TcResources.getLocalizedString(context, "hint_register");
        accountEdit.setHint(hintText);
        int accountLen = 80;
        accountEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(accountLen) });
        accountEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        accountEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        paddingH = displayWidth * 146 / 8000;
        paddingV = displayHeight * 106 / 8000;
        accountEdit.setPadding(paddingH, paddingV, paddingH, paddingV);
        accountEdit.setBackgroundDrawable(TcResources.createTriStateSelector(context,
                "account_register_edit_normal", "account_register_edit_select", "account_register_edit_select"));
        addView(accountEdit);
        inputViews[1] = accountEdit;
        /*密码文本框设置*/
        passwordEdit = new EditText(context);
        passwordEdit.setTextColor(Color.WHITE);
        passwordEdit.setGravity(Gravity.CENTER);
        // The password fields take at most 40 characters. The password input type and
        // PasswordTransformationMethod together mask what is typed.
        int passwordLen = 40;
        passwordEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(passwordLen) });
        passwordEdit.setSingleLine();
        String hintPasswordText = TcResources.getLocalizedString(context, "hint_reg_password");
        passwordEdit.setHint(hintPasswordText);
        passwordEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        paddingH = displayWidth * 146 / 8000;
        paddingV = displayHeight * 106 / 8000;
        passwordEdit.setPadding(paddingH, paddingV, paddingH, paddingV);
        passwordEdit.setBackgroundDrawable(TcResources.createTriStateSelector(context,
                "account_register_edit_normal", "account_register_edit_select", "account_register_edit_select"));
        addView(passwordEdit);
        inputViews[2] = passwordEdit;

        confirmPasswordEdit = new EditText(context);
        /*确认密码文本框设置*/
        confirmPasswordEdit.setTextColor(Color.WHITE);
        confirmPasswordEdit.setGravity(Gravity.CENTER);
        int confirmPasswordLen = 40;
        confirmPasswordEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(confirmPasswordLen) });
        confirmPasswordEdit.setSingleLine();
        String hintConfirmPasswordText = TcResources.getLocalizedString(context, "hint_sure_password");
        confirmPasswordEdit.setHint(hintConfirmPasswordText);
        confirmPasswordEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Only this last field offers Done, labelled with the localized "login" string. Its action
        // runs the same completion path as the complete button.
        confirmPasswordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        confirmPasswordEdit.setImeActionLabel(
                TcResources.getLocalizedString(context, "login"), EditorInfo.IME_ACTION_DONE);
        confirmPasswordEdit.setOnEditorActionListener(editorActionListener);
        paddingH = displayWidth * 146 / 8000;
        paddingV = displayHeight * 106 / 8000;
        confirmPasswordEdit.setPadding(paddingH, paddingV, paddingH, paddingV);
        confirmPasswordEdit.setBackgroundDrawable(TcResources.createTriStateSelector(context,
                "account_register_edit_normal", "account_register_edit_select", "account_register_edit_select"));
        addView(confirmPasswordEdit);
        inputViews[3] = confirmPasswordEdit;

        completeButton = new ImageView(context);
        completeButton.setBackgroundDrawable(TcResources.
                createTriStateSelector(context, "complete_btn_normal", "complete_btn_forces", "complete_btn_press"));
        addView(completeButton);
        // The buttons sit at indexes 4 and 5. dispatchKeyEvent reaches their click listeners
        // through callOnClick when Enter or centre is pressed.
        inputViews[4] = completeButton;
        completeButton.setOnClickListener(completeClickListener);

        backButton = new ImageView(context);
        backButton.setBackgroundDrawable(TcResources.
                createTriStateSelector(context, "back_btn_normal", "back_btn_forces", "back_btn_press"));
        addView(backButton);
        inputViews[5] = backButton;
        backButton.setOnClickListener(returnClickListener);
        /*4个输入框的图标*/
        nicknameIcon = new ImageView(context);
        nicknameIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        nicknameIcon.setImageBitmap(TcResources.loadBitmapDefault(context,"nickname_icon"));
        addView(nicknameIcon);

        accountIcon = new ImageView(context);
        accountIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        accountIcon.setImageBitmap(TcResources.loadBitmapDefault(context,"account_icon"));
        addView(accountIcon);

        passwordIcon = new ImageView(context);
        passwordIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        passwordIcon.setImageBitmap(TcResources.loadBitmapDefault(context,"password_icon"));
        addView(passwordIcon);

        confirmPasswordIcon = new ImageView(context);
        confirmPasswordIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Reuses the same image as the password field's icon.
        confirmPasswordIcon.setImageBitmap(TcResources.loadBitmapDefault(context,"password_icon"));
        addView(confirmPasswordIcon);
    }

    /**
     * Each show…Error method pairs an index with the field stored there. It moves navigation to
     * that field before attaching the localized error bubble to it.
     */
    public void showAccountError() {
        setFocusIndex(1);
        accountEdit.setError(TcResources.getLocalizedString(context, "no_register_account"));
    }

    /**
     * Only the previous and the new control change focusability. The index must be 0–5 or the
     * array access throws. Passing the current index keeps it focusable and reopens the keyboard.
     */
    public void setFocusIndex(int index) {
        inputViews[currentIndex].setFocusable(false);
        currentIndex = index;
        inputViews[currentIndex].setFocusable(true);
        showSoftKeyboard(inputViews[currentIndex]);
    }
    /**
     * Does nothing for the buttons. For a field it asks the input method service to show the
     * keyboard, and skips this if the service lookup returns null.
     */
    public void showSoftKeyboard(View view) {/*输入框获得焦点时显示软键盘*/
        if (view instanceof EditText) {
            InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(view, 0);
            }
        }
    }

    public void showNickError() {
        setFocusIndex(0);
        nickEdit.setError(TcResources.getLocalizedString(context, "no_nick"));
    }

    public void showPasswordError() {
        setFocusIndex(2);
        passwordEdit.setError(TcResources.getLocalizedString(context, "no_password"));
    }

    public void showConfirmError() {
        setFocusIndex(3);
        confirmPasswordEdit.setError(TcResources.getLocalizedString(context, "password_not_equal"));
    }

    /**
     * Reads all four fields and passes the raw text on without checks. Empty fields or mismatched
     * passwords must be caught by the listener.
     */
    OnClickListener completeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String nickStr = nickEdit.getText().toString();
            String accountStr = accountEdit.getText().toString();
            String passwordStr =  passwordEdit.getText().toString();
            String confirmStr =  confirmPasswordEdit.getText().toString();

            completeListener.onComplete(RegisterView.this, nickStr, accountStr, passwordStr, confirmStr);
        }
    };

    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returns false even after handling Done, so the framework still applies its default
            // handling for the action.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String nickStr = nickEdit.getText().toString();
                String accountStr = accountEdit.getText().toString();
                String passwordStr =  passwordEdit.getText().toString();
                String confirmStr =  confirmPasswordEdit.getText().toString();
                completeListener.onComplete(RegisterView.this, nickStr, accountStr, passwordStr, confirmStr);
            }
            return false;
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down moves the index. Every key except Enter or centre on a button is still
        // passed to super so the focused child receives it.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                // Up from back (5) skips complete (4) and lands on confirm (3), since both buttons
                // share one row. From 1 to 4 it steps back by one, and at 0 nothing changes.
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (currentIndex > 0) {
                        inputViews[currentIndex].setFocusable(false);
                        if (currentIndex == 5) {
                            currentIndex--;
                            currentIndex--;
                        } else if (currentIndex == 4) {
                            currentIndex--;
                        } else {
                            currentIndex--;

                        }
                        inputViews[currentIndex].setFocusable(true);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Down stops at the complete button: 3 goes to 4, while 4 and 5 stay put. The
                    // back button is reached only with Right from 4.
                    if (currentIndex < 4) {
                        inputViews[currentIndex].setFocusable(false);
                        currentIndex++;
                        inputViews[currentIndex].setFocusable(true);
                    }
                    break;
                // Left and Right only switch between the two buttons, 5 to 4 and 4 to 5. In the
                // fields they change no index and go on to super.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (currentIndex > 4) {
                        if (currentIndex == 5) {
                            inputViews[currentIndex].setFocusable(false);
                            currentIndex--;
                            inputViews[currentIndex].setFocusable(true);
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (currentIndex < 5) {
                        if (currentIndex == 4) {
                            inputViews[currentIndex].setFocusable(false);
                            currentIndex++;
                            inputViews[currentIndex].setFocusable(true);
                        }
                    }
                    break;
                // Clicks the current control. No field has a click listener here, so for a field
                // this only keeps it focusable, opens the keyboard and lets super deliver the key.
                // For a button the event is consumed by returning true.
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    inputViews[currentIndex].callOnClick();
                    inputViews[currentIndex].setFocusable(true);
                    showSoftKeyboard(inputViews[currentIndex]);
                    if (!(inputViews[currentIndex] instanceof EditText)) {
                        return true;
                    }
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * Returns the one of the six controls that key navigation currently points at.
     */
    public View getCurrentView() {
        return inputViews[currentIndex];
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutRects();
        layoutView(frameView, frameRect);
        layoutView(titleView, titleRect);
        layoutView(nickEdit, nickEditRect);
        layoutView(accountEdit, accountEditRect);
        layoutView(passwordEdit, passwordEditRect);
        layoutView(confirmPasswordEdit, confirmEditRect);
        layoutView(completeButton, completeRect);
        layoutView(backButton, backRect);
        /*输入框图标*/
        layoutView(nicknameIcon, nickIconRect);

        layoutView(accountIcon, accountIconRect);

        layoutView(passwordIcon, passwordIconRect);

        layoutView(confirmPasswordIcon, confirmIconRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's specs are ignored. The frame is 535×592 at 1920×1080.
        maxWidth = screenWidth * 535 / 1920;
        maxHeight = screenHeight * 664 / 1080;
        frameWidth = maxWidth;
        frameHeight = screenHeight * 592 / 1080;
        frameView.measure(MeasureSpec.makeMeasureSpec(frameWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(frameHeight, MeasureSpec.EXACTLY));
        // The title is first measured unconstrained to learn the natural size of its text. It is
        // then measured again with exactly that size, and the size is kept for layoutRects.
        titleView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        titleWidth = titleView.getMeasuredWidth();
        titleHeight = titleView.getMeasuredHeight();
        // MeasureSpec.getSize leaves a plain pixel count unchanged for sizes below 2^30. These
        // calls therefore only wrap the stored sizes in EXACTLY specs.
        titleView.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(titleWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(titleHeight), MeasureSpec.EXACTLY));
        nickEdit.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(nickEditWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(nickEditHeight), MeasureSpec.EXACTLY));

        accountEdit.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(accountEditWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(accountEditHeight), MeasureSpec.EXACTLY));

        passwordEdit.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(passwordEditWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(passwordEditHeight), MeasureSpec.EXACTLY));

        confirmPasswordEdit.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(confirmEditWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(confirmEditHeight), MeasureSpec.EXACTLY));

        completeButton.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(completeWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(completeHeight), MeasureSpec.EXACTLY));

        backButton.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(backWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(backHeight), MeasureSpec.EXACTLY));

        /*图标*/
        nicknameIcon.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(iconWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(iconHeight), MeasureSpec.EXACTLY));

        accountIcon.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(iconWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(iconHeight), MeasureSpec.EXACTLY));

        passwordIcon.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(iconWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(iconHeight), MeasureSpec.EXACTLY));

        confirmPasswordIcon.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(iconWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(iconHeight), MeasureSpec.EXACTLY));

        // Always claims the full display size, whatever the parent offered.
        setMeasuredDimension(screenWidth, screenHeight);

    }
    /**
     * Host callbacks set through the setters below. The complete button and the Done action call
     * completeListener, and the back button calls returnListener.
     */
    CompleteClickListener completeListener;
    ReturnClickListener returnListener;

    public void setCompleteClick(CompleteClickListener completeClick) {
        completeListener = completeClick;
    }



    public void setReturnClick(ReturnClickListener returnClick) {
        returnListener = returnClick;
    }

    /**
     * Forwards the back button click straight to the host's ReturnClickListener with no arguments.
     */
    View.OnClickListener returnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            returnListener.onReturnClick();
        }
    };


    /**
     * Receives the view itself, so the handler can call showNickError and the other show…Error
     * methods on it.
     */
    public interface CompleteClickListener {
        void onComplete(RegisterView registerView, String nick, String account, String password, String confirm);
    }

    public interface ReturnClickListener {
        void onReturnClick();
    }
}
