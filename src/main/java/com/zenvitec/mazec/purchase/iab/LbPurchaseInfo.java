/*
 * Parses one purchase record from its JSON text and keeps the raw text and its signature alongside
 * the extracted fields. The constructor fills every field at once. toReceiptString packs the raw
 * JSON and signature back into a two-key JSON object.
 */
package com.zenvitec.mazec.purchase.iab;

import org.json.JSONException;
import org.json.JSONObject;

public class LbPurchaseInfo {
    
    String mOrderId;
    String mPackageName;
    String mSku;                // ProductID
    long   mPurchaseTime;
    int    mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;
    JSONObject mOrgJsonObj;
    
    public LbPurchaseInfo(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        
        // Malformed JSON throws JSONException here, so no half-built object is returned; the opt
        // getters below give an empty string or zero for absent keys.
        JSONObject o = mOrgJsonObj = new JSONObject(mOriginalJson);
        mOrderId            = o.optString("orderId");
        mPackageName        = o.optString("packageName");
        mSku                = o.optString("productId");
        mPurchaseTime       = o.optLong("purchaseTime");
        mPurchaseState      = o.optInt("purchaseState");
        mDeveloperPayload   = o.optString("developerPayload");
        // Prefers a "token" key and falls back to "purchaseToken"; with neither key, the token is
        // empty.
        mToken              = o.optString("token", o.optString("purchaseToken"));
        mSignature          = signature;
    }
    
    public String getOrderId() { return mOrderId; }
    public String getPackageName() { return mPackageName; }
    public String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
    
    @Override
    public String toString() { 
        return mOriginalJson;
    }
    public String toReceiptString() {
        JSONObject response = new JSONObject();
        // In org.json, putting a null value removes the key, so a null signature simply leaves
        // that key out of the receipt.
        try {
            response.put("INAPP_PURCHASE_DATA", mOriginalJson);
            response.put("INAPP_DATA_SIGNATURE", mSignature);
        } catch (JSONException e) { 
            // ignored
        }
        
        return response.toString();
    }
}
