/*
 * Starts an asynchronous inventory query and returns null straight away, so the caller gets the
 * result only as an event. The listener builds {"purchases":[{data, signature, productId}, ...]}
 * from every owned purchase. It dispatches that text with the code INVENTORY_LOADED through the
 * initializer's static context. When the inventory is null, no event is sent.
 */
package com.pellenex.inapppurchase;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetInventoryFunction implements FREFunction {

    protected static final String TAG = "GetInventoryFunction";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        // The helper must already have been created by startBillingService; it is used here
        // without a check.
        InAppPurchaseContext.iabHelper.queryInventoryAsync(mGotInventoryListener);
        return null;
    }

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            Log.d(TAG, "Initial inventory query finished; enabling main UI.");

            if (inventory != null) {
                inventory.getPurchase("android.test.purchased");
                List<Purchase> purchases = inventory.getAllPurchases();

                JSONObject json = new JSONObject();
                JSONArray list = new JSONArray();

                for (Purchase purchase : purchases) {

                    JSONObject out = new JSONObject();

                    try {
                        // Each entry pairs the purchase's original JSON in base64 form with its
                        // signature and product id.
                        out.put("data", purchase.getOriginalJsonBase64());
                        out.put("signature", purchase.getSignature());
                        out.put("productId", purchase.getSku());
                    } catch (JSONException e) {
                        // A failed put still leaves the partly filled object to be appended below.
                        Log.d("IAB", "JSON Exception");
                        e.printStackTrace();
                    }

                    list.put(out);
                }

                try {
                    json.put("purchases", list);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d(TAG, "Purchase data: " + json.toString());
                // The JSON travels as the event's code string, and INVENTORY_LOADED travels as its
                // level.
                InAppPurchaseInitializer.context.dispatchStatusEventAsync(json.toString(), "INVENTORY_LOADED");
            }
        }
    };
}
