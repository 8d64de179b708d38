/*
 * Applies the app's screen orientation and system-bar styling on creation, and gives subclasses
 * progress-dialog and event-bus helpers. Progress calls go to the shared ProgressDialogHelper.
 * Register and unregister failures are logged under the subclass's simple name and swallowed, so
 * callers need no try block of their own.
 */
package com.zaltafen.pmx_client.activities.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.zaltafen.pmx_client.interfaces.ProgressDialogInterface;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.UiUtils;

public class BaseActivity extends AppCompatActivity implements ProgressDialogInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.applyAppScreenOrientation(this);
        UiUtils.setStatusAndNavigationBarColorIfAboveKitkat(this);
        UiUtils.setLightStatusBarIfNeeded(this);
    }

    @Override
    public void showProgressDialog() {
        ProgressDialogHelper.show(this, false);
    }

    @Override
    public void dismissProgressDialog() {
        ProgressDialogHelper.dismiss();
    }

    protected void tryRegisterEventBus() {
        // Any exception from the bus is caught here, so a failed registration does not stop the
        // activity.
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
