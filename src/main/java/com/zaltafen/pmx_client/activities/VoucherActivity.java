package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.VoucherFragment;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.utils.AccountHelper;
import com.zaltafen.pmx_client.utils.analytics.AnalyticsHelper;
import com.zaltafen.pmx_client.utils.ottoevents.VoucherCodeSuccessEvent;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.squareup.otto.Subscribe;

/**
 * Dialog-style activity that hosts the kiosk voucher fragment and listens on the event bus for a
 * successful voucher code. On success it closes itself, asks for an account update and logs an
 * analytics event; its account callbacks only write debug logs.
 */
public class VoucherActivity extends BaseDialogActivity implements AccountCreationListener {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        replaceFragment(VoucherFragment.createForKiosk());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so the success event is only handled
        // while this activity is in the foreground.
        tryRegisterEventBus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        tryUnregisterEventBus();
    }

    @Subscribe
    public void onVoucherCodeSuccess(final VoucherCodeSuccessEvent event) {
        finish();
        // This activity is passed as the account listener, so the update result reaches the
        // logging callbacks below even after finish has been called.
        AccountHelper.sendUpdateAccountRequest(this);
        AnalyticsHelper.logEvent("transaction_voucher_code_complete", "kiosk");
    }

    @Override
    public void onAccountCreatedOrUpdated() {
        DebugLogger.d(":: onAccountCreatedOrUpdated :: Account updated");
    }

    @Override
    public void onAccountCreationFailed() {
        // Logs the update failure only; the user gets no feedback from here.
        DebugLogger.d(":: onAccountCreatedOrUpdated :: Account update failed");
    }
}
