// Replacement for the in-app billing v3 helper classes, which no registry serves. It talks to the
// Play billing stand-in, com.android.vending.billing.PlayStore.
package com.android.vending.billing.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** An owned purchase: the store's purchase JSON and its signature. */
public class Purchase {
    private final String originalJson, signature, sku, token;

    public Purchase(String originalJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        this.originalJson = originalJson;
        this.signature = signature;
        this.sku = json.getString("productId");
        this.token = json.getString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    String getToken() {
        return token;
    }

    public String getSignature() {
        return signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getOriginalJsonBase64() {
        return Base64.encodeToString(originalJson.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
