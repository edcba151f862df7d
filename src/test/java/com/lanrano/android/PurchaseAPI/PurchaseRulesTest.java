/*
 * Checks two purchase-layer rules under Robolectric. Result maps billing response codes to fixed
 * descriptions, and unknown codes such as 9 and -3 fall back to one generic text. NTPurchase
 * supplies an order id when the purchase JSON has none.
 */
package com.lanrano.android.PurchaseAPI;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseRulesTest
{
    @Test
    public void resultMessageNamesTheCode()
    {
        assertEquals("Requested feature is not supported by Play Store on the current device.", Result.getResponseDesc(-2));
        assertEquals("Play Store service is not connected now - potentially transient state.", Result.getResponseDesc(-1));
        assertEquals("Setup successful.", Result.getResponseDesc(0));
        assertEquals("Failure to consume since item is not owned.", Result.getResponseDesc(8));
        assertEquals("Unexpected Error.", Result.getResponseDesc(9));
        assertEquals("Unexpected Error.", Result.getResponseDesc(-3));
        // The message puts the code's description first and then repeats it in the "(response:
        // ...)" suffix, so the same text appears twice.
        assertEquals("User pressed back or canceled a dialog. (response: User pressed back or canceled a dialog.)",
                Result.getResultFromBillingResponse(1).getMessage());
    }

    @Test
    public void orderIdComesFromTheTokenWhenAbsent() throws Exception
    {
        // With no orderId field, getOrderId is expected to return the part of purchaseToken before
        // its dot, so "abc.def" gives "abc".
        NTPurchase withoutOrder = new NTPurchase("inapp", new Purchase("{\"productId\":\"gem\",\"purchaseToken\":\"abc.def\"}", "sig"), "");
        assertEquals("abc", withoutOrder.getOrderId());
        // When orderId is present, it is returned unchanged and the token is ignored.
        NTPurchase withOrder = new NTPurchase("inapp", new Purchase("{\"orderId\":\"GPA.7\",\"purchaseToken\":\"abc.def\"}", "sig"), "");
        assertEquals("GPA.7", withOrder.getOrderId());
    }
}
