package com.mitavo.iabplugin.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases that a query of Google Play found owned, by sku.
 */
public class Inventory {
    final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    /** No product details are queried, so there are none to return. */
    public Object getSkuDetails(String sku) {
        return null;
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
