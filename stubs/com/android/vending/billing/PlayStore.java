// Stand-in for the Play Store's billing service, which does not run here. It sells only what a test
// or the example puts in its catalogue, and answers unpaid unless a test's own call sets it to pay.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayStore {

    public static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
            ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
    public static final String RESPONSE_CODE = "RESPONSE_CODE", PURCHASE_DATA = "INAPP_PURCHASE_DATA",
            SIGNATURE = "INAPP_DATA_SIGNATURE", ITEM_ID = "ITEM_ID", PAYLOAD = "DEVELOPER_PAYLOAD";

    private static final KeyPair keys;
    /** Product id to its details. */
    private static final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
    /** Product id to its owned purchase. */
    private static final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
    private static boolean available, paying;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        reset();
    }

    private PlayStore() {
    }

    /** The base64 public key of the store account, whose private half signs every purchase. */
    public static String publicKey() {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** Empties the catalogue and the owned purchases; billing available, purchases unpaid. */
    public static void reset() {
        catalogue.clear();
        owned.clear();
        available = true;
        paying = false;
    }

    public static void addProduct(String id, String title, String price, String description) throws JSONException {
        catalogue.put(id, new JSONObject().put("productId", id).put("title", title).put("price", price)
                .put("description", description));
    }

    public static void setAvailable(boolean billingAvailable) {
        available = billingAvailable;
    }

    /** Only a test's own call may make the store answer a purchase as paid. */
    public static void setPaying(boolean pay) {
        paying = pay;
    }

    public static int isBillingSupported() {
        return available ? OK : BILLING_UNAVAILABLE;
    }

    /** Details of the ids that the catalogue holds, or null when billing is unavailable. */
    public static List<JSONObject> getSkuDetails(List<String> ids) {
        if (!available) {
            return null;
        }
        List<JSONObject> details = new ArrayList<JSONObject>();
        for (String id : ids) {
            if (catalogue.containsKey(id)) {
                details.add(catalogue.get(id));
            }
        }
        return details;
    }

    /** Owned purchases: purchase JSON to its signature; null when billing is unavailable. */
    public static Map<String, String> getPurchases() {
        if (!available) {
            return null;
        }
        Map<String, String> purchases = new LinkedHashMap<String, String>();
        for (JSONObject purchase : owned.values()) {
            String json = purchase.toString();
            purchases.put(json, sign(json));
        }
        return purchases;
    }

    /** The intent of the store's purchase screen, its RESPONSE_CODE OK or why none can start. */
    public static Intent getBuyIntent(String id, String payload) {
        int response = !available ? BILLING_UNAVAILABLE : !catalogue.containsKey(id) ? ITEM_UNAVAILABLE
                : owned.containsKey(id) ? ITEM_ALREADY_OWNED : OK;
        return new Intent("com.android.vending.billing.PURCHASE").putExtra(RESPONSE_CODE, response)
                .putExtra(ITEM_ID, id).putExtra(PAYLOAD, payload);
    }

    /** What the purchase screen started by a buy intent hands back: cancelled unless paying. */
    public static Instrumentation.ActivityResult answer(Intent buyIntent) throws JSONException {
        if (!paying) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra(RESPONSE_CODE, USER_CANCELED));
        }
        String id = buyIntent.getStringExtra(ITEM_ID);
        JSONObject purchase = new JSONObject().put("productId", id).put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0).put("developerPayload", buyIntent.getStringExtra(PAYLOAD))
                .put("purchaseToken", UUID.randomUUID().toString());
        owned.put(id, purchase);
        String json = purchase.toString();
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra(RESPONSE_CODE, OK)
                .putExtra(PURCHASE_DATA, json).putExtra(SIGNATURE, sign(json)));
    }

    public static int consume(String token) {
        if (!available) {
            return BILLING_UNAVAILABLE;
        }
        return owned.values().removeIf(p -> token.equals(p.optString("purchaseToken"))) ? OK : ITEM_NOT_OWNED;
    }

    private static String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keys.getPrivate());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
