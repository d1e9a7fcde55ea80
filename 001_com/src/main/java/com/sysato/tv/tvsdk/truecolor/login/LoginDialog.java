/*
 * Hosts a RegisterView as its whole content in an untitled dialog with a transparent background
 * and wrap-content size. It relays RegisterView's return and complete callbacks to listeners set
 * through setReturnListener and setCompleteListener. Return, or Back while showing, also dismisses
 * the dialog. Both listeners must be set before those events happen, because they are called
 * directly.
 */
package com.sysato.tv.tvsdk.truecolor.login;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class LoginDialog extends Dialog {
    private static String TAG = RegisterView.class.getCanonicalName();
    public RegisterView contentView;

    public interface ReturnClickListener {
        void onReturnClick();
    }

    public interface CompleteClickListener {
        void onCompleteClick(RegisterView registerView,String id, String nickname, String password, String mail);
    }

    ReturnClickListener returnClickListener;
    CompleteClickListener completeClickListener;

    /**
     * Notifies the outside listener first, then closes the dialog.
     */
    private RegisterView.ReturnClickListener onReturnListener = new RegisterView.ReturnClickListener() {
        @Override
        public void onReturnClick() {
            returnClickListener.onReturnClick();
            dismiss();
        }
    };

    /**
     * Completion does not dismiss the dialog; the listener receives the RegisterView along with
     * the entered values.
     */
    private RegisterView.CompleteClickListener onCompleteListener = new RegisterView.CompleteClickListener() {
        @Override
        public void onComplete(RegisterView registerView,String id, String nickname, String password, String mail) {
            completeClickListener.onCompleteClick(registerView,id, nickname, password, mail);
        }
    };

    LoginDialog(Context context) {
        super(context);
        final Window win = getWindow();
        if (win != null)
            win.setBackgroundDrawableResource(android.R.color.transparent);
        // Window features must be requested before setContentView adds content, so this comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        contentView = new RegisterView(context);
        setContentView(contentView);
        if (win != null) {
            WindowManager.LayoutParams lp = win.getAttributes();
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            win.setAttributes(lp);
        }

        contentView.setReturnClick(onReturnListener);
        contentView.setCompleteClick(onCompleteListener);
    }

    public void setReturnListener(ReturnClickListener returnListener) {
        this.returnClickListener = returnListener;
    }

    public void setCompleteListener(CompleteClickListener completeListener) {
        this.completeClickListener = completeListener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN && isShowing()) {
            // Back notifies the listener and dismisses, and the event is still
            // passed on to contentView.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                returnClickListener.onReturnClick();
                dismiss();
            }

            // While the dialog is showing, each key-down, Back included, is also passed to the
            // content view.
            contentView.dispatchKeyEvent(event);
        }
        // Always returns true, so every key event counts as consumed, and Dialog's own
        // dispatchKeyEvent is never called for key-up events or while the dialog is hidden.
        return true;
    }
}
