/*
 * Registration screen built on the shared signing base: it adds a password confirmation field and
 * a register button. When the network is available and all four checks pass, the button shows the
 * progress dialog, clears old field errors and cached ETags for the registration and base URLs,
 * and sends email and password as JSON with itself as the response listener. Handling of the
 * reply, including success, failure and server error toasts, comes from the base class.
 */
package com.zaltafen.pmx_client.fragments.signing;

import android.view.View;
import android.widget.EditText;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.ValidationHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.tools.ETagCache;

/**
 * Is used for registering in application
 */
public class RegisterFragment extends BaseSigningFragment {

    public static final String LOG_TAG = "RegisterFragment";

    private EditText mPasswordConfirm;

    public RegisterFragment() {
        super(R.layout.register_fragment_layout);
    }

    @Override
    protected void showSuccessToast() {
        toastLong(R.string.toast_register_success);
    }

    @Override
    protected void showFailToast() {
        toastLong(R.string.toast_register_failed);
    }

    @Override
    protected void initViews(View view) {
        // The confirmation field is bound after super.initViews and before the button, so it
        // exists whenever a click reaches isInputValid.
        super.initViews(view);
        initPasswordConfirm(view);
        initRegisterButton(view);
    }

    private void initPasswordConfirm(View view) {
        mPasswordConfirm = (EditText) view.findViewById(R.id.signing_input_password_confirm);
    }

    private void initRegisterButton(View view) {
        View registerButton = view.findViewById(R.id.register_fragment_register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRegisterButton();
            }
        });
    }

    /**
     * Exceptions from validation or sending become a long toast of their message, then the
     * progress dialog is dismissed in case it was already shown.
     */
    private void onClickRegisterButton() {
        try {
            registerUserIfNetwork();
        } catch (Exception e) {
            toastLong(e.getMessage());
            dismissProgressDialog();
        }
    }

    private void registerUserIfNetwork() throws Exception {
        if (NetworkHelper.isNetworkAvailable()) registerUser();
        else toastLong(R.string.toast_no_internet_connection);
    }

    /**
     * Sends a request to server and registers user. If input is not valid, request isn't sent to server
     */
    public void registerUser() throws Exception {
        if(isInputValid())  {
            showProgressDialog();
            sendRegisterUserRequest();
        }
    }

    @Override
    protected boolean isInputValid() {
        // The non-short-circuit & runs every check, so each empty field and a password mismatch
        // all show their errors in the same pass.
        return super.isInputValid() &
                ValidationHelper.isFilled(mPasswordConfirm, getString(R.string.error_text_input_empty)) &
                ValidationHelper.isPasswordMatching(mPassword, mPasswordConfirm, getString(R.string.error_password_not_match));
    }

    private void sendRegisterUserRequest() throws Exception {
        clearErrorMessages();
        removeImportantEtags();

        // create Json object and send it on server
        String userJsonString = new User(getString(mEmail), getString(mPassword)).toJsonString();
        ServerHelper.sendRegisterUserRequest(userJsonString, this);
    }

    private void clearErrorMessages() {
        mEmail.setError(null);
        mPasswordConfirm.setError(null);
    }

    private void removeImportantEtags() throws Exception {
        ETagCache.removeETag(ServerUrlHolder.getRegistrationUrl());
        ETagCache.removeETag(ServerUrlHolder.getBaseServerUrl());
    }
}
