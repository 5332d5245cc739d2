// Replacement for the in-app billing v3 helper classes, which no registry serves. It talks to the
// Play billing stand-in, com.android.vending.billing.PlayStore.
package com.android.vending.billing.util;

import com.android.vending.billing.PlayStore;

/** The outcome of a billing operation: a store response code and a message. */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == PlayStore.OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
