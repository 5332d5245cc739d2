/*
 * Casts the caller's context and starts billing setup. The outcome arrives later as a setup
 * success or error event.
 */
package com.pellenex.inapppurchase;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class StartBillingServiceFunction implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		InAppPurchaseContext ctx = (InAppPurchaseContext)context;
		ctx.startBillingService();

		return null;
	}
}
