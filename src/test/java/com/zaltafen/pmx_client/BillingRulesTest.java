/*
 * Tests which billing helper InAppBillingHelper installs, the one-time choice between the store
 * and PayPal when the brand enables PayPal, and the JSON that carries Google receipts in a restore
 * request. The tests share process-wide state: InAppBillingHelper's singleton, the payment method
 * kept by PreferencesHelper and Branding's flags. A changed preference or flag shows up only after
 * initInAppBillingHelper rebuilds the helper, so each test sets these before rebuilding or buying.
 * CommerceTest.chooseStore is reused here to switch the store.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonParser;
import com.zaltafen.pmx_client.activities.WebViewActivity;
import com.zaltafen.pmx_client.models.inappbilling.GoogleReceipt;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.inappbilling.AmazonInAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.GoogleInAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.PaypalInAppBillingHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * The rules under jobs 31 to 34: InAppBillingHelper's choice of store and payment method, and the
 * restore JSON the app sends for Google receipts.
 */
public class BillingRulesTest extends AppTestBase
{
    /**
     * A full Google purchase record; the restore test parses it into a GoogleReceipt and expects
     * every field back unchanged inside the "receipt" array.
     */
    private static final String GOOGLE_PURCHASE = "{\"orderId\":\"GPA.1234\",\"packageName\":\"com.pressmatrix.vkapp\","
            + "\"productId\":\"edition_112\",\"purchaseTime\":1700000000000,\"purchaseState\":0,"
            + "\"developerPayload\":\"\",\"purchaseToken\":\"token\",\"autoRenewing\":false}";

    @Test
    public void helperFollowsTheStoreAndThePaymentMethod() throws Exception
    {
        assertTrue(InAppBillingHelper.getInstance() instanceof GoogleInAppBillingHelper);
        // PayPal as the stored method counts only while the brand enables PayPal
        PreferencesHelper.setPaymentMethod(PreferencesHelper.PAYMENT_METHOD_PAYPAL);
        // Rebuilding is what applies the stored method, but with paypal_enabled not yet set the
        // PayPal choice is ignored and the Google helper stays.
        InAppBillingHelper.initInAppBillingHelper();
        assertTrue(InAppBillingHelper.getInstance() instanceof GoogleInAppBillingHelper);
        Branding.setBoolean("paypal_enabled", true);
        // The same stored method now yields PayPal, so the brand flag must be set before this
        // rebuild.
        InAppBillingHelper.initInAppBillingHelper();
        assertTrue(InAppBillingHelper.getInstance() instanceof PaypalInAppBillingHelper);

        // The method is put back to the store first, because the earlier rebuild shows that PayPal
        // stored while the flag is on wins over the store.
        PreferencesHelper.setPaymentMethod(PreferencesHelper.PAYMENT_METHOD_STORE);
        CommerceTest.chooseStore("amazon");
        assertTrue(InAppBillingHelper.getInstance() instanceof AmazonInAppBillingHelper);
    }

    @Test
    public void withPaypalOnTheBuyerChoosesTheMethodOnce()
    {
        Branding.setBoolean("paypal_enabled", true);
        // The purchase needs a running activity to show its dialog in.
        Activity activity = Host.launch(new Intent(Host.app(), WebViewActivity.class));
        Cover cover = new Cover();
        cover.mEditionId = 112;
        cover.mGoogleProductId = "edition_112";

        // With PayPal enabled and no method chosen yet, the purchase asks how to pay instead of
        // buying at once.
        InAppBillingHelper.getInstance().purchaseCoverIfNetwork(cover, activity);
        Host.step();
        assertTrue(dialogShowing("How do you want to pay?"));
        // Choosing PayPal stores the choice and rebuilds the helper; the PayPal cover purchase
        // then only shows this toast.
        clickInDialog("PayPal");
        assertEquals("Purchasing cover with paypal is not implemented yet", ShadowToast.getTextOfLatestToast());
        assertTrue(PreferencesHelper.isPaymentMethodChosen());
        assertTrue(InAppBillingHelper.getInstance() instanceof PaypalInAppBillingHelper);

        // Clearing the toast makes the next assertion see a fresh toast and not the one left from
        // the first purchase.
        ShadowToast.reset();
        InAppBillingHelper.getInstance().purchaseCoverIfNetwork(cover, activity);
        Host.step();
        // The second purchase skips the dialog because a method is now chosen, and goes straight
        // to PayPal.
        assertFalse(dialogShowing("How do you want to pay?"));
        assertEquals("Purchasing cover with paypal is not implemented yet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleReceiptsGoIntoTheRestoreRequestUnderReceipt() throws Exception
    {
        ArrayList<GoogleReceipt> receipts = new ArrayList<>();
        receipts.add(GsonHelper.parseGoogleReceiptFromJson(GOOGLE_PURCHASE));
        // Both sides are parsed into JSON trees, so key order and whitespace do not affect the
        // comparison.
        assertEquals(JsonParser.parseString("{\"receipt\":[" + GOOGLE_PURCHASE + "]}"),
                JsonParser.parseString(GsonHelper.parsePurchaseReceiptsToJson(receipts)));
    }
}
