/*
 * Wraps the Google Play billing binder for in-app products behind listener callbacks. startSetup
 * has to run first: it binds the service, and mService is only set once the connection callback
 * arrives. launchPurchaseFlow, queryInventoryAsync and consumeAsync each claim the single slot in
 * mAsyncOperation through flagStartAsync. A purchase ends only when the host activity forwards its
 * activity result to handleActivityResult. Query and consume run on a new thread and return
 * through finishAsync, which frees the slot on the main thread; every purchase they hand on has
 * first passed verifyPurchase.
 */
package com.mitavo.iabplugin.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service (API version 3, a bound service) for in-app
 * products. One async operation runs at a time; results reach the listeners on the main thread.
 * Every purchase is checked against the app's public key (SHA1withRSA over the purchase JSON)
 * and is never handed on unless its signature is valid.
 */
public class IabHelper {
    /**
     * Zero and the other non-negative codes come from the billing service itself; the negative
     * codes are produced only by this class, for failures on the app's side of the call.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    static final String TAG = "IabHelper";
    /**
     * Sent as apiVersion on every service call; setup asks isBillingSupported about this version
     * only.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Used for the package name on every call and for bind and unbind, so unbindService gets the
     * same context that bound.
     */
    final Context mContext;
    final String mSignatureBase64;
    /**
     * Bound to the main looper, so finishAsync delivers on the main thread whichever worker thread
     * calls it.
     */
    final Handler mMainHandler = new Handler(Looper.getMainLooper());
    boolean mDebugLog = false;
    /**
     * Null until onServiceConnected, and null again after a disconnect or dispose; a call made
     * while it is null throws a NullPointerException, which each caller's catch turns into
     * IABHELPER_REMOTE_EXCEPTION.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Name of the operation in progress, or null when idle; it is the whole single-operation
     * guard.
     */
    String mAsyncOperation;
    /**
     * Only meaningful while mPurchaseListener is non-null; handleActivityResult claims a result
     * only when both match.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    /** Binds the billing service and reports whether it supports in-app billing, version 3. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // Android calls these callbacks on the main thread, so setup success is reported after the
        // connection, never when bindService returns.
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starts as a failure code, so a null binder or a thrown RemoteException still
                // reports failure to the listener.
                int response = IABHELPER_REMOTE_EXCEPTION;
                try {
                    if (mService != null)
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    Log.w(TAG, "isBillingSupported failed", e);
                }
                // Any non-zero answer, for example a service that lacks version 3, gives the error
                // message with that code.
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "Error checking for billing v3 support."));
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // The connection is kept only when binding started, so disposeWhenFinished unbinds only a
        // real binding; otherwise the listener is called at once on the caller's thread.
        if (mContext.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE))
            mServiceConn = conn;
        else
            listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service unavailable on device."));
    }

    /** Unbinds the billing service; a purchase flow still open is no longer answered. */
    public void disposeWhenFinished() {
        logDebug("Disposing.");
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        // With the listener cleared, handleActivityResult answers false for any result that
        // arrives later.
        mPurchaseListener = null;
    }

    void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // Refuses instead of queueing: for example, consumeAsync called during queryInventoryAsync
        // throws, naming both operations, and the caller must wait for the first listener.
        if (mAsyncOperation != null)
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    /** Ends the async operation and hands its result on the main thread. */
    void finishAsync(Runnable deliver) {
        // The slot is freed on the main thread just before the listener runs, so a listener can
        // start the next operation, such as a consume from inside the inventory callback.
        mMainHandler.post(() -> {
            mAsyncOperation = null;
            deliver.run();
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // The slot is taken before the service call; every path that does not open the store's
        // screen frees it again below.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            // extraData goes to the service unchanged as the developer payload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Request code and listener are stored before the screen starts, so a result
                // delivered straight away still matches.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // Returns with the slot still held; handleActivityResult frees it.
                return;
            }
            failure = new IabResult(response, "Unable to buy item " + sku);
        } catch (Exception e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to launch purchase flow: " + e);
        }
        // Failures are reported synchronously on the caller's thread, not through finishAsync,
        // after the slot is freed.
        mPurchaseListener = null;
        mAsyncOperation = null;
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Ends the purchase flow that launchPurchaseFlow started with this request code; any other
     * result is not claimed and answers false.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code answers false so the host can route the result elsewhere; after
        // a failure or dispose the listener is null, so that answers false too.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so the listener may launch another purchase.
        mPurchaseListener = null;
        mAsyncOperation = null;
        // Traced: RESULT_CANCELED gives -1005; RESULT_OK with null data gives -1002; otherwise the
        // code comes from the extras, and a missing RESPONSE_CODE counts as 0.
        int response = resultCode != Activity.RESULT_OK ? IABHELPER_USER_CANCELLED
                : data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        // Kept for every non-success path; the OK branch always replaces it.
        IabResult result = new IabResult(response, "Purchase did not complete, result code " + resultCode);
        Purchase purchase = null;
        if (response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // A null purchaseData makes verifyPurchase return false, giving -1003; only
                // malformed JSON that still verifies reaches the JSONException branch and gives
                // -1002.
                if (!verifyPurchase(purchaseData, signature))
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
                else {
                    purchase = new Purchase(purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                }
            } catch (Exception e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        logDebug("Purchase result: " + result);
        // Runs on whichever thread delivered the activity result; the purchase is reported but not
        // consumed here.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Lists the owned in-app products off the main thread. */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        new Thread(() -> {
            // Filled on the worker thread and passed to the main thread only after the whole query
            // ends.
            Inventory inv = new Inventory();
            IabResult result = queryPurchases(inv);
            finishAsync(() -> listener.onQueryInventoryFinished(result, inv));
        }).start();
    }

    IabResult queryPurchases(Inventory inv) {
        String continueToken = null;
        try {
            // Pages through owned items until the service returns a null or empty continuation
            // token; the inventory accumulates across pages, and a repeated sku replaces the
            // earlier entry.
            do {
                Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                int response = getResponseCode(owned);
                if (response != BILLING_RESPONSE_RESULT_OK)
                    return new IabResult(response, "Error refreshing inventory (querying owned items).");
                ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The two lists are parallel: data at index i is signed by the signature at index
                // i. A missing list throws, and the catch below turns that into -1001.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    // Unverified purchases are logged and skipped, yet the query still reports
                    // success, so the inventory holds only validly signed items.
                    if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i)))
                        inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
                    else
                        Log.w(TAG, "Purchase signature verification FAILED, not adding: " + purchaseDataList.get(i));
                }
                continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continueToken));
        } catch (Exception e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /** Consumes the purchase by its token off the main thread. */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(() -> {
            // The token comes from purchaseToken in the purchase JSON, and it is an empty string
            // if that key was absent.
            IabResult result = consume(purchase);
            finishAsync(() -> listener.onConsumeFinished(purchase, result));
        }).start();
    }

    IabResult consume(Purchase purchase) {
        try {
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
            // The service's code is passed on unchanged, so any non-zero code fails the result.
            return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
        } catch (Exception e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming: " + e);
        }
    }

    static int getResponseCode(Bundle b) {
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        // A missing bundle or key reads as 0 (OK); the value is read as a Number, so an Integer or
        // a Long both work.
        return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }

    /** True when signature is a valid SHA1withRSA signature of purchaseData under the app's public key. */
    boolean verifyPurchase(String purchaseData, String signature) {
        try {
            // The key is decoded and parsed on each call: mSignatureBase64 must be the Base64 of
            // an X.509-encoded RSA public key.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            sig.update(purchaseData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature check failed: " + e);
            // Any failure, such as a malformed key or signature or null input, returns false, so
            // it is handled exactly like a forged signature.
            return false;
        }
    }
}
