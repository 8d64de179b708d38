/*
 * Robolectric tests that drive the kiosk, the reader's payment page, the subscription screen and
 * the right menu through the UI against the stub server mServer and the PlayBillingService fake.
 * Products registered with PlayBillingService.offer are the ones the store can price. A purchase
 * is simulated by calling onActivityResult with the purchase request code and a response intent,
 * and the requests mServer records show what the app sent. openPaymentPage is the shared route
 * into the payment fragment. chooseStore switches the store by writing into Branding's private
 * settings and rebuilding the billing helper; BillingRulesTest also uses it.
 */
package com.zaltafen.pmx_client;

import static com.zaltafen.pmx_client.AccountTest.field;
import static com.zaltafen.pmx_client.AccountTest.logIn;
import static com.zaltafen.pmx_client.AccountTest.rightMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.AbsListView;

import com.android.vending.billing.PlayBillingService;
import com.zaltafen.pmx_client.activities.LoginActivity;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.SubscriptionActivity;
import com.zaltafen.pmx_client.activities.VoucherActivity;
import com.zaltafen.pmx_client.activities.WebViewActivity;
import com.zaltafen.pmx_client.mvpviews.readercontainer.ReaderContainerActivity;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.inappbilling.GoogleIabServiceHelper;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * Jobs 31 to 35: buying an edition in the store and the reader's payment page, buying by SMS,
 * subscriptions, restoring purchases and the shop link. The stores answer unpaid and the server
 * grants nothing.
 */
public class CommerceTest extends AppTestBase
{
    /**
     * Path prefix of API requests as mServer records them; each request check prepends the method,
     * such as "POST ", and appends the endpoint.
     */
    private static final String API = "/pmx.com/v4/en/APP/";

    @Test
    public void buyingAnEditionInTheStoreEndsUnpaid()
    {
        // offer registers a product id, its type ("inapp" or "subs") and the price the store
        // shows; the buy buttons below carry these prices.
        PlayBillingService.offer("edition_104", "inapp", "3,99 €");
        PlayBillingService.offer("edition_112", "inapp", "2,99 €");
        MainActivity kiosk = openKiosk();
        ReaderContainerActivity cinema = openPaymentPage(kiosk, "Cinema Special");
        click(cinema, "Buy edition for 3,99 €");
        // lastStarted gives the latest intent started with the purchase action, and its productId
        // extra shows which product the app asked the store for.
        assertEquals("edition_104", Host.lastStarted(PlayBillingService.PURCHASE_ACTION).getStringExtra("productId"));
        // the user leaves the Play Store's purchase screen without paying and goes to another edition
        shadowOf(cinema).callOnActivityResult(GoogleIabServiceHelper.REQUEST_CODE_PURCHASE, Activity.RESULT_CANCELED,
                new Intent().putExtra("RESPONSE_CODE", 1));
        // The pause gives any request the cancelled result might send time to go out, so the check
        // that follows is meaningful.
        Host.run(200);
        assertFalse(mServer.getRequests().contains("POST " + API + "account/google_purchases"));
        cinema.finish();
        // Finishing the reader must bring back the very same kiosk instance.
        assertTrue(Host.runUntil(() -> Host.current() == kiosk, 5000));

        ReaderContainerActivity reader = openPaymentPage(kiosk, "Culture Summer");
        click(reader, "Buy edition for 2,99 €");
        assertEquals("edition_112", Host.lastStarted(PlayBillingService.PURCHASE_ACTION).getStringExtra("productId"));

        // a receipt the store hands over: the server does not accept it
        click(reader, "Buy edition for 2,99 €");
        // An OK result with response code 0 and purchase data makes the app post the receipt to
        // google_purchases; the stub server refuses it, which shows as the toast below.
        shadowOf(reader).callOnActivityResult(GoogleIabServiceHelper.REQUEST_CODE_PURCHASE, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA",
                        "{\"orderId\":\"GPA.1\",\"productId\":\"edition_112\",\"purchaseToken\":\"t\"}"));
        assertTrue(Host.runUntil(() -> "This product is not available.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(mServer.getRequests().contains("POST " + API + "account/google_purchases"));
        // Nothing was granted, so the payment page stays open.
        assertNotNull(reader.findViewById(R.id.root_view_id_reader_payment_page_fragment));
    }

    @Test
    public void paymentPageOpensVoucherSubscriptionsAndLogin()
    {
        PlayBillingService.offer("subscription_2", "subs", "29,99 €");
        ReaderContainerActivity reader = openPaymentPage(openKiosk(), "Culture Summer");

        click(reader, "Voucher");
        // The voucher screen opens on top, and finishing it returns to the same reader.
        assertTrue(Host.runUntil(() -> Host.current() instanceof VoucherActivity, 5000));
        Host.current().finish();
        assertTrue(Host.runUntil(() -> Host.current() == reader, 5000));

        // The Subscriptions button appears only after a delay, so the test waits for it before
        // clicking.
        assertTrue(Host.runUntil(() -> findText(reader.getWindow().getDecorView(), "Subscriptions") != null, 5000));
        click(reader, "Subscriptions");
        assertTrue(Host.runUntil(() -> Host.current() instanceof SubscriptionActivity, 5000));
        Host.current().finish();
        assertTrue(Host.runUntil(() -> Host.current() == reader, 5000));

        // the user's subscription owns this edition: after logging in it downloads in full
        click(reader, "Log in / Register");
        assertTrue(Host.runUntil(() -> Host.current() instanceof LoginActivity, 5000));
        // AccountTest's helpers fill the login form and tap its button.
        AccountTest.type(R.id.signing_input_email, "reader@example.com");
        AccountTest.type(R.id.signing_input_password, "secret123");
        tap(field(R.id.login_fragment_login_button));
        assertTrue(Host.runUntil(() -> Host.current() == reader, 10000));
        // After login the reader is back and the payment fragment goes away, as the account's
        // subscription covers this edition.
        assertTrue(Host.runUntil(() -> reader.findViewById(R.id.root_view_id_reader_payment_page_fragment) == null, 10000));
    }

    @Test
    public void buyingBySmsFailsAsThePurchaseUrlDoesNotResolve()
    {
        ReaderContainerActivity reader = openPaymentPage(openKiosk(), "Culture Summer");
        // the store has no price for the edition, so it offers no store purchase
        assertNull(findText(reader.getWindow().getDecorView(), "Buy edition for 2,99 €"));

        click(reader, "Buy by SMS for 2.99 EUR");
        assertTrue(dialogShowing("Buy by SMS"));
        // The SMS dialog has a confirm button with the dialog's own title, and confirming starts
        // the payment.
        clickInDialog("Buy by SMS");
        assertTrue(Host.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Payment failed: "), 20000));
        // The toast starts with "Payment failed: " followed by the error, and the dialog stays
        // open after the failure.
        assertTrue(dialogShowing("Buy by SMS"));
    }

    @Test
    public void subscriptionsListStorePricesBuyingEndsUnpaidAndCancelling()
    {
        PlayBillingService.offer("subscription_2", "subs", "29,99 €");
        MainActivity kiosk = openKiosk();
        logIn(kiosk, "reader@example.com", "secret123");
        rightMenu(kiosk);
        click(kiosk, "Subscriptions");
        assertTrue(Host.runUntil(() -> Host.current() instanceof SubscriptionActivity, 5000));
        Activity subscriptions = Host.current();
        // only the subscription the store offers, at the store's price
        assertTrue(Host.runUntil(() -> findText(subscriptions.getWindow().getDecorView(), "Culture yearly | 29,99 €") != null, 10000));
        // The server's monthly plan has no store offer, so it is not listed at all.
        assertTrue(texts(subscriptions.getWindow().getDecorView()).stream().noneMatch(text -> text.startsWith("Monthly subscription")));

        click(subscriptions, "Culture yearly | 29,99 €");
        assertEquals("subscription_2", Host.lastStarted(PlayBillingService.PURCHASE_ACTION).getStringExtra("productId"));
        // A cancelled result with no data intent must post nothing to google_subscriptions.
        shadowOf(subscriptions).callOnActivityResult(GoogleIabServiceHelper.REQUEST_CODE_PURCHASE, Activity.RESULT_CANCELED, null);
        Host.run(200);
        assertFalse(mServer.getRequests().contains("POST " + API + "account/google_subscriptions"));

        // the user's own subscription, cancelled on the server
        assertNotNull(findText(subscriptions.getWindow().getDecorView(), "Valid until 31.12.2025"));
        // Cancelling needs the confirmation dialog's OK; the server then marks subscription 1
        // cancelled and the list shows it.
        click(subscriptions, "Cancel subscription");
        clickInDialog("OK");
        assertTrue(Host.runUntil(() -> findText(subscriptions.getWindow().getDecorView(), "Canceled") != null, 10000));
        assertTrue(mServer.getRequests().contains("POST " + API + "account/subscriptions/1/cancellation"));
    }

    @Test
    public void restorePurchasesFindsNothingToRestore() throws Exception
    {
        MainActivity kiosk = openKiosk();
        rightMenu(kiosk);
        click(kiosk, "Restore purchases");
        clickInDialog("OK");
        assertTrue(Host.runUntil(() -> "There are no purchases to restore.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // In the Google store with no owned purchases the app reports nothing to restore and sends
        // no restorations request.
        assertFalse(mServer.getRequests().contains("POST " + API + "account/google_restorations"));

        // in the Amazon store the restore request goes out, with no receipts, and the account is updated
        click(kiosk, "≡");
        click(kiosk, "All editions");
        AbsListView grid = kiosk.findViewById(R.id.covers_grid);
        // The grid must have covers loaded before the store is switched.
        assertTrue(Host.runUntil(() -> grid.getCount() > 0, 10000));
        // chooseStore rebuilds the billing helper for Amazon; the branding change stays for the
        // rest of this process's run.
        chooseStore("amazon");
        rightMenu(kiosk);
        click(kiosk, "Restore purchases");
        clickInDialog("OK");
        assertTrue(Host.runUntil(() -> "Purchases restored.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(mServer.getRequests().contains("POST " + API + "account/amazon_restorations"));
        // After the Amazon restore the app fetches the account again.
        assertTrue(Host.runUntil(() -> mServer.getRequests().contains("GET " + API + "account"), 5000));
    }

    @Test
    public void shopButtonOpensTheShopPage()
    {
        ReaderContainerActivity reader = openPaymentPage(openKiosk(), "Culture Summer");
        click(reader, "Subscribe in our shop");
        assertTrue(Host.runUntil(() -> Host.current() instanceof WebViewActivity, 5000));
        String shop = mServer.getRootUrl() + "/web/pages/shop.html";
        // The shop page is mServer's root URL plus this path, read from the web view's last loaded
        // URL.
        assertEquals(shop, shadowOf((WebView) Host.current().findViewById(R.id.activity_webview_webview)).getLastLoadedUrl());
    }

    /** Opens a paid cover in the reader and goes to the payment page at the end of its preview. */
    private ReaderContainerActivity openPaymentPage(MainActivity kiosk, String title)
    {
        ReaderContainerActivity reader = openReader(kiosk, title);
        // The "Buy this edition" button appears at the end of the preview, and tapping it opens
        // the payment fragment.
        assertTrue(Host.runUntil(() -> findText(reader.getWindow().getDecorView(), "Buy this edition") != null, 10000));
        click(reader, "Buy this edition");
        assertTrue(Host.runUntil(() -> reader.findViewById(R.id.root_view_id_reader_payment_page_fragment) != null, 10000));
        // The extra 300 ms lets the fragment's pending work run before callers click its buttons.
        Host.run(300);
        return reader;
    }

    /** Builds for another store: the branding's "store" and the billing helper made for it. */
    static void chooseStore(String store) throws Exception
    {
        // Reflection reaches Branding's private static mSettings; get(null) works only because the
        // field is static.
        Field settings = Branding.class.getDeclaredField("mSettings");
        settings.setAccessible(true);
        ((JSONObject) settings.get(null)).put("store", store);
        // The billing helper is chosen when it is built, so without this rebuild the new "store"
        // value would have no effect.
        InAppBillingHelper.initInAppBillingHelper();
    }
}
