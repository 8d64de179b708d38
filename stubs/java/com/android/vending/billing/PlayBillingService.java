/*
 * Stand-in for Google Play's in-app billing service (version 3), the service of the Play Store app
 * behind IInAppBillingService. There is no Play Store here: the host binds this one for the billing
 * intent. It answers unpaid: billing is supported, the store offers no products (so no prices),
 * the user owns nothing, and a purchase never completes: the purchase screen it hands out belongs
 * to the Play Store app, which is not installed. Only a test's own call (offer) lists a product
 * with a price.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play's answers to the billing calls of an app.
 */
public final class PlayBillingService extends IInAppBillingService.Stub {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String VENDING_PACKAGE = "com.android.vending";
    /** The Play Store's purchase screen, started through the buy intent. */
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;

    // Test-only: the SKU details of the products the store offers. The app never sets them.
    private static List<JSONObject> sOfferedProducts = new ArrayList<>();

    private final Context mContext;

    public PlayBillingService(Context context) {
        mContext = context;
    }

    /** Test-only: the store offers this product at this price (as Google Play formats it). */
    public static void offer(String productId, String type, String price) {
        try {
            sOfferedProducts.add(new JSONObject().put("productId", productId).put("type", type)
                    .put("price", price).put("title", productId).put("description", ""));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject offered(String productId, String type) {
        for (JSONObject product : sOfferedProducts) {
            if (product.optString("productId").equals(productId) && product.optString("type").equals(type)) {
                return product;
            }
        }
        return null;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = offered(productId, type);
            if (product != null) {
                details.add(product.toString());
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (offered(sku, type) == null) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return answer;
        }
        Intent purchase = new Intent(PURCHASE_ACTION).setPackage(VENDING_PACKAGE)
                .putExtra("productId", sku).putExtra("type", type).putExtra("packageName", packageName);
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchase,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        return answer;
    }
}
