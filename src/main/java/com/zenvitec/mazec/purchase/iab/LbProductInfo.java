/*
 * Parses one product's store JSON once, in the constructor, into its id, price and title, and
 * keeps the raw text, which toString returns unchanged.
 */
package com.zenvitec.mazec.purchase.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store details of one product (SKU), read from the store's JSON.
 */
public class LbProductInfo {

    String mSku;                // ProductID
    String mPrice;
    String mTitle;
    String mJson;

    /**
     * Throws JSONException if the text is not a JSON object; a missing field becomes "".
     */
    public LbProductInfo(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        // optString turns a missing key into an empty string, so after a successful parse the
        // getters never return null.
        mSku    = o.optString("productId");
        // The price stays as the store's text and is not parsed as a number.
        mPrice  = o.optString("price");
        mTitle  = o.optString("title");
    }

    public String getSku() { return mSku; }
    public String getPrice() { return mPrice; }
    public String getTitle() { return mTitle; }

    @Override
    public String toString() {
        return mJson;
    }
}
