/*
 * Base for the SDK's headless fragments. It keeps a process-wide registry that maps int keys to
 * objects, so a caller can pass only the key through fragment arguments. It also manages one
 * reusable MessageDialog progress dialog per fragment.
 */
package com.sysato.tv.tvsdk.truecolor.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseArray;

import com.sysato.tv.tvsdk.truecolor.login.MessageDialog;

public class BaseDialogFragment extends Fragment {
    private static int nextKey;
    private static SparseArray<Object> pendingObjects = new SparseArray<Object>();
    private Dialog progressDialog;

    public static Object getPendingObject(int key) {
        return pendingObjects.get(key);
    }

    public static int registerPending(Object object) {
        // Keys come from a static counter starting at 0, so successive calls return 0, then 1, and
        // so on; objects stay registered until unregisterPending removes them.
        int key = nextKey++;
        pendingObjects.put(key, object);
        return key;
    }

    protected static void unregisterPending(int key) {
        pendingObjects.remove(key);
    }

    public void showProgress(String message, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // The first call creates the dialog, and later calls reuse it, only updating the message
        // and cancel settings. A cancel listener is attached only when cancelable is true.
        if (progressDialog == null) {
            progressDialog = new MessageDialog(getActivity());
            ((MessageDialog) progressDialog).setMessage(message);
            progressDialog.setCancelable(cancelable);
            if (cancelable) {
                progressDialog.setOnCancelListener(cancelListener);
            }
        } else {
            progressDialog.setCancelable(cancelable);
            if (cancelable) {
                progressDialog.setOnCancelListener(cancelListener);
            }
            ((MessageDialog) progressDialog).setMessage(message);
        }
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dismissProgress() {
        if (progressDialog == null)
            return;
        // The field is cleared only after dismiss returns; if dismiss throws
        // IllegalArgumentException, the exception is ignored and the reference is kept.
        try {
            progressDialog.dismiss();
            progressDialog = null;
        } catch (IllegalArgumentException e) {
        }
    }
}
