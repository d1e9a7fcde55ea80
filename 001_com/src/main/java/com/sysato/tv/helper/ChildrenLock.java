/*
 * Drives the parental lock as a chain of modal dialogs whose button handlers open the next step,
 * backed by a code and an unlocked flag kept in preferences. Message dialogs live in the static
 * childrenLockDialog slot and code-entry dialogs in alertDialog, and opening a dialog of either
 * kind first dismisses the one in its slot. verifyLock and requestUnlock are the entry points:
 * both store the caller's listener in a shared static field, then branch on whether a code is
 * saved. Setting a code takes two entries, with the first held in the static lockCode until the
 * second matches it.
 */
package com.sysato.tv.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.sysato.tv.dialog.ChildrenLockDialog;
import com.sysato.tv.dialog.TipsDialog;
import com.sysato.tvbox.R;
import com.bravovio.util.PrefsUtil;

public class ChildrenLock {

    /**
     * Holds the message dialog last shown, so showTipsDialog and dismissDialog can close it.
     */
    static TipsDialog childrenLockDialog;
    private static String unlockedKey = "pre_children_lock_has_unlock";
    private static String alwaysUnlockedKey = "pre_children_lock_always_has_unlock";
    /**
     * First entry of a new code, set in showSetNewPassword and compared in showConfirmLockDialog;
     * the confirmed second entry is what gets saved.
     */
    private static String lockCode;
    /**
     * Code-entry dialog last shown; showChildrenLock replaces it and dismissAlertDialog closes it.
     */
    private static ChildrenLockDialog alertDialog;
    /**
     * Listener notified after a successful unlock or a skipped setup; each verifyLock or
     * requestUnlock call overwrites it, so only the latest caller is notified.
     */
    private static OnUnlockListener unlockListener;

    /**
     * With a saved code the user must enter it to unlock; without one they may set a code or skip.
     */
    public static void verifyLock(Activity activity, OnUnlockListener listener) {
        unlockListener = listener;

        if (ChildrenLock.hasLockCode(activity)) {
            showUnlockDialog(activity);
        } else {
            showSetupWithSkip(activity);
        }
    }

    /**
     * Offers to create a code with no skip option; confirming opens new-code entry, and cancel
     * only closes the dialog without calling the listener.
     */
    public static void showSetupDialog(final Activity activity) {
        TipsDialog.TipsDialogBuilder builder = new TipsDialog.TipsDialogBuilder(activity);
        builder.setTitle(getText(activity, R.string.dia_children_lock));
        builder.setMessage(activity.getResources().getString(R.string.dia_set_up_child_lock));
        builder.setNegativeButton(activity.getResources().getString(R.string.dia_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissDialog();
            }
        });
        builder.setPositiveButton(activity.getResources().getString(R.string.dia_determine), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showSetNewPassword(activity);
                // The next dialog goes into the other slot, so this dialog has to be dismissed
                // directly or it would stay open behind it.
                dialog.dismiss();
            }
        });
        showTipsDialog(builder);
    }

    /**
     * Asks for a new code; the entry is held in lockCode and is only saved once
     * showConfirmLockDialog receives the same value again.
     */
    private static void showSetNewPassword(final Activity activity) {
        ChildrenLockDialog.ChildrenLockBuilder childBuilder = new ChildrenLockDialog.ChildrenLockBuilder(activity);
        childBuilder.setTitle(getText(activity, R.string.dia_children_lock));
        childBuilder.setMessage(activity.getResources().getString(R.string.dia_please_set_children_lock));
        childBuilder.setNegativeButton(activity.getResources().getString(R.string.dia_cancel), new ChildrenLockDialog.OnLockInputListener() {

            @Override
            public void onInput(DialogInterface dialog, int which, String password) {
                dismissAlertDialog();
            }
        });
        childBuilder.setPositiveButton(activity.getResources().getString(R.string.dia_next_step), new ChildrenLockDialog.OnLockInputListener() {

            @Override
            public void onInput(DialogInterface dialog, int which, String password) {
                // The four-zero code is refused as a new code; the message dialog's confirm button
                // leads back here for another try.
                if (password.equals("0000")) {
                    dismissAlertDialog();
                    showMessageDialog(activity, activity.getResources().getString(R.string.dia_can_not_set_default_password));
                } else {
                    lockCode = password;
                    // showConfirmLockDialog opens through showChildrenLock, which dismisses this
                    // entry dialog before showing the next one.
                    showConfirmLockDialog(activity);

                }
            }
        });
        showChildrenLock(childBuilder);

    }

    /**
     * Changing the code starts by checking the old one against the stored value; a wrong entry
     * opens an error dialog whose retry button comes back here.
     */
    public static void showChangePassword(final Activity activity) {
        ChildrenLockDialog.ChildrenLockBuilder childBuilder = new ChildrenLockDialog.ChildrenLockBuilder(activity);
        childBuilder.setTitle(getText(activity, R.string.dia_children_lock));
        childBuilder.setMessage(activity.getResources().getString(R.string.dia_please_enter_old_password));
        childBuilder.setNegativeButton(activity.getResources().getString(R.string.dia_cancel), new ChildrenLockDialog.OnLockInputListener() {

            @Override
            public void onInput(DialogInterface dialog, int which, String password) {
                dismissAlertDialog();
            }
        });
        childBuilder.setPositiveButton(activity.getResources().getString(R.string.dia_next_step), new ChildrenLockDialog.OnLockInputListener() {

            @Override
            public void onInput(DialogInterface dialog, int which, String password) {
                if (!password.equals(getLockCode(activity))) {
                    dismissAlertDialog();
                    showOldPasswordIncorrect(activity);
                } else {
                    // No explicit dismiss is needed, because showChildrenLock closes the current
                    // entry dialog when it opens the new one.
                    showSetNewPassword(activity);
                }
            }
        });
        showChildrenLock(childBuilder);
    }

    private static void showOldPasswordIncorrect(final Activity activity) {
        TipsDialog.TipsDialogBuilder builder = new TipsDialog.TipsDialogBuilder(activity);
        builder.setTitle(getText(activity, R.string.dia_children_lock));
        builder.setMessage(getText(activity, R.string.dia_password_input_incorrect));
        builder.setNegativeButton(getText(activity, R.string.dia_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissDialog();
            }
        });
        builder.setPositiveButton(getText(activity, R.string.dia_re_enter), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showChangePassword(activity);
                dialog.dismiss();
            }
        });
        showTipsDialog(builder);
    }

    /**
     * Reached from requestUnlock when a code exists; confirming starts the old-code check in
     * showChangePassword.
     */
    public static void showResetConfirm(final Activity activity) {
        TipsDialog.TipsDialogBuilder builder = new TipsDialog.TipsDialogBuilder(activity);
        builder.setTitle(getText(activity, R.string.dia_children_lock));
        builder.setMessage(activity.getResources().getString(R.string.dia_sure_reset_lock_password));
        builder.setNegativeButton(activity.getResources().getString(R.string.dia_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissDialog();
            }
        });
        builder.setPositiveButton(activity.getResources().getString(R.string.dia_determine), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showChangePassword(activity);
                dialog.dismiss();
            }
        });

        showTipsDialog(builder);
    }

    /**
     * Shown after a wrong code in showUnlockDialog; retry reopens the unlock entry with the same
     * listener still stored, and cancel leaves the listener uncalled.
     */
    public static void showPasswordIncorrect(final Activity activity) {
        TipsDialog.TipsDialogBuilder builder = new TipsDialog.TipsDialogBuilder(activity);
        builder.setTitle(getText(activity, R.string.dia_children_lock));
        builder.setMessage(activity.getResources().getString(R.string.dia_lock_password_input_incorrect));
        builder.setNegativeButton(activity.getResources().getString(R.string.dia_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissDialog();
            }
        });
        builder.setPositiveButton(activity.getResources().getString(R.string.dia_re_enter), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showUnlockDialog(activity);
                dialog.dismiss();
            }
        });

        showTipsDialog(builder);
    }

    /**
     * Final step of a successful setup, with a title and text but no buttons set here.
     */
    public static void showSetupSuccess(Activity activity) {
        TipsDialog.TipsDialogBuilder builder = new TipsDialog.TipsDialogBuilder(activity);
        builder.setTitle(getText(activity, R.string.dia_children_lock));
        builder.setMessage(activity.getResources().getString(R.string.dia_lock_set_up_successfully));

        showTipsDialog(builder);
    }

    /**
     * Skip closes the dialog and, when a listener is waiting, marks the lock as unlocked and
     * notifies it; with no listener, skip only closes the dialog. Unlike a successful unlock, this
     * path does not clear the listener field.
     */
    public static void showSetupWithSkip(final Activity activity) {
        TipsDialog.TipsDialogBuilder builder = new TipsDialog.TipsDialogBuilder(activity);
        builder.setTitle(getText(activity, R.string.dia_children_lock));
        builder.setMessage(activity.getResources().getString(R.string.dia_set_up_child_lock));
        builder.setNegativeButton(activity.getResources().getString(R.string.dia_jump_over), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissDialog();
                if (unlockListener != null) {
                    setChildrenLockUnlocked(activity, true);
                    unlockListener.onUnlock();
                }
            }
        });
        builder.setPositiveButton(activity.getResources().getString(R.string.dia_determine), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showSetNewPassword(activity);
                dialog.dismiss();
            }
        });
        showTipsDialog(builder);
    }

    /**
     * Second entry of a new code, and the entry dialog is dismissed before either outcome. A match
     * saves the code and shows success; a mismatch shows a message whose confirm restarts new-code
     * entry. Example: entries 1234 then 1243 do not match, so nothing is saved and lockCode keeps
     * 1234 until the next first entry replaces it.
     */
    public static void showConfirmLockDialog(final Activity activity) {
        ChildrenLockDialog.ChildrenLockBuilder builder = new ChildrenLockDialog.ChildrenLockBuilder(activity);
        builder.setTitle(getText(activity, R.string.dia_children_lock));
        builder.setMessage(activity.getResources().getString(R.string.dia_please_confirm_password_again));
        builder.setNegativeButton(activity.getResources().getString(R.string.dia_cancel), new ChildrenLockDialog.OnLockInputListener() {

            @Override
            public void onInput(DialogInterface dialog, int which, String password) {
                dismissAlertDialog();
            }
        }

        );
        builder.setPositiveButton(activity.getResources().getString(R.string.dia_determine), new ChildrenLockDialog.OnLockInputListener() {

            @Override
            public void onInput(DialogInterface dialog, int which, String password) {
                dismissAlertDialog();
                if (lockCode.equals(password)) {
                    saveLockCode(activity, password);
                    showSetupSuccess(activity);
                } else {
                    showMessageDialog(activity, getText(activity, R.string.dia_please_re_enter));
                }
            }
        });
        showChildrenLock(builder);
    }

    /**
     * Dismisses the previous entry dialog before building and showing the new one; a null builder
     * only closes the current dialog.
     */
    private static void showChildrenLock(ChildrenLockDialog.ChildrenLockBuilder builder) {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (builder != null) {
            alertDialog = builder.build();
            alertDialog.show();
        }
    }

    private static void dismissAlertDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * Checks an entered code against the saved one. On a match it sets the persisted unlocked
     * flag, then runs the listener once and clears it so a later success cannot call it again.
     */
    public static void showUnlockDialog(final Activity activity) {
        ChildrenLockDialog.ChildrenLockBuilder builder = new ChildrenLockDialog.ChildrenLockBuilder(activity);
        builder.setTitle(getText(activity, R.string.dia_children_lock));
        builder.setMessage(activity.getResources().getString(R.string.dia_please_set_children_lock_code));
        builder.setNegativeButton(activity.getResources().getString(R.string.dia_cancel), new ChildrenLockDialog.OnLockInputListener() {

            @Override
            public void onInput(DialogInterface dialog, int which, String password) {
                dismissAlertDialog();
            }
        });
        builder.setPositiveButton(activity.getResources().getString(R.string.dia_determine), new ChildrenLockDialog.OnLockInputListener() {

            @Override
            public void onInput(DialogInterface dialog, int which, String password) {
                // Reads the stored code; this local shadows the static lockCode, which holds a
                // pending new code.
                String lockCode = getLockCode(activity);
                dismissAlertDialog();
                if (lockCode.equals(password)) {
                    setChildrenLockUnlocked(activity, true);
                    if (unlockListener != null) {
                        unlockListener.onUnlock();
                        unlockListener = null;
                    }
                } else {
                    showPasswordIncorrect(activity);
                }
            }
        });
        showChildrenLock(builder);
    }

    /**
     * Does the same swap as showChildrenLock, but for the message-dialog slot, and builds the
     * dialog with create rather than build.
     */
    private static void showTipsDialog(TipsDialog.TipsDialogBuilder builder) {
        if (childrenLockDialog != null) {
            childrenLockDialog.dismiss();
        }
        if (builder != null) {
            childrenLockDialog = builder.create();
            childrenLockDialog.show();
        }
    }

    private static void dismissDialog() {
        if (childrenLockDialog != null) {
            childrenLockDialog.dismiss();
        }
    }

    /**
     * Used to manage the code: with a saved code it asks the user to confirm a reset, otherwise it
     * offers to set one.
     */
    public static void requestUnlock(Activity activity, OnUnlockListener listener) {
        unlockListener = listener;

        if (hasLockCode(activity)) {
            showResetConfirm(activity);
        } else {
            showSetupDialog(activity);
        }
    }

    private static String getText(Activity activity, int resId) {
        return activity.getResources().getString(resId);
    }

    /**
     * Used after a refused or mismatched new code; whatever message is shown, the confirm button
     * reopens new-code entry.
     */
    public static void showMessageDialog(final Activity activity, String message) {
        TipsDialog.TipsDialogBuilder builder = new TipsDialog.TipsDialogBuilder(activity);
        builder.setTitle(getText(activity, R.string.dia_children_lock));
        builder.setMessage(message);
        builder.setNegativeButton(activity.getResources().getString(R.string.dia_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissDialog();
            }
        });
        builder.setPositiveButton(activity.getResources().getString(R.string.dia_determine), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showSetNewPassword(activity);
                dialog.dismiss();
            }
        });
        showTipsDialog(builder);
    }

    /**
     * Writes the flag that isUnlocked reads back; isUnlocked returns false when the flag was never
     * written.
     */
    public static void setChildrenLockUnlocked(Context context, boolean unlocked) {
        PrefsUtil.putBoolean(context, unlockedKey, unlocked);
    }

    private static void saveLockCode(Context context, String password) {
        PrefsUtil.putString(context, "pre_children_lock_code", password);
    }

    /**
     * A missing or empty stored code counts as no code, so an empty saved value behaves as if no
     * lock were set.
     */
    private static boolean hasLockCode(Context context) {
        String code = PrefsUtil.getString(context, "pre_children_lock_code", "");
        if (TextUtils.isEmpty(code)) {
            return false;
        }
        return true;
    }

    public static boolean isUnlocked(Context context) {
        return PrefsUtil.getBoolean(context, unlockedKey, false);
    }

    /**
     * Returns an empty string rather than null when unset, so callers can call equals on the
     * result directly.
     */
    private static String getLockCode(Context context) {
        return PrefsUtil.getString(context, "pre_children_lock_code", "");
    }

    public interface OnUnlockListener {
        public void onUnlock();
    }
}
