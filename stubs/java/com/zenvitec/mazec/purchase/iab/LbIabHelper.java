// Stand-in for the Google Play in-app billing helper (Play billing can't be had here): answers unpaid; only a test's own setTestPurchase call makes a purchase.
package com.zenvitec.mazec.purchase.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LbIabHelper {

    // Billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // Helper error codes
    public static final int IABHELPER_USER_CANCELLED = -1005;

    // Setup states, as PurchaseManager reads getSetupStatus(): 1 means setup is under way
    public static final int SETUP_NOT_STARTED = 0;
    public static final int SETUP_STARTED = 1;
    public static final int SETUP_DONE = 2;

    /** Purchases that a test has set, by SKU; nothing else ever becomes purchased. */
    private static final Map<String, LbPurchaseInfo> sTestPurchases = new LinkedHashMap<String, LbPurchaseInfo>();

    /**
     * For tests only: records the SKU as owned, as if Play had reported the purchase.
     */
    public static void setTestPurchase(String sku) {
        try {
            JSONObject o = new JSONObject();
            o.put("orderId", "test." + sku);
            o.put("packageName", "com.zenvitec.noteanytime");
            o.put("productId", sku);
            o.put("purchaseTime", System.currentTimeMillis());
            o.put("purchaseState", 0);
            o.put("purchaseToken", "test." + sku);
            synchronized (sTestPurchases) {
                sTestPurchases.put(sku, new LbPurchaseInfo(o.toString(), ""));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** For tests only: forgets every purchase set by setTestPurchase. */
    public static void clearTestPurchases() {
        synchronized (sTestPurchases) {
            sTestPurchases.clear();
        }
    }

    Context mContext;
    int mSetupStatus = SETUP_NOT_STARTED;
    boolean mDisposed = false;

    /** The key is taken as given and not read: the stand-in checks no signatures. */
    public LbIabHelper(Context ctx, String base64PublicKey) {
        mContext = (ctx != null) ? ctx.getApplicationContext() : null;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(LbIabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(LbIabResult result, LbInventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(LbIabResult result, LbPurchaseInfo info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(LbPurchaseInfo purchase, LbIabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<LbPurchaseInfo> purchases, List<LbIabResult> results);
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (mSetupStatus != SETUP_NOT_STARTED) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        // Setup finishes at once with OK. IabHelper first binds Play's billing service and reports
        // billing unavailable when there is none.
        mSetupStatus = SETUP_DONE;
        if (listener != null) {
            listener.onIabSetupFinished(new LbIabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        }
    }

    public int getSetupStatus() {
        return mSetupStatus;
    }

    public boolean isSetupDone() {
        return mSetupStatus == SETUP_DONE;
    }

    public void dispose() {
        // Only resets fields here, where IabHelper also unbinds its service. Afterwards
        // checkNotDisposed makes startSetup and every setup-checked call throw.
        mSetupStatus = SETUP_NOT_STARTED;
        mDisposed = true;
        mContext = null;
    }

    /** The stand-in has no pending purchase flows. */
    public boolean hasIncompletePurchases() {
        return false;
    }

    public void clearIncompletePurchases() {
    }

    /** No purchase activity is ever started, so no result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Answers at once: an owned SKU gets ITEM_ALREADY_OWNED, any other the billing-unavailable
     * failure, so nothing is ever bought here.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        checkSetupDone("launchPurchaseFlow");
        LbIabResult result;
        if (isOwned(sku)) {
            result = new LbIabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned: " + sku);
        } else {
            result = new LbIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Google Play billing is not available.");
        }
        if (listener != null) {
            listener.onIabPurchaseFinished(result, null);
        }
    }

    /**
     * The inventory holds the purchases set by tests and no product details (there is no store
     * to ask for prices).
     */
    public LbInventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws LbIabException {
        // querySkuDetails and moreSkus are ignored; no store is asked.
        checkSetupDone("queryInventory");
        LbInventory inv = new LbInventory();
        synchronized (sTestPurchases) {
            for (LbPurchaseInfo p : sTestPurchases.values()) {
                inv.addPurchase(p);
            }
        }
        return inv;
    }

    /** Runs the query on the caller's thread and reports to the listener before returning. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        LbIabResult result = new LbIabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        LbInventory inv = null;
        try {
            inv = queryInventory(querySkuDetails, moreSkus);
        } catch (LbIabException e) {
            result = e.getResult();
        }
        if (listener != null) {
            listener.onQueryInventoryFinished(result, inv);
        }
    }

    /**
     * This only drops the SKU from the test purchases, where IabHelper sends the purchase token to
     * Play. IabHelper's consumeAsync also runs on a background thread and posts its result, while
     * both consumeAsync forms here call the listener before returning.
     */
    LbIabResult consume(LbPurchaseInfo purchase) {
        if (purchase == null) {
            return new LbIabResult(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR, "No purchase to consume.");
        }
        synchronized (sTestPurchases) {
            if (sTestPurchases.remove(purchase.getSku()) == null) {
                return new LbIabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
            }
        }
        return new LbIabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
    }

    public void consumeAsync(LbPurchaseInfo purchase, OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        LbIabResult result = consume(purchase);
        if (listener != null) {
            listener.onConsumeFinished(purchase, result);
        }
    }

    public void consumeAsync(List<LbPurchaseInfo> purchases, OnConsumeMultiFinishedListener listener) {
        checkSetupDone("consume");
        List<LbIabResult> results = new ArrayList<LbIabResult>();
        for (LbPurchaseInfo purchase : purchases) {
            results.add(consume(purchase));
        }
        if (listener != null) {
            listener.onConsumeMultiFinished(purchases, results);
        }
    }

    /**
     * IabHelper names each of its own negative error codes; here only -1005 has a name, and any
     * other code not listed gives "code:Unknown".
     */
    public static String getResponseDesc(int code) {
        switch (code) {
        case BILLING_RESPONSE_RESULT_OK: return "0:OK";
        case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
        case 2: return "2:Unknown";
        case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
        case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4:Item unavailable";
        case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "5:Developer Error";
        case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
        case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
        case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item not owned";
        case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
        default: return code + ":Unknown";
        }
    }

    boolean isOwned(String sku) {
        synchronized (sTestPurchases) {
            return sku != null && sTestPurchases.containsKey(sku);
        }
    }

    void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    void checkSetupDone(String operation) {
        checkNotDisposed();
        if (!isSetupDone()) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }
}
