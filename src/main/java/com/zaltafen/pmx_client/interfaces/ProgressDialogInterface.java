package com.zaltafen.pmx_client.interfaces;

/**
 * A screen that can show and dismiss the app's blocking progress dialog.
 */
public interface ProgressDialogInterface {

    /**
     * Pair each call with dismissProgressDialog, or the dialog keeps blocking input.
     */
    void showProgressDialog();

    void dismissProgressDialog();
}
