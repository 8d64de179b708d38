/*
 * Login screen built on the shared signing base: it adds a login button that validates input,
 * checks the network, clears cached ETags for the login and base URLs and sends the credentials as
 * JSON with itself as listener. An optional register button posts an event asking for the register
 * screen. Whether that button appears is decided by a flag kept in the fragment arguments, which
 * also picks the analytics label for the login tap. The email field is prefilled from preferences.
 */
package com.zaltafen.pmx_client.fragments.signing;

import android.os.Bundle;
import android.view.View;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.analytics.AnalyticsHelper;
import com.zaltafen.pmx_client.utils.ottoevents.ShowRegisterFragmentEvent;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.tools.ETagCache;

/**
 * For logging in in application
 */
public class LoginFragment extends BaseSigningFragment {

    public static final String LOG_TAG = "LoginFragment";

    /** Register button is hidden when created via instantiateWithoutRegisterButton */
    private boolean mIsRegisterButtonVisible = true;

    private static final String ARG_REGISTER_BUTTON_VISIBLE = "register_button_visible";

    public LoginFragment() {
        super(R.layout.login_fragment_layout);
    }

    public static LoginFragment instantiateWithoutRegisterButton() {
        // The flag is kept in the arguments, so it survives recreation and initViews reads it.
        LoginFragment loginFragment = new LoginFragment();
        loginFragment.mIsRegisterButtonVisible = false;
        Bundle args = new Bundle();
        args.putBoolean(ARG_REGISTER_BUTTON_VISIBLE, false);
        loginFragment.setArguments(args);
        return loginFragment;
    }

    @Override
    protected void initViews(View view) {
        // Arguments are read before super.initViews so the flag is settled before any view is
        // bound; without arguments the field keeps its default of true.
        if (getArguments() != null) {
            mIsRegisterButtonVisible = getArguments().getBoolean(ARG_REGISTER_BUTTON_VISIBLE, true);
        }
        super.initViews(view);
        initLoginButton(view);
        initRegisterButtonIfNeeded(view);
    }

    private void initLoginButton(View view) {
        View loginButton = view.findViewById(R.id.login_fragment_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Anything thrown while validating or sending becomes a long toast of its message,
                // and the progress dialog is dismissed in case it was already shown.
                try {
                    loginUserIfNetwork();
                } catch (Exception e) {
                    ProgressDialogHelper.dismiss();
                    toastLong(e.getMessage());
                }
            }
        });
    }

    private void loginUserIfNetwork() throws Exception {
        if (NetworkHelper.isNetworkAvailable()) loginUser();
        else toastLong(R.string.toast_no_internet_connection);
    }

    /**
     * Sends a request to server and logs user in. If input is not valid, request isn't sent to server
     */
    private void loginUser() throws Exception {
        // Invalid input returns without a dialog or request; the field errors come from
        // isInputValid.
        if(isInputValid()) {
            ProgressDialogHelper.show(mContext, false);
            sendLoginUserRequest();
            logLoginEvent();
        }
    }

    private void sendLoginUserRequest() throws Exception {
        // Cached ETags for the login URL and the base server URL are removed before the
        // credentials are built and sent.
        removeImportantEtags();

        String userJsonString = new User(getString(mEmail), mPassword.getText().toString()).toJsonString();
        ServerHelper.sendLoginUserRequest(userJsonString, this);
    }

    private void removeImportantEtags() throws Exception {
        ETagCache.removeETag(ServerUrlHolder.getLoginUrl());
        ETagCache.removeETag(ServerUrlHolder.getBaseServerUrl());
    }

    private void initRegisterButtonIfNeeded(View view) {
        // Without the flag the button is never looked up or given a listener; initRegisterButton
        // makes it visible explicitly.
        if (mIsRegisterButtonVisible) initRegisterButton(view);
    }

    private void initRegisterButton(View view) {
        View registerButton = view.findViewById(R.id.login_fragment_register_button);
        registerButton.setVisibility(View.VISIBLE);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusProvider.getInstance().post(new ShowRegisterFragmentEvent());
            }
        });
    }

    @Override
    protected void showSuccessToast() {
        toastLong(R.string.toast_login_success);
    }

    @Override
    protected void showFailToast() {
        toastLong(R.string.toast_login_failed);
    }

    /**
     * Fills input email with the stored one, unless it is a temporary email
     */
    @Override
    protected void initEmailInput(View view) {
        super.initEmailInput(view);
		String userEmail = PreferencesHelper.getUserEmail();
		// Any stored address containing tmp anywhere, not only as a prefix, is left out; when an
		// address is filled in, the base class then moves focus to the password field.
		if (userEmail != null && !userEmail.contains("tmp")) mEmail.setText(userEmail);
    }

    private void logLoginEvent() {
        // The label is kiosk when the register button is shown and reader when the fragment was
        // created without it.
        AnalyticsHelper.logEvent("tap_login", mIsRegisterButtonVisible ? "kiosk" : "reader");
    }
}
