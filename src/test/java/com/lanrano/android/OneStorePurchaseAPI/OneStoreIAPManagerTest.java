/*
 * Drives OneStoreIAPManager against a PurchaseClient whose products, owned purchases and approvals
 * the tests set through static calls, and checks the replies the Engine collects. Before each test
 * the client is reset, the manager's static instance is cleared and a new Engine is made, so
 * nothing carries over. Purchase and login run in OneStoreIAPActivity, which runStoreActivity
 * plays along with the store screen it opens.
 */
package com.lanrano.android.OneStorePurchaseAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanrano.android.Common.Platform.Engine;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OneStoreIAPManagerTest
{
    private Engine engine;
    private OneStoreIAPManager store;

    private static PurchaseData owned(String id)
    {
        return new PurchaseData("{\"orderId\":\"ONE-1\",\"productId\":\"" + id + "\"}", "sig");
    }

    @Before
    public void setUp()
    {
        PurchaseClient.reset();
        // Clearing the singleton by reflection makes GetInstance build a new, unconnected manager
        // for this test.
        ReflectionHelpers.setStaticField(OneStoreIAPManager.class, "instance", null);
        engine = new Engine();
        store = OneStoreIAPManager.GetInstance();
    }

    /**
     * Runs the OneStoreIAPActivity that the main activity started and the store screen that it
     * starts, as Android would; returns it once its closing broadcast is delivered.
     */
    private Activity runStoreActivity() throws Exception
    {
        // The manager starts OneStoreIAPActivity from the main activity for a result; this builds
        // it from that intent.
        Activity iapActivity = Engine.start(shadowOf(engine.activity).getNextStartedActivityForResult().intent);
        // The activity starts the store screen in turn, and answer runs that screen and hands its
        // result back.
        Engine.answer(iapActivity);
        // Replies posted to the main looper reach the engine only once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return iapActivity;
    }

    private void buy(String id) throws Exception
    {
        // Without this approval the store answers the purchase as cancelled, code 1.
        PurchaseClient.approvePurchase(id);
        store.purchase(id, "player-1");
        runStoreActivity();
    }

    @Test
    public void connectLoadsOwnedPurchasesSilently() throws Exception
    {
        // Before connect each call returns false, and the later count of one method shows none of
        // them sent a reply.
        assertFalse(store.refreshProductInfo(new String[] {"gem"}));
        assertFalse(store.purchase("gem", ""));
        assertFalse(store.restoreProducts());
        assertFalse(store.consume("gem"));
        assertFalse(store.consumeAll());
        assertFalse(store.OneStoreLogin());

        // Owned before connect, so connect loads it without any reply of its own: only
        // OnConnectComplete arrives.
        PurchaseClient.addOwnedPurchase(owned("gem"));
        assertTrue(store.connect("key"));
        assertEquals(0, engine.only("OnConnectComplete").getInt("resultResponseCode"));
        assertEquals(1, engine.methods.size());
        assertTrue(store.isExistUnconsumedReceipt());

        store.dispose();
        assertFalse(store.refreshProductInfo(new String[] {"gem"}));
    }

    @Test
    public void refreshGivesWonPrices() throws Exception
    {
        PurchaseClient.addProduct(new ProductDetail("gem", "Gem", "1200"));
        store.connect("key");
        // The unknown id is dropped, not answered, so one product comes back.
        store.refreshProductInfo(new String[] {"gem", "unknown"});

        JSONArray products = engine.only("OnRefreshProductInfo").getJSONArray("products");
        assertEquals(1, products.length());
        JSONObject gem = products.getJSONObject(0);
        assertEquals("gem", gem.getString("productID"));
        assertEquals("Gem", gem.getString("title"));
        // The price gains the won sign, and the micro price is won times a million, 1200 *
        // 1,000,000 = 1200000000, sent as a string.
        assertEquals("\u20A91200", gem.getString("price"));
        assertEquals("1200000000", gem.getString("microPrice"));
        assertEquals("KRW", gem.getString("currencyCode"));
    }

    @Test
    public void purchaseRunsInItsActivityAndIsCancelledUnlessPaid() throws Exception
    {
        store.connect("key");
        // Not approved, so this first purchase comes back cancelled.
        store.purchase("gem", "player-1");
        Activity iapActivity = runStoreActivity();
        assertEquals(1, engine.only("OnPurchaseFinish").getInt("resultResponseCode"));
        assertTrue(iapActivity.isFinishing());

        buy("gem");
        JSONObject reply = engine.all("OnPurchaseFinish").get(1);
        assertEquals(0, reply.getInt("resultResponseCode"));
        JSONObject purchase = reply.getJSONObject("purchase");
        assertEquals("inapp", purchase.getString("itemType"));
        // Here the payload travels inside fullJson, not as its own field as in the IAPManager
        // test.
        assertEquals("player-1", new JSONObject(purchase.getString("fullJson")).getString("developerPayload"));
        assertFalse(purchase.getString("signature").isEmpty());
        assertTrue(store.consume("gem"));
    }

    @Test
    public void unconsumedReceiptExistsAfterAPurchase() throws Exception
    {
        store.connect("key");
        assertFalse(store.isExistUnconsumedReceipt());
        buy("gem");
        assertTrue(store.isExistUnconsumedReceipt());
    }

    @Test
    public void restoreSendsEachOwnedPurchase() throws Exception
    {
        PurchaseClient.addOwnedPurchase(owned("gem"));
        PurchaseClient.addOwnedPurchase(owned("coin"));
        store.connect("key");
        store.restoreProducts();

        JSONArray products = engine.only("OnRestoreFinish").getJSONArray("products");
        assertEquals(2, products.length());
        // Purchases come back in the order they were owned: gem first, coin second.
        assertEquals("coin", new JSONObject(products.getJSONObject(1).getJSONObject("purchase").getString("fullJson")).getString("productId"));
    }

    @Test
    public void consumeReloadsTheInventoryFromTheStore() throws Exception
    {
        PurchaseClient.addOwnedPurchase(owned("gem"));
        store.connect("key");
        // A product that is not owned is refused with false and sends no reply, as the single
        // OnConsumeFinish shows.
        assertFalse(store.consume("coin"));
        assertTrue(store.consume("gem"));

        JSONObject reply = engine.only("OnConsumeFinish");
        assertEquals(0, reply.getInt("resultResponseCode"));
        assertEquals("sig", reply.getJSONObject("purchase").getString("signature"));
        assertFalse(store.isExistUnconsumedReceipt());
    }

    @Test
    public void consumeAllAnswersOncePerOwnedPurchase() throws Exception
    {
        store.connect("key");
        store.consumeAll();
        // With nothing owned, consumeAll still answers once, with this message.
        assertEquals("No need to consume", engine.only("OnConsumeFinish").getString("resultResponseMessage"));

        PurchaseClient.addOwnedPurchase(owned("gem"));
        PurchaseClient.addOwnedPurchase(owned("coin"));
        store.consumeAll();
        // Two owned purchases add one reply each: 1 + 2 = 3 replies, the third a success.
        assertEquals(3, engine.all("OnConsumeFinish").size());
        assertEquals(0, engine.all("OnConsumeFinish").get(2).getInt("resultResponseCode"));
    }

    @Test
    public void loginRunsInItsActivityAndAnswersTheEngine() throws Exception
    {
        store.connect("key");
        assertTrue(store.OneStoreLogin());
        Activity iapActivity = runStoreActivity();

        assertEquals(0, engine.only("OnOneStoreLoginFinish").getInt("resultResponseCode"));
        assertTrue(iapActivity.isFinishing());
    }

    @Test
    public void updateStartsTheStoresUpdateScreen()
    {
        // Update is not connected first: it starts the store's update-or-install action straight
        // from the main activity.
        assertTrue(store.OneStoreUpdate());
        assertEquals("com.onestore.iap.api.UPDATE_OR_INSTALL", shadowOf(engine.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void inventoryKeepsTheFirstPurchaseUntilErased()
    {
        Inventory inventory = new Inventory();
        PurchaseData first = owned("gem");
        inventory.addPurchase(first);
        // A second purchase of a product already held does not replace the first; only after
        // erasing does a new one take its place.
        inventory.addPurchase(owned("gem"));
        assertEquals(first, inventory.getPurchase("gem"));

        inventory.erasePurchase("gem");
        PurchaseData second = owned("gem");
        inventory.addPurchase(second);
        assertEquals(second, inventory.getPurchase("gem"));
    }
}
