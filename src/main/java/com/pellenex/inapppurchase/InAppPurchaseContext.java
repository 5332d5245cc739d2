/*
 * Extension context. It maps ActionScript function names to handlers and keeps the billing helper
 * and public key in static fields that all those handlers read. Calls must come in order: init
 * stores the key, then startBillingService builds the helper with it and starts setup. On success
 * it dispatches BILLING_SETUP_SUCCESS, queries inventory and consumes the test product if it is
 * owned. On failure it dispatches BILLING_SETUP_ERROR. dispose releases the helper.
 */
package com.pellenex.inapppurchase;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;

import java.util.HashMap;
import java.util.Map;

public class InAppPurchaseContext extends FREContext {

    protected static final String TAG = "InAppPurchase";

    /**
     * Replaced on every startBillingService call; the other functions and PurchaseActivity use
     * whichever instance is current.
     */
    public static IabHelper iabHelper;
    /**
     * Written by MainInitFunction and read when the helper is built.
     */
    public static String publicKey;

    @Override
    public void dispose() {

        Log.d(TAG, "CALLING DISPOSE OF IN APP PURCHASE CONTEXT");

        // Still null if billing was never started.
        if (iabHelper != null) {
            iabHelper.dispose();
        }
    }

    @Override
    public Map<String, FREFunction> getFunctions() {

        Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
        // These keys are the names ActionScript uses when calling into the extension.
        functionMap.put("init", new MainInitFunction());
        functionMap.put("showDialog", new ShowDialogFunction());
        functionMap.put("makePurchase", new MakePurchaseFunction());
        functionMap.put("consumePurchase", new ConsumePurchaseFunction());
        functionMap.put("startBillingService", new StartBillingServiceFunction());
        functionMap.put("getInventory", new GetInventoryFunction());
        functionMap.put("getProductDetails", new GetProductDetailsFunction());
        return functionMap;
    }

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(InAppPurchaseContext.TAG, "Query inventory finished.");

            Log.d(InAppPurchaseContext.TAG, "Initial inventory query finished; enabling main UI.");
            // Only the fixed test product id is consumed here; other purchases stay owned.
            Purchase p = inventory.getPurchase("android.test.purchased");
            if (p != null) {
                iabHelper.consumeAsync(p, null);
            }
        }
    };

    public void startBillingService () {
        if (publicKey == null) {
            //Uh oh we have to wait for that init to happen
        }

        Log.i(TAG, "Spicerack IAP: Start Billing Service");

        // Uses whatever publicKey holds at this moment, which is null if init has not run.
        iabHelper = new IabHelper(getActivity().getApplicationContext(), InAppPurchaseContext.publicKey);

        // Inside the anonymous listener, this would refer to the listener, so the context is
        // captured for dispatching.
        final InAppPurchaseContext ctx = this;

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.i(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.i(TAG, "Problem setting up in-app billing: " + result);
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    ctx.dispatchStatusEventAsync("", "BILLING_SETUP_ERROR");
                    return;
                }
                // Success is announced before the inventory query begins, so ActionScript may act
                // while that query is still running.
                ctx.dispatchStatusEventAsync("", "BILLING_SETUP_SUCCESS");

                Log.d(TAG, "Setup successful. Querying inventory.");
                iabHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
        Log.d("INHERE", "Logging this new message");
    }
}
