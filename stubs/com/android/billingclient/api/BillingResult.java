// Stand-in for Play Billing's BillingResult: 0 OK, 1 USER_CANCELED.
package com.android.billingclient.api;

public class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Always empty in this stub, whereas Play Billing passes on the service's debug message.
     */
    public String getDebugMessage() {
        return "";
    }
}
