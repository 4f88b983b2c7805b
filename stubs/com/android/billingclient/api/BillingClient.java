// Stand-in for Play Billing's BillingClient: connects, sells nothing (answers unpaid); only a test adds a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    private static final List<Purchase> testPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored; Play Billing's client would connect through it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test use only: the next queryPurchases(skuType) reports this purchase (state PURCHASED, not acknowledged). */
    public static synchronized void addTestPurchase(String skuType, String sku) {
        testPurchases.add(new Purchase(skuType, sku));
    }

    /** Test use only: forgets the purchases added by addTestPurchase. */
    public static synchronized void clearTestPurchases() {
        testPurchases.clear();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        // Always succeeds, with code 0 posted to the main looper; Play Billing binds to the Play
        // Store and can fail.
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(0)));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(0);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        // Prices are invented by type: $0.99 for every subscription SKU and $2.99 for any other,
        // unlike Play, which returns the listed products.
        for (String sku : params.skus) details.add(new SkuDetails(sku, "subs".equals(params.type) ? "$0.99" : "$2.99"));
        main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(0), details));
    }

    /** The flow is never finished: the listener hears that the user backed out (USER_CANCELED). */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        main.post(() -> listener.onPurchasesUpdated(new BillingResult(1), null));
        return new BillingResult(0);
    }

    /**
     * Only purchases added by addTestPurchase, never the Play Store's records.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : testPurchases) if (purchase.type.equals(skuType)) list.add(purchase);
        }
        return new Purchase.PurchasesResult(0, list);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        synchronized (BillingClient.class) {
            for (Purchase purchase : testPurchases) if (purchase.getPurchaseToken().equals(params.purchaseToken)) purchase.acknowledged = true;
        }
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(0)));
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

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
