package com.zaltafen.pmx_client.mvpviews.base;

import android.os.Bundle;
import android.util.Log;

import com.hannesdorfmann.mosby.mvp.MvpPresenter;
import com.hannesdorfmann.mosby.mvp.MvpView;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;
import com.zaltafen.pmx_client.utils.EventBusProvider;

/**
 * Base for MVP activities with a sliding menu: what MvpActivity does for MvpPmxBaseActivity, on a
 * SlidingActivity. The presenter is created and attached in onCreate and detached in onDestroy.
 */
public abstract class MvpPmxBaseSlidingActivity<V extends MvpView, P extends MvpPresenter<V>> extends SlidingActivity
        implements MvpView {

    /**
     * Null until onCreate runs and again unattached after onDestroy.
     */
    protected P presenter;

    /**
     * Called once per onCreate, so every new activity instance, including one recreated after
     * rotation, gets a fresh presenter. Must not return null.
     */
    public abstract P createPresenter();

    /**
     * onCreate is public because SlidingActivity declares it so. The presenter is attached right
     * after the sliding menu exists, so subclasses can use it once super.onCreate returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = createPresenter();
        presenter.attachView(getMvpView());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mosby's false means the presenter is not kept for a recreated activity. It runs after
        // super.onDestroy.
        presenter.detachView(false);
    }

    public P getPresenter() {
        return presenter;
    }

    /**
     * The activity itself is the view, so subclasses must implement V.
     */
    @SuppressWarnings("unchecked")
    public V getMvpView() {
        // The cast is unchecked because of erasure. A subclass that does not implement V fails
        // later, where V's methods are called, not here.
        return (V) this;
    }

    /**
     * Failures such as a double registration are logged instead of thrown.
     */
    protected void tryRegisterEventBus() {
        try {
            EventBusProvider.getInstance().register(this);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), ":: tryRegisterEventBus ::", e);
        }
    }

    /**
     * Safe without a prior registration; the failure is only logged.
     */
    protected void tryUnregisterEventBus() {
        try {
            EventBusProvider.getInstance().unregister(this);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), ":: tryUnregisterEventBus ::", e);
        }
    }
}
