/*
 * Registers the device with the server or updates its existing account, then stores the user the
 * server returns. handleCreateAccountRequest picks the path. If no auth token is stored, it
 * recovers an old token and sends an update under it, or sends a create request when there is no
 * old token. If a token is stored, it sends an update. A 200 or 201 response is parsed and
 * persisted in a background task before the listener hears of success; other outcomes show a toast
 * and report failure. It shares state through ServerHelper's auth token and PreferencesHelper's
 * login flag and email.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.callables.persistence.PersistUserCallable;
import com.zaltafen.pmx_client.exceptions.OldAuthTokenNotAvailableException;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.user.DeviceInformation;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;
import java.net.HttpURLConnection;

public class AccountHelper {

    private static final String LOG_TAG = AccountHelper.class.getSimpleName();

    /**
     * TextUtils.isEmpty is true for both null and "", so either value sends the caller down the
     * recovery-or-create path instead of a plain update.
     */
    public static void handleCreateAccountRequest(Context context,
            final AccountCreationListener listener) {
        if (TextUtils.isEmpty(PreferencesHelper.getAuthToken())) {
            sendCreateOrUpdateAccountRequest(context, listener);
        } else sendUpdateAccountRequest(listener);
    }

    private static void sendCreateOrUpdateAccountRequest(Context context,
            final AccountCreationListener listener) {
        try {
            // If getOldAuthTokenIfAvailable throws, setAuthToken is never reached and control
            // jumps straight to the create request. When it succeeds, the token must be set first
            // so the update below is sent under it.
            ServerHelper.setAuthToken(PreferencesHelper.getOldAuthTokenIfAvailable(context));
            sendUpdateOldAccountRequest(listener);
        } catch (OldAuthTokenNotAvailableException e) {
            sendCreateAccountRequestIfNetwork(listener);
        }
    }

    /**
     * Unlike the other two senders, this one does not check the network first. A transport failure
     * reaches onResponseFailed, and because the listener is built with isUpdate true, a create
     * request follows.
     */
    private static void sendUpdateOldAccountRequest(final AccountCreationListener listener) {
        ServerHelper.sendUpdateAccountRequest(new DeviceInformation().toJsonString(),
                createAccountRequestListener(true, listener));
    }

    /**
     * isUpdate is true only for the old-token update. On a transport failure, the listener is told
     * of the failure and toasted first. Only then, for an update, is a create request sent, so the
     * same listener can later also receive success from that create.
     */
    private static RequestListener<Reader> createAccountRequestListener(final boolean isUpdate, final AccountCreationListener listener) {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader reader, int code) {
                tryPersistAccountInformationIfNeeded(reader, code, listener);
            }

            @Override
            public void onResponseFailed(Exception e) {
                handleFail(R.string.toast_initial_fail, listener);
                createAccountIfUpdateFailed();
            }

            private void createAccountIfUpdateFailed  () {
                if (isUpdate) sendCreateAccountRequestIfNetwork(listener);
            }
        };
    }

    /**
     * Only 200 and 201 are persisted; any other status code is reported to the listener as a
     * failure.
     */
    private static void tryPersistAccountInformationIfNeeded(Reader reader, int code,
            AccountCreationListener listener) {
        if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED) {
            tryPersistUserAsync(reader, listener);
        } else handleFail(R.string.toast_initial_fail, listener);
    }

    private static void tryPersistUserAsync(final Reader responseReader,
            final AccountCreationListener listener) {
        // Parsing and storing the user run off the calling thread; the success or failure callback
        // fires when the task finishes.
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(createPersistUserListener(
                listener)) {
            @Override
            protected Void doInBackground() throws Exception {
                tryPersistUser(responseReader);
                return null;
            }
        }, new Void[0]);
    }

    private static AutomaticInvokerTaskListener<Void> createPersistUserListener(
            final AccountCreationListener listener) {
        return new AutomaticInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void nothing) {
                invokeAccountCreatedOrUpdated(listener);
            }

            @Override
            public void onTaskFailed(Exception exception) {
                // A user that could not be parsed or stored is reported once, as a failure.
                handleFail(R.string.toast_initial_fail, listener);
            }
        };
    }

    private static void invokeAccountCreatedOrUpdated(AccountCreationListener listener) {
        if (listener != null) listener.onAccountCreatedOrUpdated();
    }

    /**
     * The exception is logged and rethrown so that the AutomaticInvokerTask sees it and calls
     * onTaskFailed.
     */
    private static void tryPersistUser(Reader reader) throws Exception {
        try { persistUser(GsonHelper.parseUserFromReader(reader)); }
        catch (Exception e) { Log.e(LOG_TAG, ":: tryPersistUser ::", e);
            throw e; }
    }

    /**
     * The user is stored before the login flags are set, so if the PersistUserCallable call
     * throws, the preferences stay unchanged.
     */
    private static void persistUser(User user) throws Exception {
        new PersistUserCallable(user).call();
        loginInUserIfNeeded(user);
    }

    private static void loginInUserIfNeeded(User user) {
        // Anonymous users leave the login flag and stored email as they were; nothing is cleared
        // here.
        if (!user.mIsAnonym) {
            PreferencesHelper.setUserIsLoggedIn(true);
            PreferencesHelper.setUserEmail(user.mEmail);
        }
    }

    /**
     * The listener may be null, in which case only the toast appears.
     */
    private static void handleFail(int resId, AccountCreationListener listener) {
        Toaster.toastLong(resId);
        invokeAccountCreationFailed(listener);
    }

    private static void invokeAccountCreationFailed(AccountCreationListener listener) {
        if (listener != null) listener.onAccountCreationFailed();
    }

    /**
     * With no network, the listener hears of failure without a toast, unlike handleFail.
     */
    private static void sendCreateAccountRequestIfNetwork(final AccountCreationListener listener) {
        if (NetworkHelper.isNetworkAvailable()) {
            ServerHelper.sendCreateAccountRequest(new DeviceInformation().toJsonString(),
                    createAccountRequestListener(false, listener));
        } else invokeAccountCreationFailed(listener);
    }

    /**
     * Reached from handleCreateAccountRequest when a token is stored, and callable directly. A
     * transport failure here ends with the failure report; it never falls back to creating an
     * account.
     */
    public static void sendUpdateAccountRequest(final AccountCreationListener listener) {
        if (NetworkHelper.isNetworkAvailable()) {
            ServerHelper.sendUpdateAccountRequest(new DeviceInformation().toJsonString(),
                    createUpdateAccountRequestListener(listener));
        } else invokeAccountCreationFailed(listener);
    }

    private static RequestListener<Reader> createUpdateAccountRequestListener(final AccountCreationListener listener) {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader reader, int code) {
                tryPersistAccountInformationIfNeeded(reader, code, listener);
            }

            @Override
            public void onResponseFailed(Exception e) {
                handleFail(R.string.toast_initial_fail, listener);
            }
        };
    }
}
