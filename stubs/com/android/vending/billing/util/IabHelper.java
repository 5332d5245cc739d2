// Replacement for the in-app billing v3 helper classes, which no registry serves. It talks to the
// Play billing stand-in, com.android.vending.billing.PlayStore.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.PlayStore;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sets up billing against the store, queries product details and owned purchases, runs the purchase
 * flow and consumes purchases. Every purchase is checked against the base64 RSA public key given to
 * the constructor; one that fails the check is refused. Asynchronous results reach the listeners on
 * the main thread after the call has returned.
 */
public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface QuerySkuDetailsFinishedListener {
        void onQuerySkuDetailsFinished(IabResult result, List<SkuDetails> products);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private static final String TAG = "IabHelper";
    private static final int VERIFICATION_FAILED = -1;

    private final String publicKey;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * The context is ignored here, whereas the public helper keeps it in order to bind to the
     * billing service.
     */
    public IabHelper(Context context, String base64PublicKey) {
        publicKey = base64PublicKey;
    }

    /**
     * The public helper throws IllegalStateException when setup is already done; this stub has no
     * such check, so it can be set up again.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(() -> {
            int response = PlayStore.isBillingSupported();
            setupDone = response == PlayStore.OK;
            listener.onIabSetupFinished(new IabResult(response, setupDone ? "Setup successful." : "Billing unavailable."));
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkSetupDone();
        handler.post(() -> {
            Map<String, String> owned = PlayStore.getPurchases();
            if (owned == null) {
                listener.onQueryInventoryFinished(new IabResult(PlayStore.BILLING_UNAVAILABLE, "Inventory query failed."), null);
                return;
            }
            Inventory inventory = new Inventory();
            for (Map.Entry<String, String> entry : owned.entrySet()) {
                Purchase purchase = verified(entry.getKey(), entry.getValue());
                if (purchase != null) {
                    inventory.purchases.put(purchase.getSku(), purchase);
                }
            }
            listener.onQueryInventoryFinished(new IabResult(PlayStore.OK, "Inventory refreshed."), inventory);
        });
    }

    public void querySkuDetailsAsync(final List<String> skus, final QuerySkuDetailsFinishedListener listener) {
        checkSetupDone();
        handler.post(() -> {
            List<JSONObject> found = PlayStore.getSkuDetails(skus);
            if (found == null) {
                listener.onQuerySkuDetailsFinished(new IabResult(PlayStore.BILLING_UNAVAILABLE, "Details query failed."), null);
                return;
            }
            List<SkuDetails> details = new ArrayList<SkuDetails>();
            for (JSONObject json : found) {
                details.add(new SkuDetails(json));
            }
            listener.onQuerySkuDetailsFinished(new IabResult(PlayStore.OK, "Details found."), details);
        });
    }

    /** Starts the store's purchase screen for result; handleActivityResult finishes the flow. */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone();
        Intent buyIntent = PlayStore.getBuyIntent(sku, extraData);
        final int response = buyIntent.getIntExtra(PlayStore.RESPONSE_CODE, PlayStore.OK);
        if (response != PlayStore.OK) {
            handler.post(() -> listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku + "."), null));
            return;
        }
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        // The public helper starts the store's screen through startIntentSenderForResult with a
        // PendingIntent, not startActivityForResult.
        act.startActivityForResult(buyIntent, requestCode);
    }

    /** Reads the store's answer to the purchase flow; false when the result is not the flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = purchaseListener;
        if (requestCode != purchaseRequestCode || listener == null) {
            return false;
        }
        purchaseListener = null;
        // The public helper reports a null intent as IABHELPER_BAD_RESPONSE (-1002) and a cancel
        // as IABHELPER_USER_CANCELLED (-1005); this stub gives USER_CANCELED (1) for both.
        int response = data == null || resultCode != Activity.RESULT_OK ? PlayStore.USER_CANCELED
                : data.getIntExtra(PlayStore.RESPONSE_CODE, PlayStore.OK);
        if (response != PlayStore.OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase not made."), null);
            return true;
        }
        Purchase purchase = verified(data.getStringExtra(PlayStore.PURCHASE_DATA), data.getStringExtra(PlayStore.SIGNATURE));
        // A failed check gives -1 here, where the public helper uses
        // IABHELPER_VERIFICATION_FAILED, which is -1003.
        listener.onIabPurchaseFinished(purchase == null ? new IabResult(VERIFICATION_FAILED, "Purchase refused.")
                : new IabResult(PlayStore.OK, "Purchase successful."), purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone();
        handler.post(() -> {
            int response = PlayStore.consume(purchase.getToken());
            if (listener != null) {
                listener.onConsumeFinished(purchase, new IabResult(response, "Consume " + purchase.getSku() + "."));
            }
        });
    }

    public void dispose() {
        setupDone = false;
        purchaseListener = null;
    }

    private void checkSetupDone() {
        if (!setupDone) {
            throw new IllegalStateException("Billing is not set up.");
        }
    }

    /** The purchase, when its signature checks out against the public key; else null. */
    private Purchase verified(String json, String signature) {
        try {
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            check.update(json.getBytes(StandardCharsets.UTF_8));
            if (check.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return new Purchase(json, signature);
            }
        } catch (Exception e) {
            Log.e(TAG, "Purchase check failed: " + e);
        }
        Log.e(TAG, "Purchase refused: " + json);
        return null;
    }
}
