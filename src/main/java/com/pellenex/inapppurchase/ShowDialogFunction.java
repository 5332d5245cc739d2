/*
 * Registered as showDialog, but it only writes a debug log line and returns null.
 */
package com.pellenex.inapppurchase;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class ShowDialogFunction implements FREFunction {
    @Override
    public FREObject call(FREContext context, FREObject[] args) {

        Log.d("IAP-EXTENSION", "In The Method!");

        return null;
    }
}
