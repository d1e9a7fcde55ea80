/*
 * Shows a change-password dialog, checks its three fields, and sends the old password and the
 * confirmed new one to AccountApi.changePassword, using AppInfo.payKey as the token. The outcome
 * goes to a ResultListener held as a pending object under the listener_id argument. onAttach must
 * run before onCreateView, because the layout, every toast and each finish call use the stored
 * activity. A parsed server reply, a cancelled progress dialog and the back button each end by
 * finishing that activity. On failure, onFailure goes to the listener when one is registered.
 */
package com.sysato.tv.tvsdk.truecolor.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.sysato.tv.tvsdk.truecolor.api.AccountApi;
import com.sysato.tv.tvsdk.truecolor.appinfo.AppInfo;
import com.sysato.tv.tvsdk.truecolor.appinfo.TcResources;
import com.sysato.tv.tvsdk.truecolor.listener.ResultListener;
import com.sysato.tv.tvsdk.truecolor.login.ChangePasswordLayout;
import com.sysato.tv.tvsdk.truecolor.modules.ApiChangePassword;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

public class ChangePasswordFragment extends BaseDialogFragment
{

    /**
     * Builds the helpers before any lifecycle call: a main-looper handler, the task that clears
     * the back-press flag, and the cancel listener that changePassword hands to showProgress.
     */
    public ChangePasswordFragment()
    {
        exitPressed = false;
        handler = new Handler(Looper.getMainLooper());
        exitResetTask = new Runnable() {

            public void run()
            {
                exitPressed = false;
            }

        };
        // Runs when the progress dialog shown during the request is cancelled. The listener gets
        // onFailure and the activity closes.
        cancelListener = new android.content.DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog)
            {
                ResultListener resultlistener = getListener(listenerId);
                if (resultlistener != null)
                {
                    resultlistener.onFailure();
                }
                activity.finish();
            }

        };
    }

    /**
     * Two-step exit. With the flag clear, it only sets the flag, shows press_twice_exit and posts
     * exitResetTask, so the flag drops back to false after 1000 ms. With the flag set, it reports
     * onFailure and finishes the activity.
     */
    private void handleBackPress()
    {
        if (exitPressed)
        {
            ResultListener resultlistener = getListener(listenerId);
            if (resultlistener != null)
            {
                resultlistener.onFailure();
            }
            activity.finish();
        } else
        {
            exitPressed = true;
            Toast.makeText(activity, TcResources.getLocalizedString(activity, "press_twice_exit"), Toast.LENGTH_SHORT).show();
            handler.postDelayed(exitResetTask, 1000L);
            return;
        }
    }

    /**
     * Casts whatever BaseDialogFragment holds under id. Every caller checks the result for null
     * before use.
     */
    private ResultListener getListener(int id)
    {
        return (ResultListener)getPendingObject(id);
    }

    /**
     * Validation stops at the first failing check and shows one toast: empty old password, then
     * empty new password, then empty confirmation, then a mismatch. For example old "a", new "b",
     * confirm "c" shows password_not_equal and sends nothing.
     */
    public void changePassword()
    {
        String oldPassword = views.oldPasswordField.getText().toString();
        if (TextUtils.isEmpty(oldPassword))
        {
            Toast.makeText(activity, TcResources.getLocalizedString(activity, "no_original_password"), Toast.LENGTH_SHORT).show();
        } else
        {
            if (TextUtils.isEmpty(views.newPasswordField.getText().toString()))
            {
                Toast.makeText(activity, TcResources.getLocalizedString(activity, "no_new_password"), Toast.LENGTH_SHORT).show();
                return;
            }
            String confirmPassword = views.confirmPasswordField.getText().toString();
            if (TextUtils.isEmpty(confirmPassword))
            {
                Toast.makeText(activity, TcResources.getLocalizedString(activity, "no_sure_password"), Toast.LENGTH_SHORT).show();
                return;
            }
            if (!views.newPasswordField.getText().toString().equals(confirmPassword))
            {
                Toast.makeText(activity, TcResources.getLocalizedString(activity, "password_not_equal"), Toast.LENGTH_SHORT).show();
                return;
            }
            showProgress(TcResources.getLocalizedString(activity, "connect_server"), true, cancelListener);
            // confirmPassword is sent as the new password; the equality check above guarantees it
            // matches the new-password field.
            AccountApi.changePassword(token, oldPassword, confirmPassword, new WebCallback() {

                public void onResponse(WebResponse webresponse)
                {
                    dismissProgress();
                    // A null response, or data of another type, only closes the progress dialog;
                    // the form stays open for another try.
                    if (webresponse != null && (webresponse.data instanceof ApiChangePassword))
                    {
                        ApiChangePassword result = (ApiChangePassword)webresponse.data;
                        ResultListener resultlistener = getListener(listenerId);
                        // Any status other than the exact string "success" counts as failure, and
                        // either way the activity finishes.
                        if (result.status.equals("success"))
                        {
                            if (resultlistener != null)
                            {
                                resultlistener.onSuccess();
                            }
                        } else
                        if (resultlistener != null)
                        {
                            resultlistener.onFailure();
                        }
                        activity.finish();
                        return;
                    } else
                    {
                        return;
                    }
                }
            });
            return;
        }
    }

    public void onAttach(Activity activity1)
    {
        super.onAttach(activity1);
        activity = activity1;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        views = new ChangePasswordLayout(activity);
        Bundle arguments = getArguments();
        // Without arguments the activity is finished and the bare layout is returned, with no
        // button or editor listeners attached.
        if (arguments != null)
        {
            // The token comes from AppInfo.payKey, not from the arguments. Only listener_id is
            // read, and it defaults to -1.
            token = AppInfo.payKey;
            listenerId = arguments.getInt("listener_id", -1);
            views.confirmPasswordField.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {

                public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
                {
                    // Pressing Done on the confirm field submits like the button.
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        changePassword();
                        return true;
                    } else
                    {
                        return false;
                    }
                }

            });
            views.submitButton.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    changePassword();
                }

            });
            views.backButton.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    // Setting the flag first sends handleBackPress straight to its exit branch, so
                    // one tap reports failure and finishes.
                    exitPressed = true;
                    handleBackPress();
                }

            });
            return views;
        } else
        {
            activity.finish();
            return views;
        }
    }

    public void onDestroyView()
    {
        // Drops the pending entry for the same id that getListener reads, before the base
        // teardown.
        unregisterPending(listenerId);
        super.onDestroyView();
    }

    private Activity activity;
    private android.content.DialogInterface.OnCancelListener cancelListener;
    /**
     * Read and written by handleBackPress, exitResetTask and the back button, all of which run on
     * the main thread.
     */
    private boolean exitPressed;
    private Runnable exitResetTask;
    private Handler handler;
    /**
     * Key of the ResultListener in the pending-object store; it is -1 when the arguments lack
     * listener_id.
     */
    private int listenerId;
    private String token;
    private ChangePasswordLayout views;
}
