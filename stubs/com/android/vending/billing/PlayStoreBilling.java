// Stand-in for the Play Store's billing service, the binder that binding the action
// "com.android.vending.billing.InAppBillingService.BIND" in package com.android.vending reaches.
// It answers unpaid: billing is supported, no item is owned, nothing can be bought (ITEM_UNAVAILABLE)
// and nothing consumed (ITEM_NOT_OWNED). Only a test's own subclass may answer otherwise.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class PlayStoreBilling extends IInAppBillingService.Stub {

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 4);
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return 8;
    }
}
