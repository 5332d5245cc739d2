/*
 * Reads a product id from ActionScript and starts PurchaseActivity with the id as an extra. That
 * activity runs the purchase flow and receives its result in its own onActivityResult.
 */
package com.pellenex.inapppurchase;

import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

public class MakePurchaseFunction implements FREFunction {
    @Override
    public FREObject call(FREContext context, FREObject[] args) {

        String productID = null;

        //get the product id sent from flash
        try {
            productID = args[0].getAsString();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (FRETypeMismatchException e) {
            e.printStackTrace();
        } catch (FREInvalidObjectException e) {
            e.printStackTrace();
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
        }

        // A null id starts nothing and sends no event.
        if (productID != null) {
            //We have to start this in a different activity
            try {
                Intent dialog = new Intent(context.getActivity(), PurchaseActivity.class);
                dialog.putExtra(PurchaseActivity.EXTRAS_PRODUCT_ID, productID);
                context.getActivity().startActivity(dialog);
            } catch (Exception e) {
                Log.d("catching", "Catching the error");
            }
        }

        return null;
    }
}
