package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play Billing's BillingClient. There is no store and no payment here: it
 * holds no products and no purchases unless a test's own call adds them (addProduct,
 * addPurchase), so it answers unpaid. Connecting answers OK; queries answer from what it holds;
 * buying a product it does not hold answers ITEM_UNAVAILABLE, and one already bought
 * ITEM_ALREADY_OWNED, through the PurchasesUpdatedListener. Answers come on the main looper.
 */
public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static final List<SkuDetails> products = new ArrayList<>();
    // Each held purchase with its product type.
    private static final Map<Purchase, String> purchases = new LinkedHashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests: a product the store offers. */
    public static synchronized void addProduct(SkuDetails product) {
        products.add(product);
    }

    /** For tests: a purchase of the given product type (SkuType) that the user holds. */
    public static synchronized void addPurchase(String skuType, Purchase purchase) {
        purchases.put(purchase, skuType);
    }

    /** For tests: empties the store again. */
    public static synchronized void clearStore() {
        products.clear();
        purchases.clear();
    }

    /**
     * The context is ignored, and build() accepts a missing listener and a missing
     * enablePendingPurchases call. The real builder needs a context and throws in both cases.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Connecting always succeeds at once, and onBillingServiceDisconnected is never called.
        // The real client binds to the Play Store service and can answer with an error or lose the
        // connection.
        ready = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final BillingResult result;
        final List<SkuDetails> found;
        if (!ready) {
            result = result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.");
            found = null;
        } else {
            result = result(BillingResponseCode.OK, "");
            found = new ArrayList<>();
            synchronized (BillingClient.class) {
                for (SkuDetails product : products) {
                    if (product.getType().equals(params.getSkuType())
                            && params.getSkusList().contains(product.getSku())) {
                        found.add(product);
                    }
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(result, found);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected."), null);
        }
        List<Purchase> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Map.Entry<Purchase, String> entry : purchases.entrySet()) {
                if (entry.getValue().equals(skuType)) found.add(entry.getKey());
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSkuDetails().getSku();
        final BillingResult result;
        if (!ready) {
            result = result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.");
        } else if (!holdsProduct(sku)) {
            result = result(BillingResponseCode.ITEM_UNAVAILABLE, "The store does not offer " + sku + ".");
        } else if (holdsPurchase(sku)) {
            result = result(BillingResponseCode.ITEM_ALREADY_OWNED, sku + " is already owned.");
        } else {
            // No purchase screen opens here. A product that is offered and not owned always ends
            // as BILLING_UNAVAILABLE, which is also sent to the listener, whereas the real client
            // shows the Play purchase flow.
            result = result(BillingResponseCode.BILLING_UNAVAILABLE, "This build takes no payments.");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onPurchasesUpdated(result, null);
            }
        });
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        BillingResult answer = result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase has this token.");
        if (!ready) {
            answer = result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.");
        } else {
            synchronized (BillingClient.class) {
                for (Purchase purchase : purchases.keySet()) {
                    if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                        purchase.acknowledged = true;
                        answer = result(BillingResponseCode.OK, "");
                    }
                }
            }
        }
        final BillingResult result = answer;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    private static synchronized boolean holdsProduct(String sku) {
        for (SkuDetails product : products) {
            if (product.getSku().equals(sku)) return true;
        }
        return false;
    }

    private static synchronized boolean holdsPurchase(String sku) {
        for (Purchase purchase : purchases.keySet()) {
            if (purchase.getSku().equals(sku)) return true;
        }
        return false;
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
