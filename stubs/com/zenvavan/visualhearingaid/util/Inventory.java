// Stand-in for the app's side of the Play Store's billing service (a host that is not rebuilt
// here): the purchases owned when the inventory was queried, by product ID.
package com.zenvavan.visualhearingaid.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    Map<String, Purchase> mPurchaseMap;

    Inventory(Map<String, Purchase> purchases) {
        mPurchaseMap = new HashMap<String, Purchase>(purchases);
    }

    /** Returns null when the product is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
