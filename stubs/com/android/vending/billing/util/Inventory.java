// Replacement for the in-app billing v3 helper classes, which no registry serves. It talks to the
// Play billing stand-in, com.android.vending.billing.PlayStore.
package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The verified purchases owned, by product id. */
public class Inventory {
    final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchases.values());
    }
}
