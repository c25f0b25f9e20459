/*
 * Holds product details and purchases in two maps keyed by SKU, so a later entry with the same SKU
 * replaces the earlier one. Package-private add methods fill the maps and public getters read
 * them. The list getters return fresh copies, so a caller's changes to a list do not touch the
 * maps.
 */
package com.zenvitec.mazec.purchase.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LbInventory {
    
    Map<String, LbProductInfo>  mSkuMap         = new HashMap<String, LbProductInfo>();
    Map<String, LbPurchaseInfo> mPurchaseMap    = new HashMap<String, LbPurchaseInfo>();

    LbInventory() { 
    }

    public LbProductInfo getProductInfo(String sku) {
        return mSkuMap.get(sku);
    }
    public LbPurchaseInfo getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }
    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }
    public void erasePurchase(String sku) {
        // Removing an absent key is already a no-op, so the check only skips the call.
        if (mPurchaseMap.containsKey(sku)) mPurchaseMap.remove(sku);
    }
    List<String> getAllOwnedSkus() {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }
    public List<LbPurchaseInfo> getAllPurchases() {
        return new ArrayList<LbPurchaseInfo>(mPurchaseMap.values());
    }
    void addSkuDetails(LbProductInfo d) {
        mSkuMap.put(d.getSku(), d);
    }
    void addPurchase(LbPurchaseInfo p) {
        mPurchaseMap.put(p.getSku(), p);
    }
    public List<LbProductInfo> getAllProducts() {
        return new ArrayList<LbProductInfo>(mSkuMap.values());
    }
    
    /**
     * Builds an inventory that holds only the given purchases and no product details, so
     * hasDetails is false for every SKU; a null list throws when iterated.
     */
    public static LbInventory getDummyPurchaseInventory(ArrayList<LbPurchaseInfo> arrlPurchaseInfo) {
        LbInventory inv = new LbInventory(); 
        for ( LbPurchaseInfo purchase : arrlPurchaseInfo ) {
            inv.addPurchase(purchase);
        }
        return inv;
    }
}
