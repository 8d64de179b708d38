/*
 * Confirming the dialog saves the index chosen on the seek bar and deletes the editions over the
 * limit behind a progress dialog. Any other button, or closing the dialog without a button,
 * animates the seek bar back to the stored index.
 */
package com.zaltafen.pmx_client.listener;

import android.content.DialogInterface;

import com.zaltafen.pmx_client.utils.DeletionHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.views.SnappingSeekBar;

/**
 * Handles clicks on and the dismissal of the storage limit reached dialog.
 */
public class StorageLimitReachedDialogHandler implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

    private SnappingSeekBar mEditionsCountSeekBar;
    private int mItemIndex;
    private int mClickedButton;

    public StorageLimitReachedDialogHandler(SnappingSeekBar editionsCountSeekBar) {
        mEditionsCountSeekBar = editionsCountSeekBar;
        // The index is read once, at construction, so seek bar moves made later are not what gets
        // saved.
        mItemIndex = editionsCountSeekBar.getSelectedItemIndex();
        // This value is one below BUTTON_NEGATIVE and is never passed to onClick, so if it is
        // still set when onDismiss runs, the dialog was closed without a button.
        mClickedButton = DialogInterface.BUTTON_NEGATIVE - 1; // catch back button pressed event
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        mClickedButton = which;
        handleClickOnStorageLimitReachedDialog(which);
    }

    private void handleClickOnStorageLimitReachedDialog(int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            PreferencesHelper.setEditionsCountSeekbarIndex(mItemIndex);

            cancelOrDeleteAllLeastRecentlyOpenedEditionsOverLimitAsync();
        }
        else {
            handleStorageLimitReachedDialogCancelled();
        }
    }

    private void cancelOrDeleteAllLeastRecentlyOpenedEditionsOverLimitAsync() {
        ProgressDialogHelper.show(mEditionsCountSeekBar.getContext(), false);
        DeletionHelper deleteRecent = new DeletionHelper();
        deleteRecent.cancelOrDeleteAllLeastRecentlyOpenedEditionsOverLimitAsync(new AutomaticInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void result) {
                ProgressDialogHelper.dismiss();
            }
        });
    }

    private void handleStorageLimitReachedDialogCancelled() {
        mEditionsCountSeekBar.setProgressToIndexAnimated(PreferencesHelper.getEditionsCountSeekbarIndex());
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // After a button click the cancel, if any, has already run in onClick; the reset readies
        // the handler for the next time the dialog is shown.
        if (mClickedButton == DialogInterface.BUTTON_NEGATIVE - 1) {
            handleStorageLimitReachedDialogCancelled();
        }
        else {
            mClickedButton = DialogInterface.BUTTON_NEGATIVE - 1;
        }
    }
}
