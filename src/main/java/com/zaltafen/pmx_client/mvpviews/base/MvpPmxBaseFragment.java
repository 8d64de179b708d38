/*
 * Gives Mosby MVP fragments shared helpers. It keeps the attaching activity as a context and shows
 * toasts only while the fragment is added to an activity. It routes progress dialogs through a
 * shared helper in cancelable or non-cancelable form, logs any failure of event bus registration,
 * and swaps fragments into a container.
 */
package com.zaltafen.pmx_client.mvpviews.base;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.hannesdorfmann.mosby.mvp.MvpFragment;
import com.hannesdorfmann.mosby.mvp.MvpPresenter;
import com.hannesdorfmann.mosby.mvp.MvpView;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.Toaster;

public abstract class MvpPmxBaseFragment<V extends MvpView, P extends MvpPresenter<V>> extends MvpFragment<V, P> {

    /**
     * Set only in onAttach, so it is null until the fragment first attaches; the progress dialog
     * helpers pass it as is.
     */
    protected Context mContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    protected void toastLong(String message) {
        // isAdded is false once the fragment is detached, and the message is then dropped, not
        // shown.
        if (isAdded()) {
            Toaster.toastLong(message);
        }
    }

    protected void toastLong(int resId, Object... formatArgs) {
        if (isAdded()) {
            Toaster.toastLong(resId, formatArgs);
        }
    }

    protected void toastShort(String message) {
        if (isAdded()) {
            Toaster.toastShort(message);
        }
    }

    protected void toastShort(int resId, Object... formatArgs) {
        if (isAdded()) {
            Toaster.toastShort(resId, formatArgs);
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

    /**
     * Empty hook for subclasses to override; nothing in these classes calls it.
     */
    public void onRestart() {
    }

    /**
     * getFragmentManager is the manager of the host activity, not the child fragment manager.
     * commit is scheduled, not run at once, and throws if the host's state has already been saved.
     */
    protected void replaceFragment(int resId, Fragment fragment) {
        getFragmentManager()
                .beginTransaction()
                .replace(resId, fragment)
                .commit();
    }
}
