/*
 * STAND-IN for Google Play's billing service (the store is not rebuilt): a local binder that
 * answers unpaid, so nothing is owned and every buy is refused. Only a test's own call to
 * takePayment makes it take payment; then a buy becomes owned and its buy intent carries what
 * the store's screen returns, the purchase JSON signed (SHA1withRSA) with the key the test handed it.
 * Consuming removes an owned item.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0, RESULT_ERROR = 6, RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>(); // token -> {sku, json, signature}
    private PrivateKey signingKey;
    private int orders;

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    /** For tests only: from now on the store takes payment and signs purchases with this key. */
    public void takePayment(PrivateKey key) {
        signingKey = key;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_ERROR;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (signingKey == null) {
            bundle.putInt("RESPONSE_CODE", RESULT_ERROR);
            return bundle;
        }
        try {
            String token = "token-" + (++orders);
            String json = new JSONObject().put("orderId", "GPA." + orders).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(signingKey);
            signer.update(json.getBytes("UTF-8"));
            String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            owned.put(token, new String[] {sku, json, signature});
            Intent screenResult = new Intent("com.android.vending.billing.PURCHASE").putExtra("RESPONSE_CODE", RESULT_OK)
                    .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
            bundle.putInt("RESPONSE_CODE", RESULT_OK);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, screenResult, PendingIntent.FLAG_IMMUTABLE));
        } catch (Exception e) {
            bundle.putInt("RESPONSE_CODE", RESULT_ERROR);
        }
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (String[] item : owned.values()) {
            skus.add(item[0]);
            data.add(item[1]);
            signatures.add(item[2]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
