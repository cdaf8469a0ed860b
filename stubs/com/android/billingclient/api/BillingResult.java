// Stand-in for the store's billing client (com.android.billingclient), which no registry here serves.
package com.android.billingclient.api;

/**
 * Carries only a code. The real result also has a debug message.
 */
public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
