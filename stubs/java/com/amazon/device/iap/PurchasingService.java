/*
 * Stand-in for com.amazon.device.iap.PurchasingService (Amazon In-App Purchasing, not served by
 * any registry). There is no Amazon Appstore here, so it answers unpaid: no SKU is available, a
 * purchase fails and there are no receipts to restore. Each answer goes to the registered listener
 * on the main looper.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Set;

/**
 * Requests to the Amazon store; answers arrive at the registered PurchasingListener.
 */
public final class PurchasingService {

    private static PurchasingListener sListener;

    private PurchasingService() {
    }

    /**
     * Must come before any request.
     */
    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    public static void getUserData() {
        deliver(new Runnable() {
            @Override
            public void run() {
                sListener.onUserDataResponse(new UserDataResponse());
            }
        });
    }

    public static void getProductData(Set<String> skus) {
        deliver(new Runnable() {
            @Override
            public void run() {
                sListener.onProductDataResponse(new ProductDataResponse());
            }
        });
    }

    public static void purchase(String sku) {
        deliver(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED));
            }
        });
    }

    public static void getPurchaseUpdates(boolean reset) {
        deliver(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse());
            }
        });
    }

    private static void deliver(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
