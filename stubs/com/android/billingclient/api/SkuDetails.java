// Stand-in for the store's billing client (com.android.billingclient), which no registry here serves.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String sku;
    private final String price;

    public SkuDetails(String originalJson) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        sku = json.getString("productId");
        price = json.getString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
