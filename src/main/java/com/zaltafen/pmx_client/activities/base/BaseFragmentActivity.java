/*
 * Fragment-capable counterpart of the plain base activity. On creation it applies the app's
 * orientation and system-bar styling. Progress-dialog calls go to ProgressDialogHelper. Event-bus
 * register and unregister failures are logged with the subclass's simple name and not rethrown, so
 * subclasses can call them from lifecycle methods without extra handling.
 */
package com.zaltafen.pmx_client.activities.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.zaltafen.pmx_client.interfaces.ProgressDialogInterface;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.UiUtils;

public class BaseFragmentActivity extends FragmentActivity implements ProgressDialogInterface {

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
        // Exceptions from the bus are caught and logged here, so a failed registration does not
        // stop the activity.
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
