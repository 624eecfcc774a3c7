package com.melvatia.support.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the user owns, by SKU, as IabHelper.queryInventoryAsync found them.
 */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
