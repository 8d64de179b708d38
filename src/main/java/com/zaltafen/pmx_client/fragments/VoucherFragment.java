/*
 * Sends a voucher code typed by the user to the server and reports the outcome with toasts. Two
 * triggers lead to the same send path: the keyboard's Done action and the send button. When the
 * network is available, the path shows a blocking progress dialog, stores the text in a reused
 * VoucherCode, posts it as JSON and logs an analytics event. The response listener closes the
 * dialog on every outcome, and posts a success event on the bus only for a 2xx status.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.models.user.VoucherCode;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.analytics.AnalyticsHelper;
import com.zaltafen.pmx_client.utils.ottoevents.VoucherCodeSuccessEvent;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;
import java.net.HttpURLConnection;

public class VoucherFragment extends BaseFragment {

    private VoucherCode mVoucherCode;
    private EditText mVoucherCodeEditText;
    /**
     * Analytics label for where the screen was opened from. It is set only by the two factory
     * methods, so a fragment built another way logs it as null.
     */
    private String mFlurryFromWhere;

    public static VoucherFragment createForKiosk() {
        final VoucherFragment fragment = new VoucherFragment();
        fragment.mFlurryFromWhere = "kiosk";
        return fragment;
    }

    public static VoucherFragment instantiateForReader() {
        final VoucherFragment fragment = new VoucherFragment();
        fragment.mFlurryFromWhere = "reader";
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One VoucherCode is reused for the fragment's lifetime; each send overwrites its code.
        mVoucherCode = new VoucherCode();
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view = inflater.inflate(
                R.layout.voucher_fragment_layout,
                container,
                false);
        initViews(view);
        return view;
    }

    private void initViews(final View view) {
        initEditText(view);
        initButton(view);
    }

    private void initEditText(final View view) {
        mVoucherCodeEditText = (EditText) view.findViewById(R.id.voucher_fragment_edit_text);
        mVoucherCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // Only the Done action is consumed, returning true; other editor actions return
                // false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        sendVoucherCodeRequestIfNetwork();
                    } catch (ApiNotInitializedException e) {
                        toastLong(e.getMessage());
                        // The exception can come after ProgressDialogHelper.show has run, so the
                        // dialog is dismissed here as well.
                        ProgressDialogHelper.dismiss();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private void sendVoucherCodeRequestIfNetwork() throws ApiNotInitializedException {
        if (NetworkHelper.isNetworkAvailable()) {
            sendVoucherCodeRequest();
        } else {
            // Without a network no dialog is shown and no request is made, so there is nothing to
            // dismiss.
            toastLong(R.string.toast_no_internet_connection);
        }
    }

    private void sendVoucherCodeRequest() throws ApiNotInitializedException {
        // The dialog is shown before any work that can throw; every exit path must dismiss it.
        ProgressDialogHelper.show(mContext, false);
        mVoucherCode.mCode = mVoucherCodeEditText.getText().toString();
        ServerHelper.sendVoucherRequest(mVoucherCode.toJsonString(), createRequestListener());
        // Logged only after sendVoucherRequest returns without throwing.
        AnalyticsHelper.logEvent("enter_voucher_code", mFlurryFromWhere);
    }

    private RequestListener<Reader> createRequestListener() {
        // Both messages are formatted now, while mCode holds the code just sent, using the button
        // label and that code as format arguments. They are captured in the listener, so later
        // edits to the field do not change them.
        final String successMessage = getVoucherMessage(R.string.voucher_success);
        final String errorMessage = getVoucherMessage(R.string.voucher_error);
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(final Reader reader, final int statusCode) {
                // Every response reaches this method, whatever the status code, so only a 2xx
                // status is treated as success.
                if (statusCode >= HttpURLConnection.HTTP_OK
                        && statusCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                    EventBusProvider.getInstance().post(new VoucherCodeSuccessEvent());
                    toastShort(successMessage);
                } else {
                    // For example, a status of 204 takes the success branch, while 302 or 404 end
                    // here with the error toast.
                    toastShort(errorMessage);
                }
                ProgressDialogHelper.dismiss();
            }

            @Override
            public void onResponseFailed(final Exception e) {
                // Transport failures show the same error text as non-2xx responses.
                toastShort(errorMessage);
                ProgressDialogHelper.dismiss();
            }
        };
    }

    private String getVoucherMessage(final int messageResId) {
        return getString(
                messageResId,
                getString(R.string.button_text_voucher),
                mVoucherCode.mCode);
    }

    private void initButton(final View view) {
        final View button = view.findViewById(R.id.voucher_fragment_send_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    sendVoucherCodeRequestIfNetwork();
                } catch (ApiNotInitializedException e) {
                    Toaster.toastLong(e.getMessage());
                    ProgressDialogHelper.dismiss();
                }
            }
        });
    }

}
