// Stand-in for Play Billing's Purchase: only BillingClient.addTestPurchase makes one.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    final String type;
    private final String sku;
    volatile boolean acknowledged;

    Purchase(String type, String sku) {
        this.type = type;
        this.sku = sku;
    }

    /** 1 = PURCHASED. */
    public int getPurchaseState() {
        // Fixed here; Play Billing also reports pending (2) or unspecified (0) states.
        return 1;
    }

    public String getPurchaseToken() {
        // Built from the SKU in this stub, whereas Google Play issues an opaque token.
        return "test-token-" + sku;
    }

    public String getSku() {
        return sku;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    @Override
    public String toString() {
        return "Purchase(" + type + ", " + sku + ")";
    }

    public static class PurchasesResult {

        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
