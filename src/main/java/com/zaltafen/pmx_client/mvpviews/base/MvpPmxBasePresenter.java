package com.zaltafen.pmx_client.mvpviews.base;

import android.util.Log;

import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;
import com.hannesdorfmann.mosby.mvp.MvpView;
import com.zaltafen.pmx_client.utils.EventBusProvider;

/**
 * Base for the app's presenters: Mosby's weakly held view plus event bus registration, so that
 * the presenter's @Subscribe methods receive bus events.
 */
public abstract class MvpPmxBasePresenter<V extends MvpView> extends MvpBasePresenter<V> {

    /**
     * Failures such as a double registration are logged instead of thrown.
     */
    protected void tryRegisterEventBus() {
        // The log tag is the concrete subclass name. Catching here keeps a registration failure
        // from escaping the presenter's lifecycle call.
        try {
            EventBusProvider.getInstance().register(this);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), ":: tryRegisterEventBus ::", e);
        }
    }

    /**
     * Safe to call without a prior registration; the failure is only logged.
     */
    protected void tryUnregisterEventBus() {
        // Unregisters the presenter itself, the same object that was registered.
        try {
            EventBusProvider.getInstance().unregister(this);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), ":: tryUnregisterEventBus ::", e);
        }
    }
}
