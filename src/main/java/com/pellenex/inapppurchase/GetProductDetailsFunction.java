/*
 * Fetches store details for a list of product ids. ActionScript passes the ids as one JSON array
 * string, which is parsed into a list and handed to the helper's asynchronous detail query. The
 * listener turns the returned details into {"products":[{title, price, description, productId},
 * ...]} and dispatches it as GET_PRODUCT_DETAILS_COMPLETED. Bad input or a null result list is
 * reported as GET_PRODUCT_DETAILS_ERROR instead.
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
import com.android.vending.billing.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetProductDetailsFunction implements FREFunction {

	protected static final String TAG = "GetProductDetailsFunction";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		
		ArrayList<String> productIds = new ArrayList<String>();

		//Parse values sent from ActionScript, add to ArrayList
		JSONArray json;
		try {
			// For example, '["coins_100","coins_500"]' yields a list of two ids in the same order.
			json = new JSONArray(args[0].getAsString());

			for (int i = 0; i < json.length(); i++) {
				productIds.add(json.getString(i));
			}

		} catch (JSONException e) {
			// Each catch sends the same error event and returns early, so no query starts with a
			// partial list.
			InAppPurchaseInitializer.context.dispatchStatusEventAsync("Error", "GET_PRODUCT_DETAILS_ERROR");
			e.printStackTrace();
			return null;
		} catch (IllegalStateException e) {
			InAppPurchaseInitializer.context.dispatchStatusEventAsync("Error", "GET_PRODUCT_DETAILS_ERROR");
			e.printStackTrace();
			return null;
		} catch (FRETypeMismatchException e) {
			InAppPurchaseInitializer.context.dispatchStatusEventAsync("Error",  "GET_PRODUCT_DETAILS_ERROR");
			e.printStackTrace();
			return null;
		} catch (FREInvalidObjectException e) {
			InAppPurchaseInitializer.context.dispatchStatusEventAsync("Error", "GET_PRODUCT_DETAILS_ERROR");
			e.printStackTrace();
			return null;
		} catch (FREWrongThreadException e) {
			InAppPurchaseInitializer.context.dispatchStatusEventAsync("Error", "GET_PRODUCT_DETAILS_ERROR");
			e.printStackTrace();
			return null;
		}

		// An empty array still issues a query, with an empty list.
		InAppPurchaseContext.iabHelper.querySkuDetailsAsync(productIds, mGotSkusListener);

		return null;
	}

	IabHelper.QuerySkuDetailsFinishedListener mGotSkusListener = new IabHelper.QuerySkuDetailsFinishedListener() {
		@Override
		public void onQuerySkuDetailsFinished(IabResult result, List<SkuDetails> products) {

			// The result object is not inspected here; only a null list counts as failure, and its
			// event carries an empty code string.
			if (products == null) {
				//Send back an error
				InAppPurchaseInitializer.context.dispatchStatusEventAsync("", "GET_PRODUCT_DETAILS_ERROR");
				return;
			}

			Log.d(TAG, "Query skus finished.");

			Log.d(TAG, "Initial skus query finished; enabling main UI.");

			JSONObject json = new JSONObject();
			JSONArray list = new JSONArray();

			for (SkuDetails product : products) {

				Log.d("SKU", product.getSku());

				JSONObject out = new JSONObject();

				try {
					out.put("title", product.getTitle());
					out.put("price", product.getPrice());
					out.put("description", product.getDescription());
					out.put("productId", product.getSku());
				} catch (JSONException e) {
					// A failed put still appends the partly filled object.
					e.printStackTrace();
				}

				list.put(out);
			}

			try {
				json.put("products", list);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Log.d(TAG, "Products data: " + json.toString());
			// Success is sent with the JSON text as the code and the event name as the level.
			InAppPurchaseInitializer.context.dispatchStatusEventAsync(json.toString(), "GET_PRODUCT_DETAILS_COMPLETED");
		}
	};
}
