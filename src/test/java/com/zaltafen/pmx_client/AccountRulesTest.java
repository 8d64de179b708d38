/*
 * Checks AccountHelper's choice between creating an account (POST) and updating one (GET),
 * including with a token left under the old preferences key, by counting the request lines mServer
 * records. It also checks how ValidationHelper marks form fields. createOrUpdate blocks until the
 * listener answers, so the assertions after it see a finished outcome. Each test starts with a
 * fresh server and host from AppTestBase.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import com.google.gson.JsonParser;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.utils.AccountHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ValidationHelper;

import org.junit.Test;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The rules under jobs 27 to 29: AccountHelper's choice between creating and updating the account,
 * and ValidationHelper's checks of the signing forms.
 */
public class AccountRulesTest extends AppTestBase
{
    /**
     * Request lines as mServer records them: method, a space, then the path. count compares with
     * equals, so they must match exactly.
     */
    private static final String CREATE = "POST /pmx.com/v4/en/APP/account";
    private static final String UPDATE = "GET /pmx.com/v4/en/APP/account";

    /**
     * Counts listener answers, success and failure alike, across the whole test.
     */
    private int mAnswers;

    /**
     * The first call has no token, so it creates an account and stores a token. The second call
     * reuses that token: it updates without a second POST and keeps the same token.
     */
    @Test
    public void withoutATokenAnAccountIsCreatedAndWithOneItIsUpdated()
    {
        createOrUpdate();
        String token = PreferencesHelper.getAuthToken();
        assertNotNull(token);
        assertEquals(1, count(CREATE));
        // Holding a token alone does not make the user count as logged in.
        assertFalse(PreferencesHelper.isUserLoggedIn());

        createOrUpdate();
        assertEquals(1, count(CREATE));
        assertEquals(1, count(UPDATE));
        assertEquals(token, PreferencesHelper.getAuthToken());
    }

    @Test
    public void theTokenOfAnOldInstallIsTakenOver() throws Exception
    {
        // The account is created over plain HTTP, so the server knows the token while the app has
        // it only under the old preferences key.
        String oldToken = createAccountOnServer();
        oldInstall(oldToken);
        int users = mServer.getUserCount();

        createOrUpdate();
        assertEquals(1, count(UPDATE));
        // An unchanged user count shows that the helper adopted the old token instead of creating
        // an account.
        assertEquals(users, mServer.getUserCount());
        assertEquals(oldToken, PreferencesHelper.getAuthToken());
    }

    @Test
    public void anOldTokenTheServerRefusesLeadsToANewAccount()
    {
        // The server never issued "unknown", so the GET for it is refused and the helper falls
        // back to creating an account.
        oldInstall("unknown");
        createOrUpdate();
        // createOrUpdate returns on the first listener answer, so the test waits on for the POST
        // and the newly stored token.
        assertTrue(Host.runUntil(() -> count(CREATE) == 1 && PreferencesHelper.getAuthToken() != null, 5000));
        assertEquals(1, count(UPDATE));
        assertNotEquals("unknown", PreferencesHelper.getAuthToken());
    }

    @Test
    public void validationMarksEmptyFieldsWrongAddressesAndUnequalPasswords()
    {
        EditText field = new EditText(Host.app());
        assertFalse(ValidationHelper.isFilled(field, "empty"));
        assertEquals("empty", field.getError().toString());
        field.setText(" ");
        // A single space counts as filled, so isFilled does not trim.
        assertTrue(ValidationHelper.isFilled(field, "empty"));

        field.setError(null);
        // An address with no dot after the @ is refused.
        field.setText("reader@example");
        assertFalse(ValidationHelper.isEmailValid(field, "invalid"));
        assertEquals("invalid", field.getError().toString());
        field.setError(null);
        field.setText("reader@example.com");
        assertTrue(ValidationHelper.isEmailValid(field, "invalid"));
        assertNull(field.getError());

        EditText confirmation = new EditText(Host.app());
        confirmation.setText("reader@example.co");
        assertFalse(ValidationHelper.isPasswordMatching(field, confirmation, "different"));
        // Only the confirmation field gets the mismatch error.
        assertNull(field.getError());
        assertEquals("different", confirmation.getError().toString());
        confirmation.setError(null);
        confirmation.setText("reader@example.com");
        assertTrue(ValidationHelper.isPasswordMatching(field, confirmation, "different"));
        assertNull(confirmation.getError());
    }

    /** AccountHelper's entry as the start calls it; runs until the listener hears the outcome. */
    private void createOrUpdate()
    {
        // Taking the count before the call means the wait detects this call's answer and not an
        // earlier one.
        int answers = mAnswers;
        AccountHelper.handleCreateAccountRequest(Host.app(), new AccountCreationListener()
        {
            @Override
            public void onAccountCreatedOrUpdated()
            {
                mAnswers++;
            }

            @Override
            public void onAccountCreationFailed()
            {
                mAnswers++;
            }
        });
        // If no answer comes within 5000 ms, the test fails here.
        assertTrue(Host.runUntil(() -> mAnswers > answers, 5000));
    }

    private long count(String request)
    {
        return mServer.getRequests().stream().filter(request::equals).count();
    }

    /** The auth token an earlier version of the app left in its own preferences. */
    private static void oldInstall(String token)
    {
        // commit writes synchronously, so the token is stored before the helper runs.
        Host.app().getSharedPreferences(PreferencesHelper.OLD_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(PreferencesHelper.OLD_AUTH_TOKEN_KEY, token).commit();
    }

    private String createAccountOnServer() throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(mServer.getBaseUrl() + "account").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream())
        {
            // A minimal body naming only a device uuid is enough for the server to create an
            // account.
            out.write("{\"device\":{\"uuid\":\"old\"}}".getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))
        {
            // Returns the auth_token field of the JSON reply.
            return JsonParser.parseReader(in).getAsJsonObject().get("auth_token").getAsString();
        }
    }
}
