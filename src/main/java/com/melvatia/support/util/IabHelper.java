/*
 * Every billing call goes through one IInAppBillingService reference. It is set when the bind
 * connects and cleared on disconnect or dispose, and any call made while it is null reports
 * billing unavailable rather than failing. So startSetup must run, and its listener must report
 * success, before a purchase, query or consume. The asyncOperation name lets at most one query or
 * consume run at a time and refuses a purchase launch while one runs; the disposed flag suppresses
 * callbacks that arrive after dispose.
 */
package com.melvatia.support.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

/**
 * One-time ("inapp") purchases through the Play Store's billing service, API version 3.
 * startSetup binds the service; the purchase flow is started here and its result comes back to the
 * activity's onActivityResult; owned items and consumption run on a worker thread and report on the
 * main thread. Purchases are taken as the service reports them: their signatures are not checked.
 */
public class IabHelper {

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * A response of 0 is taken as success throughout; the negative codes are this class's own, for
     * failures with no service response.
     */
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_NOT_OWNED = 8;
    private static final int REMOTE_EXCEPTION = -1001;
    private static final int BAD_RESPONSE = -1002;
    private static final int SEND_INTENT_FAILED = -1004;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ServiceConnection serviceConnection;
    private IInAppBillingService service;
    private boolean bound;
    private boolean disposed;
    /**
     * Name of the running query or consume, or null when none runs; set by startAsync and cleared
     * by finishAsync on the main thread.
     */
    private String asyncOperation;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Only the application context is kept, so binding and unbinding hold no activity between
        // calls.
        context = ctx.getApplicationContext();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, every later call reports billing unavailable until the
                // service reconnects.
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // If dispose ran before the connection arrived, the listener is not called at all.
                if (disposed) {
                    return;
                }
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onIabSetupFinished(unavailable());
                    return;
                }
                try {
                    // The service's answer becomes the setup result as is; 0 means in-app billing
                    // is supported.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(new IabResult(response, "isBillingSupported for inapp, API version 3"));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(REMOTE_EXCEPTION, "RemoteException while setting up billing."));
                }
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Recorded so dispose unbinds only a binding that succeeded; a failed bind reports
        // unavailable at once, on the caller's thread.
        bound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            listener.onIabSetupFinished(unavailable());
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // Only checks the flag and never sets it, since the purchase result arrives later through
        // the activity rather than through this helper.
        checkNoAsync("launchPurchaseFlow");
        IabResult failure = unavailable();
        try {
            if (service != null) {
                Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
                int response = buyIntentBundle.getInt("RESPONSE_CODE");
                if (response == 0) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // No fill-in intent and no flag changes; the outcome comes back to the
                    // activity with requestCode, and the listener is not called here.
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                }
                failure = new IabResult(response, "Unable to buy item " + sku);
            }
        } catch (RemoteException e) {
            failure = new IabResult(REMOTE_EXCEPTION, "RemoteException while launching purchase flow for " + sku);
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(SEND_INTENT_FAILED, "Failed to send the buy intent for " + sku);
        }
        // Reached on any failure, synchronously and with a null purchase; if the service was never
        // bound, the result is billing unavailable.
        listener.onIabPurchaseFinished(failure, null);
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Throws before the worker starts if a query or consume is already running.
        startAsync("queryInventory");
        // Captured so the worker keeps one reference even if dispose clears the field meanwhile.
        final IInAppBillingService billing = service;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Filled on the worker thread and handed to the listener only on the main thread,
                // through finishAsync.
                final Inventory inventory = new Inventory();
                final IabResult result = queryPurchases(billing, inventory);
                finishAsync(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        startAsync("consume");
        final IInAppBillingService billing = service;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IabResult result = consume(billing, purchase);
                finishAsync(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /**
     * Unbinds the service. Declares IabAsyncInProgressException for its callers' catch, but does not
     * throw it: the result of an operation still running is dropped instead.
     */
    public void dispose() throws IabAsyncInProgressException {
        // Set first so that a connection or finishAsync arriving later sees it and drops its
        // callback.
        disposed = true;
        if (bound) {
            context.unbindService(serviceConnection);
            bound = false;
        }
        service = null;
    }

    private IabResult queryPurchases(IInAppBillingService billing, Inventory inventory) {
        if (billing == null) {
            return unavailable();
        }
        try {
            // Owned items come in pages: each response may carry a token for the next page, and
            // the loop ends when the token is null or empty. One token and then none means two
            // service calls.
            String continuationToken = null;
            do {
                Bundle ownedItems = billing.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response != 0) {
                    // A failing page ends the query, but items added from earlier pages stay in
                    // the inventory.
                    return new IabResult(response, "Error querying owned items.");
                }
                for (String purchaseData : ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                    // Parses the JSON purchase text; malformed data ends the query with
                    // BAD_RESPONSE.
                    inventory.addPurchase(new Purchase(purchaseData));
                }
                continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continuationToken));
            return new IabResult(0, "Inventory refresh successful.");
        } catch (RemoteException e) {
            return new IabResult(REMOTE_EXCEPTION, "RemoteException while querying owned items.");
        } catch (JSONException e) {
            return new IabResult(BAD_RESPONSE, "Bad purchase data from the billing service.");
        }
    }

    private IabResult consume(IInAppBillingService billing, Purchase purchase) {
        if (billing == null) {
            return unavailable();
        }
        if (purchase == null) {
            // A null purchase fails without calling the service.
            return new IabResult(ITEM_NOT_OWNED, "No purchase to consume.");
        }
        try {
            int response = billing.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
            // The service's code is passed through, so 0 means the purchase was consumed.
            return new IabResult(response, "consumePurchase of " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(REMOTE_EXCEPTION, "RemoteException while consuming " + purchase.getSku());
        }
    }

    private static IabResult unavailable() {
        return new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device.");
    }

    private void checkNoAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + " while " + asyncOperation + " is in progress.");
        }
    }

    private void startAsync(String operation) throws IabAsyncInProgressException {
        checkNoAsync(operation);
        asyncOperation = operation;
    }

    private void finishAsync(final Runnable report) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared before the report runs, so a listener may start the next operation; it
                // is cleared even after dispose, when the report itself is skipped.
                asyncOperation = null;
                if (!disposed) {
                    report.run();
                }
            }
        });
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        /**
         * info is null on every failure reported by launchPurchaseFlow.
         */
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
