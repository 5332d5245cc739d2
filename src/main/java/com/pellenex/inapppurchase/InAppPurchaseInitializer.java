/*
 * Extension entry point. It creates the context and keeps it static, so other classes can dispatch
 * events; dispose clears it.
 */
package com.pellenex.inapppurchase;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class InAppPurchaseInitializer implements FREExtension {
    public static FREContext context;

    public void initialize() {

    }

    public FREContext createContext (String contextType) {
    	context = new InAppPurchaseContext();
        return context;
    }

    public void dispose() {
        context = null;
    }

}
