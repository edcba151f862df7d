/*
 * Wraps the details JSON of a single product. The constructor parses the string once and caches
 * each field. The raw text and the given item type are kept for toString and ToJSONObject.
 */
package com.lanrano.android.OneStorePurchaseAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class SKUDetails
{
    private String mItemType;
    private String mSKU;
    private String mType;
    private String mPrice;
    private String mTitle;
    private String mDescription;
    private String mJson;
    private String mPriceAmountMicros;
    private String mPriceCurrencyCode;

    /**
     * Throws JSONException only when the text is not a JSON object. Absent keys become empty
     * strings through optString.
     */
    public SKUDetails(String itemType, String jsonSkuDetails) throws JSONException
    {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSKU = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        // The micros amount stays a string, exactly as read, and is never converted to a number.
        mPriceAmountMicros = o.optString("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSKU() { return mSKU; }
    public String getType() { return mType; }
    public String getPrice() { return mPrice; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public String getOriginalJson() { return mJson; }
    public String getPriceAmountMicros() { return mPriceAmountMicros; }
    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }

    @Override
    public String toString() { return "SKUDetails:" + mJson; }

    /**
     * Sends only the item type and the raw JSON, nested as a string under fullJson, not the parsed
     * fields. A put failure is printed, and a partly filled object is returned.
     */
    public JSONObject ToJSONObject()
    {
        JSONObject send_data = new JSONObject();
        try
        {
            send_data.put("itemType", mItemType);
            send_data.put("fullJson", mJson);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return send_data;
    }
}
