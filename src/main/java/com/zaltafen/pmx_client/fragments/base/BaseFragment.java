/*
 * Shared base for the app's fragments: it keeps the attached activity as a context and wraps
 * toasts, a shared progress dialog, event-bus registration and fragment replacement. Toasts are
 * skipped unless the fragment is added to an activity, and bus registration failures are logged
 * instead of thrown, so subclasses can call these helpers at any lifecycle point.
 */
package com.zaltafen.pmx_client.fragments.base;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.Toaster;

public class BaseFragment extends Fragment {
    protected Context mContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Set on attach and used by the progress dialog helpers and subclasses, so it is null
        // before the fragment is first attached.
        mContext = activity;
    }

    protected void toastLong(String message) {
        if (isAdded()) {
            Toaster.toastLong(message);
        }
    }

    protected void toastLong(int messageStringResId, Object... formatArgs) {
        if (isAdded()) {
            Toaster.toastLong(messageStringResId, formatArgs);
        }
    }

    protected void toastShort(String message) {
        if (isAdded()) {
            Toaster.toastShort(message);
        }
    }

    protected void toastShort(int messageStringResId, Object... formatArgs) {
        if (isAdded()) {
            Toaster.toastShort(messageStringResId, formatArgs);
        }
    }

    protected void showProgressDialog() {
        ProgressDialogHelper.show(mContext, false);
    }

    protected void showCancelableProgressDialog() {
        ProgressDialogHelper.show(mContext, true);
    }

    protected void dismissProgressDialog() {
        ProgressDialogHelper.dismiss();
    }

    protected boolean isProgressDialogShowing() {
        return ProgressDialogHelper.isShowing();
    }

    protected void tryRegisterEventBus() {
        // Any exception from register is caught and logged under the subclass's simple name, so a
        // failed registration never reaches the caller.
        try {
            EventBusProvider.getInstance().register(this);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), ":: tryRegisterEventBus ::", e);
        }
    }

    protected void tryUnregisterEventBus() {
        try {
            EventBusProvider.getInstance().unregister(this);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), ":: tryUnregisterEventBus ::", e);
        }
    }

    protected void replaceFragment(int containerViewResId, Fragment fragment) {
        // Uses the manager this fragment belongs to, and commit schedules the replacement instead
        // of running it immediately.
        getFragmentManager().beginTransaction().replace(containerViewResId, fragment).commit();
    }
}
