/*
 * Pairs a billing response code with a readable message and writes both as resultResponseCode and
 * resultResponseMessage for platform callbacks.
 */
package com.lanrano.android.PurchaseAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class Result {
    private int mResponse;
    private String mMessage;

    /**
     * A null or blank message falls back to the code's description; otherwise the description is
     * appended in brackets.
     */
    public Result(int i_nResponse, String i_szMessage)
    {
        mResponse = i_nResponse;
        if (i_szMessage == null || i_szMessage.trim().length() == 0)
        {
            mMessage = getResponseDesc(i_nResponse);
        }
        else
        {
            mMessage = i_szMessage+" (response: " + getResponseDesc(i_nResponse) + ")";
        }
    }

    public int getResponse()
    {
        return mResponse;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public boolean isSuccess()
    {
        // Only code 0 counts as success.
        return mResponse == 0;
    }

    public String ToJSONString()
    {
        return ToJSONObject().toString();
    }

    public JSONObject ToJSONObject()
    {
        JSONObject result = new JSONObject();
        try {
            result.put("resultResponseCode", mResponse);
            result.put("resultResponseMessage", mMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Passes the description as the message, so it appears twice, e.g. code 2 gives "Network
     * connection is down. (response: Network connection is down.)".
     */
    public static Result getResultFromBillingResponse(int i_nBillingResponse)
    {
        return new Result(i_nBillingResponse, getResponseDesc(i_nBillingResponse));
    }

    /**
     * Maps -2 and -1 to fixed texts and 0 through 8 to table entries; 9 and above give Unexpected
     * Error.
     */
    public static String getResponseDesc(int code) {
        String[] response_string = new String[]{"Setup successful.", "User pressed back or canceled a dialog.", "Network connection is down.", "Billing API version is not supported for the type requested.", "Requested product is not available for purchase.", "Invalid arguments provided to the API.", "Fatal error during the API action.", "Failure to purchase since item is already owned.", "Failure to consume since item is not owned."};
        if (code == -2) {
            return "Requested feature is not supported by Play Store on the current device.";
        } else if (code == -1) {
            return "Play Store service is not connected now - potentially transient state.";
        } else if (code != 0) {
            // Any other negative code, e.g. -3, indexes outside the array; the exception is caught
            // and Unexpected Error is returned.
            try {
                if (code < response_string.length) {
                    return response_string[code];
                }
                return "Unexpected Error.";
            } catch (Exception e) {
                return "Unexpected Error.";
            }
        } else {
            return response_string[0];
        }
    }
}
