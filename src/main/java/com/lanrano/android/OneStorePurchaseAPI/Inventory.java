/*
 * Keeps two in-memory maps keyed by product id, one for product details and one for purchase
 * records. They are filled through addSKUDetails and addPurchase and read back by single lookups
 * or as copied lists.
 */
package com.lanrano.android.OneStorePurchaseAPI;

import com.onestore.iap.api.PurchaseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory
{
    private Map<String, SKUDetails> mSKUMap = new HashMap<>();
    private Map<String, PurchaseData> mPurchaseMap = new HashMap<>();
    public SKUDetails getSKUDetails(String sku) { return mSKUMap.get(sku); }
    public PurchaseData getPurchase(String sku) { return mPurchaseMap.get(sku); }
    public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
    public boolean hasDetails(String sku) { return mSKUMap.containsKey(sku); }
    public void erasePurchase(String sku)
    {
        if(mPurchaseMap.containsKey(sku))
            mPurchaseMap.remove(sku);
    }
    /**
     * Returns a fresh list, so changing it does not touch the map.
     */
    List<String> getAllOwnedSKUs() { return new ArrayList<>(mPurchaseMap.keySet()); }
    public List<String> getAllOwnedSKUs(String skuType)
    {
        List<String> result = new ArrayList<>();
        for (PurchaseData purchase : mPurchaseMap.values())
        {
            result.add(purchase.getProductId());
        }
        return result;
    }
    public List<PurchaseData> getAllPurchases() { return new ArrayList<>(mPurchaseMap.values()); }
    /**
     * A repeated SKU replaces the earlier details, unlike addPurchase.
     */
    public void addSKUDetails(SKUDetails d) { mSKUMap.put(d.getSKU(), d); }
    /**
     * The first purchase stored for a product id wins. A later one with the same id is dropped
     * until erasePurchase removes the earlier one.
     */
    public void addPurchase(PurchaseData p)
    {
        if(!mPurchaseMap.containsKey(p.getProductId()))
            mPurchaseMap.put(p.getProductId(), p);
    }

    public List<SKUDetails> getAllProducts()
    {
        return new ArrayList<>(mSKUMap.values());
    }
}
