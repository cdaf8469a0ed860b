// Stand-in for the store's billing client (com.android.billingclient), which no registry here serves.
// A purchase carries the same fields as a history record.
package com.android.billingclient.api;

import org.json.JSONException;

import java.util.List;

/**
 * The real Purchase is not a PurchaseHistoryRecord.
 */
public class Purchase extends PurchaseHistoryRecord {
    public Purchase(String originalJson, String signature) throws JSONException {
        super(originalJson, signature);
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
