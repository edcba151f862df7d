/*
 * Drives IAPManager against a BillingClient whose products, owned purchases and approvals the
 * tests set through static calls, and checks the replies the Engine collects. The client is reset
 * and a new Engine is made before each test, and the manager is disposed after it. Unlike the
 * OneStore tests, purchases answer directly without running an activity, and a purchase reply
 * carries the developer payload as its own field.
 */
package com.lanrano.android.PurchaseAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.lanrano.android.Common.Platform.Engine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IAPManagerTest
{
    private Engine engine;
    private IAPManager iap;

    private static SkuDetails product(String id)
    {
        // Priced $0.99, so its micro price is 0.99 * 1,000,000 = 990000.
        return new SkuDetails("{\"productId\":\"" + id + "\",\"title\":\"Gem " + id + "\",\"description\":\"Shiny\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}");
    }

    private static Purchase owned(String id)
    {
        // Its JSON holds no developer payload, which is why a purchase owned this way restores
        // with an empty one.
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.lanrano.gc.resources\",\"productId\":\"" + id + "\",\"purchaseToken\":\"tok." + id + "\"}", "sig");
    }

    @Before
    public void setUp()
    {
        BillingClient.reset();
        engine = new Engine();
        iap = IAPManager.GetInstance();
    }

    @After
    public void tearDown()
    {
        // Disposing ends the singleton; without it the next test could get the same manager,
        // already connected, whose connect returns false.
        IAPManager.GetInstance().dispose();
    }

    /** Connects, refreshes gem and buys it with the payload, paid. */
    private void buyGem(String payload) throws Exception
    {
        BillingClient.addProduct(product("gem"));
        iap.connect();
        iap.refreshProductInfo(new String[] {"gem"});
        // Approved here, so the purchase is paid instead of cancelled.
        BillingClient.approvePurchase("gem");
        iap.purchase("gem", payload);
    }

    @Test
    public void connectLoadsOwnedPurchasesAndDisposeEndsTheManager() throws Exception
    {
        BillingClient.addOwnedPurchase(owned("gem"));

        assertTrue(iap.connect());
        assertEquals(0, engine.only("OnConnectComplete").getInt("resultResponseCode"));
        // A second connect while connected returns false.
        assertFalse(iap.connect());
        // Consumable without a refresh, since connect loaded the owned purchase.
        assertTrue(iap.consume("gem"));

        iap.dispose();
        assertNotSame(iap, IAPManager.GetInstance());
    }

    @Test
    public void refreshAsksInBundlesAndAnswersOnceWithTheKnownProducts() throws Exception
    {
        String[] ids = new String[25];
        for (int i = 0; i < ids.length; i++)
        {
            ids[i] = "p" + i;
            // p3 is left out of the store, so 25 ids give 24 products, listed in order: index 23
            // is p24.
            if (i != 3)
                BillingClient.addProduct(product(ids[i]));
        }
        iap.connect();
        iap.refreshProductInfo(ids);

        // A single reply covers all 25 ids.
        JSONObject reply = engine.only("OnRefreshProductInfo");
        assertEquals(0, reply.getInt("resultResponseCode"));
        JSONArray products = reply.getJSONArray("products");
        assertEquals(24, products.length());
        JSONObject last = products.getJSONObject(23);
        assertEquals("p24", last.getString("productID"));
        assertEquals("Gem p24", last.getString("title"));
        assertEquals("Shiny", last.getString("description"));
        assertEquals("$0.99", last.getString("price"));
        // Here microPrice is a number; the OneStore test reads it as a string.
        assertEquals(990000, last.getLong("microPrice"));
        assertEquals("USD", last.getString("currencyCode"));
    }

    @Test
    public void purchaseIsCancelledUnlessPaid() throws Exception
    {
        BillingClient.addProduct(product("gem"));
        iap.connect();
        iap.refreshProductInfo(new String[] {"gem"});
        iap.purchase("gem", "player-1");
        // Not approved, so this first purchase is cancelled, code 1.
        assertEquals(1, engine.only("OnPurchaseFinish").getInt("resultResponseCode"));

        BillingClient.approvePurchase("gem");
        iap.purchase("gem", "player-1");
        // The approved one is the second reply.
        JSONObject reply = engine.all("OnPurchaseFinish").get(1);
        assertEquals(0, reply.getInt("resultResponseCode"));
        JSONObject purchase = reply.getJSONObject("purchase");
        assertEquals("inapp", purchase.getString("itemType"));
        assertEquals("gem", new JSONObject(purchase.getString("fullJson")).getString("productId"));
        assertFalse(purchase.getString("signature").isEmpty());
        // The payload is a field of the purchase here, not inside fullJson.
        assertEquals("player-1", purchase.getString("developerPayload"));
    }

    @Test
    public void restoreSendsEveryOwnedPurchaseWithItsPayload() throws Exception
    {
        buyGem("player-1");
        BillingClient.addOwnedPurchase(owned("coin"));
        iap.restoreProducts();

        JSONArray products = engine.only("OnRestoreFinish").getJSONArray("products");
        assertEquals(2, products.length());
        // gem keeps the payload it was bought with; coin, only added as owned, has none.
        assertEquals("player-1", products.getJSONObject(0).getJSONObject("purchase").getString("developerPayload"));
        assertEquals("", products.getJSONObject(1).getJSONObject("purchase").getString("developerPayload"));
    }

    @Test
    public void consumeRemovesThePurchaseAndForgetsItsPayload() throws Exception
    {
        buyGem("player-1");
        assertTrue(iap.consume("gem"));

        JSONObject reply = engine.only("OnConsumeFinish");
        assertEquals(0, reply.getInt("resultResponseCode"));
        assertEquals("player-1", reply.getJSONObject("purchase").getString("developerPayload"));
        assertFalse(iap.isExistUnconsumedReceipt());
        // The purchase_pref preferences no longer hold an entry for gem, so its payload is gone
        // from the device.
        assertFalse(engine.activity.getSharedPreferences("purchase_pref", Context.MODE_PRIVATE).contains("gem"));
        // A second consume of gem is refused with false and sends no reply: the count stays at
        // one.
        assertFalse(iap.consume("gem"));
        assertEquals(1, engine.all("OnConsumeFinish").size());
    }

    @Test
    public void consumeAllConsumesEveryOwnedPurchase()
    {
        BillingClient.addOwnedPurchase(owned("gem"));
        BillingClient.addOwnedPurchase(owned("coin"));
        iap.connect();
        iap.consumeAll();
        // Both owned purchases were consumed, so no receipt remains.
        assertFalse(iap.isExistUnconsumedReceipt());
    }

    @Test
    public void unconsumedReceiptExistsWhileAPurchaseIsOwned() throws Exception
    {
        iap.connect();
        assertFalse(iap.isExistUnconsumedReceipt());
        buyGem("player-1");
        // A paid purchase not yet consumed counts as a receipt.
        assertTrue(iap.isExistUnconsumedReceipt());
    }
}
