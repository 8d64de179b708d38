/*
 * Sliding-menu counterpart of the base activities. It applies the same orientation and bar styling
 * on creation, and its event-bus helpers log and swallow failures. Unlike its siblings, it shows
 * the progress dialog only when ProgressDialogHelper reports none already showing, so repeated
 * requests do not open a second one.
 */
package com.zaltafen.pmx_client.activities.base;

import android.os.Bundle;
import android.util.Log;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;
import com.zaltafen.pmx_client.interfaces.ProgressDialogInterface;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.UiUtils;

public class BaseSlidingActivity extends SlidingActivity implements ProgressDialogInterface {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.applyAppScreenOrientation(this);
        UiUtils.setStatusAndNavigationBarColorIfAboveKitkat(this);
        UiUtils.setLightStatusBarIfNeeded(this);
    }

    @Override
    public void showProgressDialog() {
        // The isShowing check makes repeated show requests harmless. Dismiss has no matching
        // guard.
        if (!ProgressDialogHelper.isShowing()) {
            ProgressDialogHelper.show(this, false);
        }
    }

    @Override
    public void dismissProgressDialog() {
        ProgressDialogHelper.dismiss();
    }

    protected void tryRegisterEventBus() {
        try {
            EventBusProvider.getInstance().register(this);
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), ":: tryRegisterEventBus ::", ex);
        }
    }

    protected void tryUnregisterEventBus() {
        try {
            EventBusProvider.getInstance().unregister(this);
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), ":: tryUnregisterEventBus ::", ex);
        }
    }

}
