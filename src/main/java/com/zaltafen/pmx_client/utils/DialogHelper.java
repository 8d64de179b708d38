/*
 * Builds and shows CustomAlertDialog instances through static overloads that differ in which
 * buttons, labels, checkbox and cancel flag they set. Each show method creates the dialog, sets
 * title and message, adds its buttons and then calls show inside a catch that only logs. A failure
 * therefore leaves the caller with no dialog and no exception. getAlertDialog alone returns the
 * dialog unshown, and no state is kept between calls.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.CompoundButton;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.views.CustomAlertDialog;

public class DialogHelper {
    /**
     * Tag for the entries logged when a dialog cannot be built or shown.
     */
    private static final String LOG_TAG = "DialogHelper";

    /**
     * Passes a null click listener, so the OK button carries no callback from the caller.
     */
    public static void showSingleAlertDialog(Context context, int title, int message) {
        showSingleAlertDialog(context, title, message, null);
    }

    public static void showSingleAlertDialog(Context context, int title, int message,
                                             DialogInterface.OnClickListener listener) {
        // The button label defaults to R.string.ok; title and message here are resource ids, not
        // text.
        showSingleAlertDialog(context, R.string.ok, title, message, listener);
    }

    /**
     * One positive button with a caller-chosen label and setCancelable(false); among the
     * multi-button methods, only the isCancelable overload calls setCancelable.
     */
    public static void showSingleAlertDialog(Context context, int okButtonTitle, int title,
                                             int message, DialogInterface.OnClickListener listener) {
        try {
            CustomAlertDialog dialog = new CustomAlertDialog(context);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setPositiveButton(okButtonTitle, listener);
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: showSingleAlertDialog ::", e);
        }
    }

    /**
     * Literal-text variant: only the message is a String, while the title stays a resource id and
     * the label is fixed to R.string.ok.
     */
    public static void showSingleAlertDialog(Context context, int title, String message,
                                             DialogInterface.OnClickListener listener) {
        try {
            CustomAlertDialog dialog = new CustomAlertDialog(context);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setPositiveButton(R.string.ok, listener);
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: showSingleAlertDialog ::", e);
        }
    }

    /**
     * Two buttons plus a dismiss listener. It is the only method here that calls the
     * three-argument button setters, passing false as the last argument, and it sets no cancel
     * flag.
     */
    public static void showAlertDialog(Context context, int title, int message, int positiveTitle, int negativeTitle,
                                       DialogInterface.OnClickListener listener,
                                       final CustomAlertDialog.OnDismissListener dismissListener) {
        try {
            CustomAlertDialog dialog = new CustomAlertDialog(context);
            dialog.setTitle(title);
            dialog.setMessage(message);
            // Every multi-button method here attaches the negative button before the positive one
            // and gives the same listener to all buttons, so that listener must tell clicks apart
            // from what its onClick receives.
            dialog.setNegativeButton(negativeTitle, listener, false);
            dialog.setPositiveButton(positiveTitle, listener, false);
            dialog.setOnDismissListener(dismissListener);
            dialog.show();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: showAlertDialog ::", e);
        }
    }

    public static void showAlertDialog(Context context, int title, int message, int positiveTitle, int negativeTitle,
                                       DialogInterface.OnClickListener listener) {
        try {
            // Builds through getAlertDialog, so the buttons always match that method; the only
            // additions are show and the logging catch.
            getAlertDialog(context, title, message, positiveTitle, negativeTitle, listener).show();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: showAlertDialog ::", e);
        }
    }

    /**
     * Returns the configured dialog without showing it, so a caller can change it before calling
     * show. It has no catch, so a failure in the constructor or a setter reaches the caller.
     */
    public static CustomAlertDialog getAlertDialog(Context context, int title, int message,
                                                   int positiveTitle, int negativeTitle,
                                                   DialogInterface.OnClickListener listener) {
        CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setNegativeButton(negativeTitle, listener);
        dialog.setPositiveButton(positiveTitle, listener);
        return dialog;
    }

    public static void showAlertDialog(Context context, int title, int message, int positiveTitle,
                                       int negativeTitle, boolean isCancelable, DialogInterface.OnClickListener listener) {
        try {
            CustomAlertDialog dialog = new CustomAlertDialog(context);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setNegativeButton(negativeTitle, listener);
            dialog.setPositiveButton(positiveTitle, listener);
            // The caller's flag decides cancelability; none of the other multi-button methods call
            // setCancelable.
            dialog.setCancelable(isCancelable);
            dialog.show();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: showAlertDialog ::", e);
        }
    }

    /**
     * Three buttons whose int parameters run positive, neutral, negative, so swapping two resource
     * ids still compiles and only shows the wrong labels.
     */
    public static void showAlertDialog(Context context, int title, int message, int positiveTitle, int neutralTitle,
                                       int negativeTitle, DialogInterface.OnClickListener listener) {
        try {
            CustomAlertDialog dialog = new CustomAlertDialog(context);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setNegativeButton(negativeTitle, listener);
            dialog.setNeutralButton(neutralTitle, listener);
            dialog.setPositiveButton(positiveTitle, listener);
            dialog.show();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: showAlertDialog ::", e);
        }
    }

    public static void showAlertDialog(Context context, int title, int message, DialogInterface.OnClickListener listener) {
        try {
            CustomAlertDialog dialog = new CustomAlertDialog(context);
            dialog.setTitle(title);
            dialog.setMessage(message);
            // Fixed pair: R.string.cancel on the negative button and R.string.ok on the positive
            // one.
            dialog.setNegativeButton(R.string.cancel, listener);
            dialog.setPositiveButton(R.string.ok, listener);
            dialog.show();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: showAlertDialog ::", e);
        }
    }

    /**
     * Same fixed OK and Cancel buttons as above, but title and message are literal strings.
     */
    public static void showAlertDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        try {
            CustomAlertDialog dialog = new CustomAlertDialog(context);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setNegativeButton(R.string.cancel, listener);
            dialog.setPositiveButton(R.string.ok, listener);
            dialog.show();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: showAlertDialog ::", e);
        }
    }

    public static void showDialogWithCheckBox(Context context,
                                              int title,
                                              int message,
                                              int positiveTitle,
                                              int negativeTitle,
                                              int checkBoxTitle,
                                              DialogInterface.OnClickListener listener,
                                              CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        try {
            CustomAlertDialog dialog = new CustomAlertDialog(context);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setNegativeButton(negativeTitle, listener);
            dialog.setPositiveButton(positiveTitle, listener);
            // The checkbox has its own change listener, separate from the button listener, so a
            // caller that needs the checked state on a button press must track it from
            // checkedChangeListener.
            dialog.setCheckBox(checkBoxTitle, checkedChangeListener);
            dialog.show();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: showAlertDialog ::", e);
        }
    }

    public static void showDialogWithCheckBox(Context context,
                                              int title,
                                              int message,
                                              int positiveTitle,
                                              int checkBoxTitle,
                                              DialogInterface.OnClickListener listener) {
        try {
            CustomAlertDialog dialog = new CustomAlertDialog(context);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setPositiveButton(positiveTitle, listener);
            // Passes a null change listener, so this method reports no checkbox changes; its int
            // parameters run title, message, button label, checkbox label.
            dialog.setCheckBox(checkBoxTitle, null);
            dialog.show();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: showAlertDialog ::", e);
        }
    }

}
