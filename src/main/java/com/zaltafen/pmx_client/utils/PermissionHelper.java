/*
 * Runs a runtime permission check for one permission at a time: checkPermission stores the
 * listener and reports a grant at once, otherwise it either shows an explanation dialog whose
 * button then asks the system, or asks directly. The system's answer reaches the listener only
 * when the host forwards its onRequestPermissionsResult to this helper's method, which matches the
 * request code set through the Builder. Each checkPermission call replaces the single stored
 * listener.
 */
package com.zaltafen.pmx_client.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.zaltafen.pmx_client.R;

/**
 * Dynamic permission check helper class
 * handles the sequence of needed action
 */
public class PermissionHelper {

    // REQUEST CODES
    public static final int REQUEST_CODE_DEFAULT = 0;
    /**
     * A Builder without setRequestCode leaves the code at 0, the same value as
     * REQUEST_CODE_DEFAULT.
     */
    public static final int REQUEST_CODE_ACCESS_FINE_LOCATION = 1;
    public static final int REQUEST_CODE_SEND_SMS = 2;
    public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 3;

    private Activity mActivity;
    private Fragment mFragment;

    private int mRequestCode;
    /**
     * Zero means unset, which turns the explanation dialog off.
     */
    private int mExplanationDialogTitleResId;
    private int mExplanationDialogMessageResId;

    private Listener mListener;

    //Builder
    public static class Builder {
        private Activity mActivity;
        private Fragment mFragment;

        private int mRequestCode;
        private int mExplanationDialogTitleResId;
        private int mExplanationDialogMessageResId;

        public Builder(Activity activity){
            this.mActivity = activity;
        }

        /**
         * The activity is read from the fragment here, so the fragment has to be attached when the
         * builder is made.
         */
        public Builder(Fragment fragment){
            this.mActivity = fragment.getActivity();
            this.mFragment = fragment;
        }

        public Builder setRequestCode(int requestCode){
            this.mRequestCode = requestCode;
            return this;
        }

        public Builder setExplanationDialogTitleResId(int resId){
            this.mExplanationDialogTitleResId = resId;
            return this;
        }

        public Builder setExplanationDialogMessageResId(int resId){
            this.mExplanationDialogMessageResId = resId;
            return this;
        }

        public PermissionHelper build(){
            PermissionHelper permissionHelper = new PermissionHelper();
            permissionHelper.mActivity = this.mActivity;
            permissionHelper.mFragment = this.mFragment;
            permissionHelper.mRequestCode = this.mRequestCode;
            permissionHelper.mExplanationDialogTitleResId = this.mExplanationDialogTitleResId;
            permissionHelper.mExplanationDialogMessageResId = this.mExplanationDialogMessageResId;
            return permissionHelper;
        }
    }

    /**
     * The listener is stored first because the grant may be reported right away or only later
     * through onRequestPermissionsResult.
     */
    public void checkPermission(String permission, Listener listener){
        mListener = listener;
        if(isPermissionGranted(permission)){
            invokePermissionGranted();
        } else {
            handleRequestPermission(permission);
        }
    }

    public boolean isPermissionGranted(String permission){
        return PermissionHelper.isPermissionGranted(mActivity, permission);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isPermissionGranted(Context context, String permission){
        // Devices reported below Marshmallow count as granted without asking, so
        // checkSelfPermission, an API 23 method, is reached only on newer ones.
        if (Utils.isDeviceVersionBelowMarshmallow() ||
                context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void invokePermissionGranted(){
        // With no listener set, the result is dropped without notice.
        if(mListener != null){
            mListener.onPermissionGranted();
        }
    }

    private void handleRequestPermission(String permission){
        if(shouldShowExplanationDialog(permission)){
            showPermissionExplanationDialog(permission);
        } else {
            requestPermission(permission);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean shouldShowExplanationDialog(String permission){
        // The rationale flag is true once the user has denied the permission without choosing not
        // to be asked again; even then both dialog texts must be set, otherwise the request goes
        // straight to the system.
        return mActivity.shouldShowRequestPermissionRationale(permission) &&
                mExplanationDialogTitleResId != 0 && mExplanationDialogMessageResId != 0;
    }

    private void showPermissionExplanationDialog(final String permission){
        DialogHelper.showSingleAlertDialog(mActivity, R.string.got_it, mExplanationDialogTitleResId, mExplanationDialogMessageResId,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The system request is issued only from this click callback, so the
                        // prompt follows the explanation instead of overlapping it.
                        requestPermission(permission);
                    }
                });
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermission(String permission){
        // A support-v4 19.1.0 fragment cannot request permissions itself: its request goes through
        // its activity, which forwards the result to the fragment's onRequestPermissionsResult, so
        // that is where this helper must be fed.
        if(mFragment == null){
            mActivity.requestPermissions(new String[]{permission}, mRequestCode);
        } else {
            mFragment.getActivity().requestPermissions(new String[]{permission}, mRequestCode);
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permission, @NonNull int[] grantResults) {
        // Results with another request code trigger no callback, and only the first grant result
        // is read since one permission is requested. Example: built with REQUEST_CODE_SEND_SMS, a
        // result with code 2 and grantResults {PERMISSION_GRANTED} calls onPermissionGranted.
        if(requestCode == mRequestCode){
            // an interrupted request delivers empty results, treated as denied
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                invokePermissionGranted();
            } else {
                invokePermissionDenied();
            }
        }
    }

    private void invokePermissionDenied(){
        if(mListener != null){
            mListener.onPermissionDenied();
        }
    }

    /**
     * A forwarded result with a matching code ends in exactly one of these two calls.
     */
    public interface Listener{
        void onPermissionGranted();
        void onPermissionDenied();
    }
}
