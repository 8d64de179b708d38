/*
 * Payment backend for covers bought by text message: purchaseCover opens an SMSPaymentDialog that
 * runs the whole purchase and reports its own outcome, and prices are read from the local
 * database. Subscription info is always an empty list.
 */
package com.zaltafen.pmx_client.utils.inappbilling.viasms;

import android.app.Activity;
import android.content.Context;

import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.SubscriptionInfo;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;

import java.util.ArrayList;
import java.util.List;

public class SMSInAppBillingHelper extends InAppBillingHelper {

    public SMSInAppBillingHelper(Context context) {
        super(context);
    }

    @Override
    public void initInAppBilling() {

    }

    @Override
    protected void purchaseCover(Cover cover, Activity activity) {
        // The dialog is built on the calling activity and posts the purchase event itself, so this
        // helper's purchase listener is not used for SMS covers.
        new SMSPaymentDialog(activity, cover).show();
    }

    @Override
    protected void purchaseSubscription(SubscriptionType type, Activity activity) {

    }

    @Override
    public List<SubscriptionInfo> getValidSubscriptionInfos(List<SubscriptionType> subscriptionTypes) {
        return new ArrayList<>();
    }

    @Override
    public String getEditionPrice(String editionId) throws Exception {
        final Cover cover = DatabaseHelper.getCover(Long.valueOf(editionId));
        return Utils.formatPrice(cover.mPrice, cover.mCurrency);
    }

    @Override
    public void handleRestorePurchases() {

    }
}
