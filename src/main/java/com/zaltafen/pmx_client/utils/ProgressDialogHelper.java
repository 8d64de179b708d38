/*
 * Keeps one static progress dialog with a "please wait" message that can be shown and dismissed
 * from anywhere. Errors while showing or dismissing are logged, not thrown.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.util.Log;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.views.CustomProgressDialog;

public class ProgressDialogHelper {

    private static final String LOG_TAG = "ProgressDialogHelper";

    private static CustomProgressDialog mDialog;

    public static void show(Context context, boolean cancelable) {
        tryShow(context, cancelable);
    }

    /**
     * A new dialog is built only when none exists or the last one is no longer showing. Repeated
     * calls while it is visible keep the first dialog, its context and its cancelable setting.
     */
    private static void tryShow(Context context, boolean cancelable) {
        try {
            if (mDialog == null || !mDialog.isShowing()) {
                mDialog = new CustomProgressDialog(context);
                mDialog.setMessage(context.getString(R.string.please_wait));
                mDialog.setCancelable(cancelable);
                mDialog.show();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryShow ::", e);
        }
    }

    public static void dismiss() {
        try {
            tryDismiss();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: dismiss ::", e);
        }
    }

    /**
     * The reference is kept after dismissing, so isShowing then reports false from the dialog
     * itself.
     */
    private static void tryDismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    public static boolean isShowing() {
        if(mDialog == null) {
            return false;
        }
        else {
            return mDialog.isShowing();
        }
    }
}
