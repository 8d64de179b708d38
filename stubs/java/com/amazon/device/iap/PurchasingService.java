/*
 * Stand-in for com.amazon.device.iap.PurchasingService (Amazon In-App Purchasing, not served by
 * any registry). There is no Amazon Appstore here, so it answers unpaid: getUserData answers this
 * install's user, getProductData answers every SKU as unavailable, purchase answers FAILED and
 * getPurchaseUpdates answers no receipts. Each answer goes to the registered listener on the main
 * looper. Only tests change the answers, through the package-visible fields below.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Requests to the Amazon store; answers arrive at the registered PurchasingListener.
 */
public final class PurchasingService {

    private static final String PREFERENCES_NAME = "amazon_iap";
    private static final String KEY_USER_ID = "user_id";

    // Test-only answers: products the store offers (by SKU), the outcome of a purchase (a
    // SUCCESSFUL one adds a receipt) and the receipts of the user. The app never sets them.
    static final Map<String, Product> sAvailableProducts = new HashMap<>();
    static PurchaseResponse.RequestStatus sPurchaseStatus = PurchaseResponse.RequestStatus.FAILED;
    static final List<Receipt> sReceipts = new ArrayList<>();

    private static PurchasingListener sListener;
    private static UserData sUserData;

    private PurchasingService() {
    }

    /**
     * Must come before any request; the user is this install's, made once and kept.
     */
    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String userId = preferences.getString(KEY_USER_ID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_USER_ID, userId).commit();
        }
        sUserData = new UserData(userId, Locale.getDefault().getCountry());
    }

    public static RequestId getUserData() {
        RequestId requestId = new RequestId();
        final UserDataResponse response = new UserDataResponse(requestId, UserDataResponse.RequestStatus.SUCCESSFUL, sUserData);
        deliver(new Runnable() {
            @Override
            public void run() {
                sListener.onUserDataResponse(response);
            }
        });
        return requestId;
    }

    public static RequestId getProductData(Set<String> skus) {
        RequestId requestId = new RequestId();
        Map<String, Product> productData = new HashMap<>();
        Set<String> unavailableSkus = new HashSet<>();
        for (String sku : skus) {
            if (sAvailableProducts.containsKey(sku)) {
                productData.put(sku, sAvailableProducts.get(sku));
            } else {
                unavailableSkus.add(sku);
            }
        }
        final ProductDataResponse response = new ProductDataResponse(requestId, unavailableSkus,
                ProductDataResponse.RequestStatus.SUCCESSFUL, productData);
        deliver(new Runnable() {
            @Override
            public void run() {
                sListener.onProductDataResponse(response);
            }
        });
        return requestId;
    }

    public static RequestId purchase(String sku) {
        RequestId requestId = new RequestId();
        Receipt receipt = null;
        if (sPurchaseStatus == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            Product product = sAvailableProducts.get(sku);
            receipt = new Receipt(UUID.randomUUID().toString(), sku,
                    product == null ? ProductType.ENTITLED : product.getProductType(), new Date(), null);
            sReceipts.add(receipt);
        }
        final PurchaseResponse response = new PurchaseResponse(requestId, sUserData, receipt, sPurchaseStatus);
        deliver(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseResponse(response);
            }
        });
        return requestId;
    }

    /**
     * Answers all receipts, whether or not reset is asked for.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId requestId = new RequestId();
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId, sUserData,
                new ArrayList<>(sReceipts), PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, false);
        deliver(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseUpdatesResponse(response);
            }
        });
        return requestId;
    }

    private static void deliver(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
