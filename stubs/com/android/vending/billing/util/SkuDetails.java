// Replacement for the in-app billing v3 helper classes, which no registry serves. It talks to the
// Play billing stand-in, com.android.vending.billing.PlayStore.
package com.android.vending.billing.util;

import org.json.JSONObject;

/** Store details of one product, as the store gives them. */
public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(JSONObject json) {
        this.json = json;
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getDescription() {
        return json.optString("description");
    }
}
