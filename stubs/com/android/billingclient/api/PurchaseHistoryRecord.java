// Stand-in for the store's billing client (com.android.billingclient), which no registry here serves.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryRecord {
    private final String originalJson;
    private final String signature;
    final String sku;
    private final String purchaseToken;
    private final String developerPayload;

    public PurchaseHistoryRecord(String originalJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        this.originalJson = originalJson;
        this.signature = signature;
        // A missing productId or purchaseToken throws here; the library's record throws only on
        // malformed JSON.
        sku = json.getString("productId");
        purchaseToken = json.getString("purchaseToken");
        developerPayload = json.optString("developerPayload");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
