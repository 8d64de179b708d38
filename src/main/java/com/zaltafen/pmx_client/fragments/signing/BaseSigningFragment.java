/*
 * Shared base for the login and registration screens: it inflates the layout passed by the
 * subclass, binds the email and password fields, and receives the server reply as a
 * RequestListener. A successful reply is parsed into a User, persisted, flagged as logged in in
 * preferences, toasted and announced on the event bus. A failure clears the logged-in flag and
 * toasts either the server's own error strings or the subclass's generic failure text. Either path
 * ends by dismissing the shared progress dialog.
 */
package com.zaltafen.pmx_client.fragments.signing;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.callables.persistence.PersistUserCallable;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.models.ServerError;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.ValidationHelper;
import com.zaltafen.pmx_client.utils.ottoevents.UserRequestSuccessEvent;
import com.zaltafen.server.communication.exceptions.StatusCodeException;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;

public abstract class BaseSigningFragment extends BaseFragment implements RequestListener<Reader> {

    private static final String LOG_TAG = "BaseSigningFragment";

    protected EditText mEmail;
    protected EditText mPassword;

    private int mLayoutResId;

    /**
     * Subclasses pass their layout from their own no-argument constructors; onCreateView inflates
     * it without attaching it to the container.
     */
    public BaseSigningFragment(int layoutResId) {
        mLayoutResId = layoutResId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(mLayoutResId, container, false);
        initViews(view);

        return view;
    }

    /**
     * Email must be bound before the password, because initPasswordInput reads the email text to
     * decide where focus goes; subclasses extend this by calling super.
     */
    protected void initViews(View view) {
        initEmailInput(view);
        initPasswordInput(view);
    }

    protected void initEmailInput(View view) {
        mEmail = (EditText) view.findViewById(R.id.signing_input_email);
    }

    private void initPasswordInput(View view) {
        mPassword = (EditText) view.findViewById(R.id.signing_input_password);

        // Focus password input, when email is prefilled automatically
        if (!TextUtils.isEmpty(getString(mEmail))) mPassword.requestFocus();
    }

    /**
     * Uses the non-short-circuit & so both checks run and each empty field gets its own error,
     * instead of stopping at the first empty one.
     */
    protected boolean isInputValid() {
        return ValidationHelper.isFilled(mEmail, getString(R.string.error_text_input_empty)) &
                ValidationHelper.isFilled(mPassword, getString(R.string.error_text_input_empty));
    }

    protected String getString(EditText editText) {
        return editText.getText().toString();
    }

    /**
     * Persistence comes first, so if parsing or saving throws, no success toast or event is
     * produced and tryHandleJsonResponse shows the failure toast instead.
     */
    private void handleResponse(Reader response) throws Exception {
        persistUser(response);
        showSuccessToast();
        EventBusProvider.getInstance().post(new UserRequestSuccessEvent());
        dismissKeyboard();
    }

    private void dismissKeyboard() {
        if (isAdded()) UiUtils.dismissKeyboard(getActivity());
    }

    /**
     * The callable is invoked directly, so the user is stored before the login flag is set; the
     * stored email is taken from the input field, not from the parsed reply.
     */
    private void persistUser(Reader response) throws Exception {
        User parsedUser = GsonHelper.parseUserFromReader(response);
        PersistUserCallable persistUserCallable = new PersistUserCallable(parsedUser);
        persistUserCallable.call();

        PreferencesHelper.setUserIsLoggedIn(true);
        PreferencesHelper.setUserEmail(getString(mEmail));
    }

    /**
     * Calls when request is successful
     */
    @Override
    public void onResponse(Reader response, int responseCode) {
        // Exceptions while handling the reply are caught inside, so the progress dialog below is
        // dismissed on both outcomes.
        tryHandleJsonResponse(response);

        ProgressDialogHelper.dismiss();
    }

    private void tryHandleJsonResponse(Reader response) {
        try {
            handleResponse(response);
        } catch (Exception e) {
			Log.e(LOG_TAG, ":: tryHandleJsonResponse ::" + e, e);

            showFailToast();
        }
    }

    /**
     * Calls when request failed
     */
    @Override
    public void onResponseFailed(Exception exception) {
        // The toast is chosen first, then the logged-in flag is set to false whatever it held
        // before.
        handleFailToast(exception);

        PreferencesHelper.setUserIsLoggedIn(false);
        ProgressDialogHelper.dismiss();
    }

    /**
     * Only a StatusCodeException carries a response body to parse; any other exception gets the
     * generic failure toast.
     */
    private void handleFailToast(Exception exception) {
        if (exception instanceof StatusCodeException) {
            StatusCodeException statusCodeException = (StatusCodeException) exception;
            tryShowErrorToasts(statusCodeException);
        } else {
            showFailToast();
        }
    }

    private void tryShowErrorToasts(StatusCodeException statusCodeException) {
        try {

            showErrorToasts(statusCodeException);
        } catch (Exception e) {
            showFailToast();
        }
    }

    /**
     * If the body parses to null, or parsing throws (caught by tryShowErrorToasts), the generic
     * failure toast is shown; otherwise one long toast is shown per server error string, in list
     * order.
     */
    private void showErrorToasts(StatusCodeException statusCodeException) throws Exception {
        ServerError serverError =
                GsonHelper.parseServerErrorFromJson(statusCodeException.getResponseString());
        if (serverError == null) showFailToast();
        else showErrorToasts(serverError);
    }

    private void showErrorToasts(ServerError serverError) {
        for (String error : serverError.mErrors) toastLong(error);
    }

    /**
     * Shows toasts when user was successfully logged in/registered
     */
    protected abstract void showSuccessToast();

    /**
     * Shows toast, when user wasn't registered/logged in correctly
     * (caused by server or network problems)
     */
    protected abstract void showFailToast();
}
