/*
 * Builds a fixed login panel for a TV screen: a rounded background, a title, a head image, account
 * and password fields, and login and register buttons, all sized as fractions of the display's
 * pixel size. The constructor creates the children, scales their sizes from the display metrics
 * and allocates the rectangles. onMeasure then fixes the panel and title sizes from the measure
 * spec, and onLayout fills the rectangles and places every child. D-pad presses move an index
 * across the four focusable views before normal key dispatch runs, and register-button clicks go
 * to a listener supplied from outside.
 */
package com.sysato.tv.tvsdk.truecolor.login;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.sysato.tv.tvsdk.truecolor.appinfo.TcResources;

public class AccountLoginLayout extends ViewGroup {
    private static String TAG = AccountLoginLayout.class.getCanonicalName();
    /**
     * Set through setRegisterBtListener; registerClickListener calls it directly, so it must be
     * set before the register button can be clicked.
     */
    RegisterClickListener registerListener;
    private RoundRectView backgroundView;
    private TextView titleView;
    private ImageView headView;
    private Context context;
    private int displayWidth;
    private int displayHeight;
    private int designWidth;
    private int designHeight;
    /**
     * Taken from the measure spec in onMeasure and used by computeLayout for horizontal centring,
     * so layout is only correct after a measure pass.
     */
    private int measuredWidth;
    private int measuredHeight;
    private int panelWidth;
    private int panelHeight;
    private int titleWidth;
    private int titleHeight;
    private int headWidth;
    private int headHeight;
    private int accountEditWidth;
    private int accountEditHeight;
    private int passwordEditWidth;
    private int passwordEditHeight;
    private int loginButtonWidth;
    private int loginButtonHeight;
    private int registerButtonWidth;
    private int registerButtonHeight;
    private int titleTop;
    private int gap;
    private int headTop;
    private int accountEditTop;
    private int passwordEditTop;
    private int editPaddingX;
    private int editPaddingY;
    /**
     * Index into focusableViews; only dispatchKeyEvent changes it, and its guards keep it within 0
     * to 3.
     */
    private int focusIndex = 0;
    /**
     * Slot order is fixed by createChildViews: 0 account edit, 1 password edit, 2 login button, 3
     * register button; the D-pad rules depend on that order.
     */
    private View[] focusableViews = new View[4];
    public EditText accountEdit;
    public EditText passwordEdit;
    public ImageView loginButton;
    public ImageView registerButton;
    /**
     * These rectangles exist once the constructor has run, but they hold zeros until the first
     * onLayout fills them.
     */
    public Rect panelRect;
    public Rect titleRect;
    public Rect headRect;
    public Rect accountEditRect;
    public Rect passwordEditRect;
    public Rect loginButtonRect;
    public Rect registerButtonRect;

    public interface RegisterClickListener {
        void onRegisterClick();
    }

    private View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.e(TAG, "onClick: .....");
            registerListener.onRegisterClick();
        }
    };

    /**
     * The display size must be read before createChildViews and computeSizes, because both scale
     * their values from it; initRects must run before any layout pass uses the rectangles.
     */
    public AccountLoginLayout(Context context) {
        super(context);
        this.context = context;
        displayWidth = getResources().getDisplayMetrics().widthPixels;
        displayHeight = getResources().getDisplayMetrics().heightPixels;
        createChildViews();
        computeSizes();
        initRects();
    }

    private void layoutChild(View view, Rect rect) {
        view.layout(rect.left, rect.top, rect.right, rect.bottom);
    }

    private void initRects() {
        panelRect = new Rect();
        titleRect = new Rect();
        headRect = new Rect();
        accountEditRect = new Rect();
        passwordEditRect = new Rect();
        loginButtonRect = new Rect();
        registerButtonRect = new Rect();
    }

    /**
     * Uses panelWidth, panelHeight, titleWidth and titleHeight from onMeasure, so it must run
     * after measuring. Every child except the background is centred horizontally with left =
     * (measuredWidth - width) / 2; on a 1920-wide view the 322-wide account edit gets left 799 and
     * right 1121.
     */
    private void computeLayout() {
        panelRect.left = 0;
        panelRect.top = 0;
        panelRect.right = panelRect.left + panelWidth;
        panelRect.bottom = panelRect.top + panelHeight;

        // The background draws in its own coordinates from the origin, which matches panelRect
        // because the panel starts at 0,0.
        RectF rect1 = new RectF(0, 0, panelRect.right, panelRect.bottom);
        backgroundView.setRect(rect1);
        backgroundView.setRadius(55f, 55f);
        backgroundView.setColor(Color.parseColor("#191919"));

        titleRect.left = (measuredWidth - titleWidth) / 2;
        titleRect.top = titleTop;
        titleRect.right = titleRect.left + titleWidth;
        titleRect.bottom = titleRect.top + titleHeight;

        headRect.left = (measuredWidth - headWidth) / 2;
        headRect.top = headTop;
        headRect.right = headRect.left + headWidth;
        headRect.bottom = headRect.top + headHeight;

        accountEditRect.left = (measuredWidth - accountEditWidth) / 2;
        accountEditRect.top = accountEditTop;
        accountEditRect.right = accountEditRect.left + accountEditWidth;
        accountEditRect.bottom = accountEditRect.top + accountEditHeight;

        passwordEditRect.left = (measuredWidth - passwordEditWidth) / 2;
        passwordEditRect.top = passwordEditTop;
        passwordEditRect.right = passwordEditRect.left + passwordEditWidth;
        passwordEditRect.bottom = passwordEditRect.top + passwordEditHeight;

        // The two buttons sit side by side, centred on the panel's bottom edge
        loginButtonRect.left = (measuredWidth - (loginButtonWidth + registerButtonWidth + gap)) / 2;
        // The top sits half a button height above the panel's bottom edge, so each button
        // straddles that edge. On 1920x1080 the panel is 592 high and the button 130, giving top
        // 527 and bottom 657. Left is (1920 - (290 + 209 + 10)) / 2 = 705, so the login button
        // spans 705 to 995.
        loginButtonRect.top = panelRect.bottom - loginButtonHeight / 2;
        loginButtonRect.right = loginButtonRect.left + loginButtonWidth;
        loginButtonRect.bottom = loginButtonRect.top + loginButtonHeight;

        // The register button starts gap pixels to the right of the login button, for example at
        // 1005 on a 1920x1080 display.
        registerButtonRect.left = loginButtonRect.right + gap;
        registerButtonRect.top = panelRect.bottom - registerButtonHeight / 2;
        registerButtonRect.right = registerButtonRect.left + registerButtonWidth;
        registerButtonRect.bottom = registerButtonRect.top + registerButtonHeight;

    }

    /**
     * Scales a 1920x1080 reference layout to the actual display. Widths scale by displayWidth /
     * 1920, and heights and top offsets by displayHeight / 1080, with integer division truncating.
     * On 1280x720 the account edit is 1280 * 322 / 1920 = 214 wide and 720 * 99 / 1080 = 66 high.
     */
    private void computeSizes() {
        designWidth = displayWidth;
        designHeight = displayHeight;

        headWidth = designWidth * 129 / 1920;
        // The head image is square, with both sides scaled from the width.
        headHeight = headWidth;
        accountEditWidth = designWidth * 322 / 1920;
        accountEditHeight = designHeight * 99 / 1080;
        passwordEditWidth = accountEditWidth;
        passwordEditHeight = accountEditHeight;
        loginButtonWidth = designWidth * 290 / 1920;
        // Button heights also scale with the width, so each button keeps the same width-to-height
        // ratio whatever the display's proportions.
        loginButtonHeight = designWidth * 130 / 1920;
        registerButtonWidth = designWidth * 209 / 1920;
        registerButtonHeight = designWidth * 130 / 1920;

        // These tops are offsets from the panel's top, which is 0.
        titleTop = designHeight * 40 / 1080;
        // The horizontal spacing between the two buttons is scaled from the display height.
        gap = designHeight * 10 / 1080;
        headTop = designHeight * 153 / 1080;
        accountEditTop = designHeight * 294 / 1080;
        passwordEditTop = designHeight * 383 / 1080;


    }

    /**
     * Children are added in drawing order, so the background, added first, draws behind everything
     * else.
     */
    private void createChildViews() {
        backgroundView = new RoundRectView(context);
        addView(backgroundView);

        titleView = new TextView(context);
        titleView.getPaint().setFakeBoldText(true);
        // The text size is in pixels, at 37/1080 of the display height, which gives 37 px on a
        // 1080-high display.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayHeight * 37 / 1080);
        titleView.setTextColor(Color.parseColor("#a8a8a8"));
        titleView.setText(TcResources.getLocalizedString(context, "login_title_account"));
        addView(titleView);

        headView = new ImageView(context);
        headView.setImageBitmap(TcResources.loadBitmapDefault(context, "account_head_icon"));
        addView(headView);

        accountEdit = new EditText(context);
        accountEdit.setTextColor(Color.WHITE);
        accountEdit.setGravity(Gravity.CENTER);
        accountEdit.setSingleLine();
        accountEdit.setHint(TcResources.getLocalizedString(context, "hint_login"));
        // The account text is capped at 80 characters and the password, further down, at 40.
        accountEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        accountEdit.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        accountEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Padding is 146/8000 of the width and 106/8000 of the height; on 1920x1080 that is 35 px
        // horizontally and 14 px vertically after truncation.
        editPaddingX = displayWidth * 146 / 8000;
        editPaddingY = displayHeight * 106 / 8000;
        accountEdit.setPadding(editPaddingX, editPaddingY, editPaddingX, editPaddingY);
        accountEdit.setBackgroundDrawable(TcResources.createTriStateSelector(context, "account_edit_normal", "account_edit_select", "account_edit_select"));
        addView(accountEdit);
        focusableViews[0] = accountEdit;

        passwordEdit = new EditText(context);
        passwordEdit.setTextColor(Color.WHITE);
        passwordEdit.setGravity(Gravity.CENTER);
        passwordEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        passwordEdit.setSingleLine();
        passwordEdit.setHint(TcResources.getLocalizedString(context, "hint_password"));
        // The password input type plus the transformation method make the field display masked
        // characters.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Gives the soft keyboard's Done action a localized label.
        passwordEdit.setImeActionLabel(TcResources.getLocalizedString(context, "login"), EditorInfo.IME_ACTION_DONE);
        editPaddingX = displayWidth * 146 / 8000;
        editPaddingY = displayHeight * 106 / 8000;
        passwordEdit.setPadding(editPaddingX, editPaddingY, editPaddingX, editPaddingY);
        passwordEdit.setBackgroundDrawable(TcResources.createTriStateSelector(context, "account_edit_normal", "account_edit_select", "account_edit_select"));
        addView(passwordEdit);
        focusableViews[1] = passwordEdit;

        loginButton = new ImageView(context);
        loginButton.setBackgroundDrawable(TcResources.createTriStateSelector(context, "login_btn_normal", "login_btn_forces", "login_btn_press"));
        addView(loginButton);
        focusableViews[2] = loginButton;

        registerButton = new ImageView(context);
        // The register button is the only child given a click listener here.
        registerButton.setOnClickListener(registerClickListener);
        registerButton.setBackgroundDrawable(TcResources.createTriStateSelector(context, "register_btn_normal", "register_btn_forces", "register_btn_press"));
        addView(registerButton);
        focusableViews[3] = registerButton;

    }

    // Moves focus between the edits and buttons with the D-pad
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.e(TAG, "dispatchKeyEvent: " + TAG);
        // Focus moves only on key-down, so one press moves one step and the matching key-up leaves
        // the index alone.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.e(TAG, "dispatchKeyEvent: AccountLoginLAyout=" + event.getKeyCode());
            View current;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // DOWN steps forward one slot, 0 to 1 to 2 to 3, and does nothing on the
                    // register button.
                    if (focusIndex > 2) {
                        break;
                    }
                    // Only focusability is toggled here: the old view becomes unfocusable and the
                    // new one focusable, and the key still goes on to super.dispatchKeyEvent
                    // below.
                    focusableViews[focusIndex].setFocusable(false);
                    focusIndex++;
                    current = focusableViews[focusIndex];
                    current.setFocusable(true);
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (focusIndex <= 0) {
                        break;
                    }
                    focusableViews[focusIndex].setFocusable(false);
                    // The two buttons share a row, so UP from the register button skips the login
                    // button and lands on the password edit. From 2 it goes to 1, and from 1 to 0.
                    if (focusIndex == 3)
                        focusIndex--;
                    focusIndex--;
                    current = focusableViews[focusIndex];
                    current.setFocusable(true);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // LEFT acts only on the register button, moving from 3 to the login button at
                    // 2.
                    if (focusIndex <= 2) {
                        break;
                    }
                    if (focusIndex == 3) {
                        focusableViews[focusIndex].setFocusable(false);
                        focusIndex--;
                        current = focusableViews[focusIndex];
                        current.setFocusable(true);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // RIGHT acts only on the login button, moving from 2 to the register button at
                    // 3.
                    if (focusIndex >= 3) {
                        break;
                    }
                    if (focusIndex == 2) {
                        focusableViews[focusIndex].setFocusable(false);
                        focusIndex++;
                        current = focusableViews[focusIndex];
                        current.setFocusable(true);
                    }
                    break;
            }
        }
        // Every event, moved or not, still reaches the normal ViewGroup dispatch, and its result
        // is returned.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Returns the view the D-pad index points to; because the index changes only in
     * dispatchKeyEvent, focus gained any other way is not reflected.
     */
    public View getCurrentView() {
        return focusableViews[focusIndex];
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The l, t, r and b arguments are ignored. The rectangles are recomputed on each pass from
        // the measured values and are relative to this view's origin.
        computeLayout();
        layoutChild(backgroundView, panelRect);
        layoutChild(titleView, titleRect);
        layoutChild(headView, headRect);
        layoutChild(accountEdit, accountEditRect);
        layoutChild(passwordEdit, passwordEditRect);
        layoutChild(loginButton, loginButtonRect);
        layoutChild(registerButton, registerButtonRect);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the spec sizes are used, whatever the mode, so this view always reports the full
        // size it is offered.
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The panel spans the full measured width and is 592/1080 of the display height, which is
        // 592 px on a 1080-high display.
        panelWidth = measuredWidth;
        panelHeight = designHeight * 592 / 1080;
        backgroundView.measure(MeasureSpec.makeMeasureSpec(panelWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(panelHeight, MeasureSpec.EXACTLY));

        // The title is first measured without limits to get its natural text size, then measured
        // again at exactly that size so computeLayout can centre it.
        titleView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        titleWidth = titleView.getMeasuredWidth();
        titleHeight = titleView.getMeasuredHeight();
        titleView.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(titleWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(titleHeight), MeasureSpec.EXACTLY));

        // MeasureSpec.getSize on a plain pixel count returns the same number for ordinary view
        // sizes, so each child is measured at exactly its computed size.
        headView.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(headWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(headHeight), MeasureSpec.EXACTLY));

        accountEdit.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(accountEditWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(accountEditHeight), MeasureSpec.EXACTLY));

        passwordEdit.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(passwordEditWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(passwordEditHeight), MeasureSpec.EXACTLY));

        loginButton.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(loginButtonWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(loginButtonHeight), MeasureSpec.EXACTLY));

        registerButton.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(registerButtonWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(registerButtonHeight), MeasureSpec.EXACTLY));

        // The buttons reach past panelHeight, but this view still reports only the spec size.
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setRegisterBtListener(RegisterClickListener listener) {
        this.registerListener = listener;
    }


}
