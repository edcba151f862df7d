/*
 * Keeps owned purchases in memory keyed by SKU, one per SKU, and keeps each SKU's developer
 * payload in the private purchase_pref shared preferences so it outlasts the process. reserved
 * writes the payload, addPurchase reads it back, and consumed deletes both.
 */
package com.lanrano.android.PurchaseAPI;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.lanrano.android.Common.Platform.PlatformManager;

import java.util.HashMap;
import java.util.Map;

public class PurchaseStorage {
    private Map<String, Purchase> mPurchasedItems = new HashMap<>();

    @Nullable
    public String addPurchase(Purchase purchase)
    {
        String sku = purchase.getSku();
        // A later purchase with the same SKU replaces the earlier one.
        mPurchasedItems.put(sku, purchase);

        // Returns the saved payload, or "" when none was reserved for this SKU.
        return getDeveloperPayload(sku);
    }

    @Nullable
    public Purchase getPurchase(String sku)
    {
        return mPurchasedItems.get(sku);
    }

    public void clear()
    {
        mPurchasedItems.clear();
    }

    public void reserved(BillingFlowParams params)
    {
        SharedPreferences sharedPref = PlatformManager.getMainActivity().getApplicationContext().getSharedPreferences("purchase_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(params.getSku(), params.getAccountId());
        // apply writes to disk in the background, but getString sees the new value right away.
        editor.apply();
    }

    public void consumed(Purchase purchase)
    {
        String sku = purchase.getSku();
        mPurchasedItems.remove(sku);

        SharedPreferences sharedPref = PlatformManager.getMainActivity().getApplicationContext().getSharedPreferences("purchase_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(sku);
        editor.apply();
    }

    /**
     * Checks memory only, so it reflects whatever connect, restore and consume last left in the
     * map.
     */
    public boolean isExistUnconsumedReceipt ()
    {
        return mPurchasedItems.size() > 0;
    }

    private String getDeveloperPayload(String sku)
    {
        SharedPreferences sharedPref = PlatformManager.getMainActivity().getApplicationContext().getSharedPreferences("purchase_pref", Context.MODE_PRIVATE);
        return sharedPref.getString (sku, "");
    }
}
