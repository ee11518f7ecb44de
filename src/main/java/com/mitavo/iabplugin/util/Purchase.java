/*
 * Parses the purchase JSON once, at construction, and keeps the raw JSON and its signature beside
 * the extracted fields so they can be re-verified or forwarded unchanged.
 */
package com.mitavo.iabplugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as Google Play reports it: its JSON and the signature over that JSON.
 */
public class Purchase {
    final String mOrderId;
    final String mSku;
    final String mDeveloperPayload;
    /**
     * Has no getter; IabHelper.consume reads it directly from within the package.
     */
    final String mToken;
    final String mOriginalJson;
    final String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString gives an empty string for a missing key, so an absent field reads as "" and
        // not null; malformed JSON throws from the constructor.
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getOrderId() { return mOrderId; }
    public String getSku() { return mSku; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
