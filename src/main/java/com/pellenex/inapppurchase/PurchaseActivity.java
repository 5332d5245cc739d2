/*
 * Short-lived activity that hosts one purchase. onCreate launches the helper's purchase flow for
 * the product id extra. onActivityResult hands the store's reply to the helper, which calls
 * mPurchaseFinishedListener, and then the activity closes. The listener dispatches
 * PURCHASE_FINISHED with {data, signature, productId}, or PURCHASE_ERROR when no purchase comes
 * back.
 */
package com.pellenex.inapppurchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends Activity {

    /**
     * This code ties the launched flow to its result; replies with other codes are not passed to
     * the helper.
     */
    public static int UNIQUE_REQUEST_CODE = 444444;

    public static String EXTRAS_PRODUCT_ID = "EXTRA_PRODUCT_ID";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d("PurchaseActivity", "MADE IT TO ACTIVITY RESULT");
        if (requestCode == UNIQUE_REQUEST_CODE) {
            Log.d("PurchaseActivity", "MADE IT INTO UNIQUE REQUEST CODE");
            // The helper needs this result to parse the purchase and call
            // mPurchaseFinishedListener.
            InAppPurchaseContext.iabHelper.handleActivityResult(requestCode, resultCode, intent);

            //Forward the result to the Teak SDK if it is present
            try {

                Log.d("PurchaseActivity", "Calling Teak SDK");

                // Looking the class up by name keeps this working when the SDK is absent;
                // ClassNotFoundException lands in the catch below.
                Class classTeak = Class.forName("io.teak.sdk.Teak");
                if (classTeak != null) {
                    java.lang.reflect.Method method = classTeak.getMethod("onActivityResult", int.class, int.class, Intent.class);
                    method.invoke(null, requestCode, resultCode, intent);
                }
            } catch (Exception e) {
                Log.d("PurchaseActivity", "Exception When Calling Teak SDK");
            }
        }

        // Runs for every result, whatever the request code, so the activity never stays open.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("CALLINGACTIVITY", "IN THIS ONE");

        Intent intent = getIntent();
        String id = intent.getStringExtra(EXTRAS_PRODUCT_ID);

        try {
            // Launches the purchase flow with this activity as the owner of the flow.
            InAppPurchaseContext.iabHelper.launchPurchaseFlow(this, id, UNIQUE_REQUEST_CODE, mPurchaseFinishedListener, "");
        } catch (Exception e) {
            Log.d("error", "Error purchasing");
            // If the launch fails, the activity closes without dispatching any event.
            finish();
        }
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("IAB FINISHED", "Purchase finished: " + result + ", purchase: " + purchase);

            // A null purchase, from a failed or cancelled flow, goes to the error branch.
            if (purchase != null) {
                Log.d("IAB FINISHED", "Original JSON: " + purchase.getOriginalJson() + " | Signature: " + purchase.getSignature());
                String base = purchase.getOriginalJsonBase64();
                Log.d("IAB FINISHED", "Base64 JSON: " + base);

                JSONObject json = new JSONObject();

                try {
                    json.put("data", base);
                    json.put("signature", purchase.getSignature());
                    json.put("productId", purchase.getSku());
                } catch (JSONException e) {
                    Log.d("IAB", "JSON Exception");
                    e.printStackTrace();
                }
                // A JSON failure above still sends whatever fields were set.
                InAppPurchaseInitializer.context.dispatchStatusEventAsync(json.toString(), "PURCHASE_FINISHED");
            }
            else {
                InAppPurchaseInitializer.context.dispatchStatusEventAsync("Purchase Error", "PURCHASE_ERROR");
            }
        }
    };
}
