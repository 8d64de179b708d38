/*
 * Gives Mosby MVP activities a shared base. After Mosby's own onCreate it applies the app's screen
 * orientation and status bar style. It forwards the progress dialog contract to a shared helper
 * and wraps event bus registration so that a failing register or unregister is logged, not thrown.
 */
package com.zaltafen.pmx_client.mvpviews.base;

import android.os.Bundle;
import android.util.Log;

import com.hannesdorfmann.mosby.mvp.MvpActivity;
import com.hannesdorfmann.mosby.mvp.MvpPresenter;
import com.hannesdorfmann.mosby.mvp.MvpView;
import com.zaltafen.pmx_client.interfaces.ProgressDialogInterface;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.UiUtils;

public abstract class MvpPmxBaseActivity<V extends MvpView, P extends MvpPresenter<V>> extends MvpActivity<V, P>
        implements ProgressDialogInterface {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.applyAppScreenOrientation(this);
        UiUtils.setLightStatusBarIfNeeded(this);
    }

    @Override
    public void showProgressDialog() {
        // The false argument is the cancelable flag: the fragment base passes false here and true
        // in showCancelableProgressDialog.
        ProgressDialogHelper.show(this, false);
    }

    @Override
    public void dismissProgressDialog() {
        ProgressDialogHelper.dismiss();
    }

    protected void tryRegisterEventBus() {
        try {
            EventBusProvider.getInstance().register(this);
        } catch (Exception e) {
            // Any exception from register is caught and logged under the class's simple name, so
            // lifecycle methods can call this without their own guard.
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
}
