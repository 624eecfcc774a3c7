package com.melvatia.support.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item, read from one entry of the billing service's INAPP_PURCHASE_DATA_LIST
 * (a JSON object with "productId" and "purchaseToken").
 */
public class Purchase {

    private final String sku;
    private final String token;

    Purchase(String purchaseData) throws JSONException {
        JSONObject data = new JSONObject(purchaseData);
        sku = data.getString("productId");
        token = data.getString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    String getToken() {
        return token;
    }
}
