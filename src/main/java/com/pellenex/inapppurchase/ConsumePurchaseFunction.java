/*
 * Consumes an owned product whose id comes from ActionScript. The call pushes the id onto a static
 * queue and starts an inventory query. When a query finishes, the listener removes the oldest
 * queued id, looks up the matching purchase and asks the helper to consume it. Nothing happens
 * when startBillingService has not yet created the helper.
 */
package com.pellenex.inapppurchase;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ConsumePurchaseFunction implements FREFunction {

	protected static final String TAG = "ConsumePurchaseFunction";

	/**
	 * Static, so every instance shares it. Each finished query takes the head, which may be an id
	 * added by an earlier call.
	 */
	protected static final ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<String>();

	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		if (InAppPurchaseContext.iabHelper != null) {

			String unique_id = null;

			//get the unique_id sent from flash
			try {
				unique_id = args[0].getAsString();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (FRETypeMismatchException e) {
				e.printStackTrace();
			} catch (FREInvalidObjectException e) {
				e.printStackTrace();
			} catch (FREWrongThreadException e) {
				e.printStackTrace();
			}

			// If reading the argument failed, the id stays null and no query is started.
			if (unique_id != null) {
				queue.add(unique_id);
				InAppPurchaseContext.iabHelper.queryInventoryAsync(mGotInventoryListener);
			}
		}
		
		return null;
	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
			// An empty queue means no consume is attempted.
			if (!queue.isEmpty()) {
				Purchase p = inventory.getPurchase(queue.remove());
				if (p != null) {
					// The listener is null, so the outcome of the consume is never reported back
					// to ActionScript.
					InAppPurchaseContext.iabHelper.consumeAsync(p, null);
				}
			}
		}
	};
}
