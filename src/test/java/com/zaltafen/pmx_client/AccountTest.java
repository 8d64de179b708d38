/*
 * Walks the account screens from the kiosk as a user would: a refused login, registration with
 * app-side and server-side failures and then success, the external registration page behind a
 * branding flag, logout, and refused vouchers. Each step taps through AppTestBase helpers, then
 * waits with Host.runUntil for the next activity, toast or recorded request. field and type act on
 * whatever Host.current returns, so they must follow a wait for the right screen. rightMenu,
 * logIn, field and type are package-visible for other tests.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;

import com.zaltafen.pmx_client.activities.LoginActivity;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.RegisterActivity;
import com.zaltafen.pmx_client.activities.VoucherActivity;
import com.zaltafen.pmx_client.activities.WebViewActivity;
import com.zaltafen.pmx_client.activities.reader.HelpReaderActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.mvpviews.readercontainer.ReaderContainerActivity;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Jobs 27 to 30: log in and register, the external registration page, log out, vouchers.
 */
public class AccountTest extends AppTestBase
{
    @Test
    public void loginAndRegisterFromTheRightMenu()
    {
        MainActivity kiosk = openKiosk();
        // Captured before registering so the test can show that registration replaces the
        // anonymous token.
        String anonymousToken = PreferencesHelper.getAuthToken();
        rightMenu(kiosk);
        click(kiosk, "Log in / Register");
        assertTrue(Host.runUntil(() -> Host.current() instanceof LoginActivity, 5000));

        // wrong password: the server's error
        type(R.id.signing_input_email, "reader@example.com");
        type(R.id.signing_input_password, "wrong");
        tap(field(R.id.login_fragment_login_button));
        // The server's refusal reaches the user only as a toast, and the user stays logged out.
        assertTrue(Host.runUntil(() -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(PreferencesHelper.isUserLoggedIn());

        // switch to registration; empty fields and unequal passwords are the app's own checks
        tap(field(R.id.login_fragment_register_button));
        assertTrue(Host.runUntil(() -> Host.current() instanceof RegisterActivity, 5000));
        // The empty-field and mismatch checks must send nothing, which the assertion below
        // compares against this count.
        int requests = mServer.getRequests().size();
        tap(field(R.id.register_fragment_register_button));
        // String.valueOf turns a null error into "null", so a missing error fails as a readable
        // mismatch.
        assertEquals("Please fill in this field.", String.valueOf(((EditText) field(R.id.signing_input_email)).getError()));
        type(R.id.signing_input_email, "new@example.com");
        type(R.id.signing_input_password, "secret123");
        type(R.id.signing_input_password_confirm, "secret124");
        tap(field(R.id.register_fragment_register_button));
        assertEquals("The passwords do not match.", String.valueOf(((EditText) field(R.id.signing_input_password_confirm)).getError()));
        assertEquals(requests, mServer.getRequests().size());

        // a password the server finds too short
        type(R.id.signing_input_password, "abc");
        type(R.id.signing_input_password_confirm, "abc");
        tap(field(R.id.register_fragment_register_button));
        // Only the start of the server's message is matched.
        assertTrue(Host.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Password is too short"), 10000));

        type(R.id.signing_input_password, "secret123");
        type(R.id.signing_input_password_confirm, "secret123");
        tap(field(R.id.register_fragment_register_button));
        // A successful registration returns to the same kiosk instance.
        assertTrue(Host.runUntil(() -> Host.current() == kiosk, 10000));
        assertEquals("You are registered.", ShadowToast.getTextOfLatestToast());
        assertTrue(PreferencesHelper.isUserLoggedIn());
        assertEquals("new@example.com", PreferencesHelper.getUserEmail());
        assertNotEquals(anonymousToken, PreferencesHelper.getAuthToken());
        assertTrue(mServer.getRegisteredEmails().contains("new@example.com"));
        // After registration, the right menu offers logging out.
        assertNotNull(findText(kiosk.getWindow().getDecorView(), "Log out"));
    }

    @Test
    public void externalRegistrationPageOpensWhenTheFlagIsOn()
    {
        // The flag must be set before the app starts.
        Branding.setBoolean("external_registration_enabled", true);
        Host.startFromLauncher();
        // The flag makes the launcher start open the registration page. The wait is 30 s to allow
        // for the first start.
        assertTrue(Host.runUntil(() -> Host.find(WebViewActivity.class) != null, 30000));
        WebViewActivity page = Host.find(WebViewActivity.class);
        String url = Branding.getExternalRegistrationEndpointUrl();
        assertEquals(url, page.getIntent().getStringExtra(WebViewActivity.INTENT_KEY_URL));
        // The endpoint URL must arrive both as the intent extra and as the URL the WebView loaded.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.activity_webview_webview)).getLastLoadedUrl());
    }

    @Test
    public void logoutStoresANewAnonymousUserAndDeletesDownloadsAndBookmarks()
    {
        MainActivity kiosk = openKiosk();
        logIn(kiosk, "reader@example.com", "secret123");
        String token = PreferencesHelper.getAuthToken();
        // an edition of the user's subscription, downloaded, with a bookmark
        ReaderContainerActivity reader = openReader(kiosk, "Culture Summer");
        bookmarkPage(reader);
        assertTrue(Host.runUntil(() -> DatabaseHelper.getBookmarksCount() == 1, 5000));
        File edition = new File(FileHelper.getPathToEdition(112));
        // The download finishes in the background, so the test waits for the file.
        assertTrue(Host.runUntil(edition::exists, 10000));
        // The reader is closed because the right menu lives on the kiosk.
        reader.finish();
        assertTrue(Host.runUntil(() -> Host.current() == kiosk, 5000));

        rightMenu(kiosk);
        click(kiosk, "Log out");
        // Counted before confirming, so a profile request after logout shows the new anonymous
        // user loading its profile.
        long profileRequests = profileRequests();
        clickInDialog("OK");
        // Deleting the edition and bookmarks happens in the background.
        assertTrue(Host.runUntil(() -> !edition.exists() && DatabaseHelper.getBookmarksCount() == 0, 10000));
        assertFalse(PreferencesHelper.isUserLoggedIn());
        assertNotEquals(token, PreferencesHelper.getAuthToken());
        assertTrue(mServer.getRequests().contains("POST /pmx.com/v4/en/APP/account/logout"));
        assertTrue(Host.runUntil(() -> profileRequests() > profileRequests, 5000));
        assertNotNull(findText(kiosk.getWindow().getDecorView(), "Log in / Register"));
    }

    @Test
    public void voucherCodesAreRefused()
    {
        MainActivity kiosk = openKiosk();
        rightMenu(kiosk);
        click(kiosk, "Voucher");
        assertTrue(Host.runUntil(() -> Host.current() instanceof VoucherActivity, 5000));
        // an empty code goes to the server as it is
        tap(field(R.id.voucher_fragment_send_button));
        // With an empty code, the toast holds two spaces where the code would stand.
        assertTrue(Host.runUntil(() -> "Voucher  could not be redeemed.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        type(R.id.voucher_fragment_edit_text, "SPRING25");
        tap(field(R.id.voucher_fragment_send_button));
        assertTrue(Host.runUntil(() -> "Voucher SPRING25 could not be redeemed.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Both attempts reached the server, the empty one included.
        assertEquals(2, mServer.getRequests().stream().filter("POST /pmx.com/v4/en/APP/vouchers"::equals).count());
        // A refused voucher leaves the voucher screen open.
        assertTrue(Host.current() instanceof VoucherActivity);
    }

    private long profileRequests()
    {
        // The profile request is a GET on the root of the API path.
        return mServer.getRequests().stream().filter("GET /pmx.com/v4/en/APP/"::equals).count();
    }

    static void rightMenu(MainActivity kiosk)
    {
        tap(kiosk.findViewById(R.id.kiosk_toolbar_right_menu_icon));
    }

    /** Logs in through the right menu's login dialog. */
    static void logIn(MainActivity kiosk, String email, String password)
    {
        rightMenu(kiosk);
        click(kiosk, "Log in / Register");
        assertTrue(Host.runUntil(() -> Host.current() instanceof LoginActivity, 5000));
        type(R.id.signing_input_email, email);
        type(R.id.signing_input_password, password);
        tap(field(R.id.login_fragment_login_button));
        assertTrue(Host.runUntil(() -> Host.current() == kiosk, 10000));
    }

    /**
     * The generic return lets callers assign to any view type without a cast. A wrong type fails
     * at the assignment.
     */
    static <T extends View> T field(int id)
    {
        return Host.current().findViewById(id);
    }

    /**
     * Sets the text directly, with no key events.
     */
    static void type(int id, String text)
    {
        ((EditText) field(id)).setText(text);
    }
}
