/*
 * Parses a Play purchase's original JSON into fields and pairs it with the payload from
 * PurchaseStorage; ToJSONObject exports the item type, the raw JSON, its signature and the payload
 * for the platform callbacks.
 */
package com.lanrano.android.PurchaseAPI;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class NTPurchase {
    private String mItemType;
    private String mOrderId;
    private String mPackageName;
    private String mSKU;
    private long mPurchaseTime;
    private int mPurchaseState;
    private String mDeveloperPayload;
    private String mToken;
    private String mOriginalJson;
    private String mSignature;

    /**
     * Throws JSONException when the purchase's original JSON cannot be parsed.
     */
    public NTPurchase(String itemType, Purchase purchase, String developerPayload) throws JSONException
    {
        makePurchase(itemType, purchase.getOriginalJson(), purchase.getSignature(), developerPayload);
    }

    public String getItemType()
    {
        return mItemType;
    }

    public String getOrderId()
    {
        return mOrderId;
    }

    public String getPackageName()
    {
        return mPackageName;
    }

    public String getSKU()
    {
        return mSKU;
    }

    public long getPurchaseTime()
    {
        return mPurchaseTime;
    }

    public int getPurchaseState()
    {
        return mPurchaseState;
    }

    public String getToken()
    {
        return mToken;
    }

    public String getOriginalJson()
    {
        return mOriginalJson;
    }

    public String getSignature()
    {
        return mSignature;
    }

    /**
     * Exports only four fields; the parsed fields are available through the getters. A failed put
     * is printed, and the partly filled object is returned.
     */
    public JSONObject ToJSONObject()
    {
        JSONObject result = new JSONObject();
        try {
            result.put("itemType", mItemType);
            result.put("fullJson", mOriginalJson);
            result.put("signature", mSignature);
            result.put("developerPayload", mDeveloperPayload);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    private void makePurchase(String itemType, String originalJson, String signature, String developerPayload) throws JSONException
    {
        mItemType = itemType;
        mOriginalJson = originalJson;
        JSONObject jsonObject = new JSONObject(mOriginalJson);
        mOrderId = jsonObject.optString("orderId");
        mPackageName = jsonObject.optString("packageName");
        mSKU = jsonObject.optString("productId");
        mPurchaseTime = jsonObject.optLong("purchaseTime");
        mPurchaseState = jsonObject.optInt("purchaseState");
        mDeveloperPayload = developerPayload;
        // Prefers a token key and falls back to purchaseToken; if both are missing, the token is
        // an empty string.
        mToken = jsonObject.optString("token", jsonObject.optString("purchaseToken"));
        mSignature = signature;

        // Without an order ID, uses the part of the token before its first dot, e.g. the token
        // abc.def gives abc.
        if(mOrderId.isEmpty()){
            mOrderId = mToken.substring(0, mToken.indexOf("."));
        }
    }
}
