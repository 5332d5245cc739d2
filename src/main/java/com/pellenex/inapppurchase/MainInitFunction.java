/*
 * Stores the key string from ActionScript as InAppPurchaseContext.publicKey. startBillingService
 * later gives that key to the helper, so init must run first.
 */
package com.pellenex.inapppurchase;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

public class MainInitFunction implements FREFunction {
    @Override
    public FREObject call(FREContext context, FREObject[] args) {

        String base64 = null;

        try {
            //get the encoded key sent from flash
            base64 = args[0].getAsString();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (FRETypeMismatchException e) {
            e.printStackTrace();
        } catch (FREInvalidObjectException e) {
            e.printStackTrace();
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
        }

        // If reading the argument failed, null is stored, overwriting any earlier key.
        InAppPurchaseContext.publicKey = base64;
        return null;
    }
}
