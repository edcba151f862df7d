/*
 * Bridges Google Play Billing in-app (INAPP) purchases to a platform layer. Each request runs on
 * the main activity's UI thread and reports back through PlatformManager.invokeMethod, using a
 * callback name and a JSON result. connect must come first: it builds the shared BillingClient,
 * opens the service connection and loads currently owned purchases into PurchaseStorage. Later
 * requests go through executeServiceRequest, which reconnects first when the service flag is down.
 * refreshProductInfo fills the SkuDetails list that purchase searches, and purchase saves a
 * payload that onPurchasesUpdated, restore and consume attach to the NTPurchase JSON they send.
 */
package com.lanrano.android.PurchaseAPI;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.lanrano.android.Common.Debug;
import com.lanrano.android.Common.Platform.PlatformManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the BillingClient's purchase listener, so Play delivers purchase results to
 * onPurchasesUpdated on the singleton.
 */
public class IAPManager implements PurchasesUpdatedListener {

    private static final String TAG = "PurchaseAPI";

    /**
     * Callback names passed to PlatformManager.invokeMethod; each request reports its outcome
     * under one of these.
     */
    private static final String CONNECT_COMPLETE = "OnConnectComplete";
    private static final String REFRESH_PRODUCT_INFO = "OnRefreshProductInfo";
    private static final String PURCHASE_FINISH = "OnPurchaseFinish";
    private static final String RESTORE_FINISH = "OnRestoreFinish";
    private static final String CONSUME_FINISH = "OnConsumeFinish";

    private BillingClient mBillingClient;
    /**
     * Filled only by refreshProductInfo, and purchase searches only this list, so products must be
     * refreshed before they can be bought.
     */
    private List<SkuDetails> purchasableProductSkuDetails;
    /**
     * Set by the connection listener; while it is false, executeServiceRequest opens a new
     * connection before running a request.
     */
    private boolean mIsServiceConnected;

    private Activity mMainActivity;

    /**
     * Holds owned purchases keyed by SKU, and the payload saved for each SKU.
     */
    private PurchaseStorage mPurchaseStorage = new PurchaseStorage();

    private static IAPManager instance;

    /**
     * The method is synchronized and also locks the class inside, so concurrent first calls still
     * create only one instance.
     */
    public static synchronized IAPManager GetInstance() {
        if (instance == null)
        {
            synchronized(IAPManager.class){
                if(instance == null){
                    instance = new IAPManager();
                }
            }
        }

        return instance;
    }

    /**
     * Ends the connection only when the client reports ready. The static instance is dropped
     * either way, so the next GetInstance builds a fresh manager.
     */
    public void dispose()
    {
        if (mBillingClient != null && mBillingClient.isReady())
        {
            mBillingClient.endConnection();
            mBillingClient = null;
            Debug.Log(TAG, "Dispose!");
        }

        instance = null;
    }

    /**
     * Returns false if a client already exists or there is no main activity. A true result means
     * only that setup was posted to the UI thread; the real outcome arrives later as an
     * OnConnectComplete callback, carrying either OK or the setup error code.
     */
    public boolean connect()
    {
        if (mBillingClient != null)
        {
            Debug.Log(TAG, "Already connected.");
            return false;
        }

        mMainActivity = PlatformManager.getMainActivity();
        if (mMainActivity == null)
        {
            Debug.Log(TAG, "Do not have activity.");
            return false;
        }

        mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        
                        // Enables pending purchases and makes the singleton the receiver of
                        // purchase updates.
                        mBillingClient = BillingClient.newBuilder(mMainActivity)
                        .enablePendingPurchases()
                        .setListener(IAPManager.GetInstance())
                        .build();
                        
                        startServiceConnection(CONNECT_COMPLETE, new Runnable()
                        {
                            @Override
                            public void run() {
                                Debug.Log(TAG, "Setup successful. Querying inventory.");
                                // Loads purchases that are owned but not yet consumed, so consume
                                // can find them by SKU right after connecting.
                                Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                                Debug.Log(TAG, "start get unconsumed result : "+result.getPurchasesList().size());
                                if (result != null)
                                {
                                    for (int i = 0; i < result.getPurchasesList().size(); i++)
                                    {
                                        Purchase item = result.getPurchasesList().get(i);
                                        mPurchaseStorage.addPurchase(item);
                                    }
                                }
                                // Reported as OK after loading; the purchase query's own response
                                // code is not checked.
                                PlatformManager.invokeMethod(CONNECT_COMPLETE, Result.getResultFromBillingResponse(BillingClient.BillingResponseCode.OK).ToJSONObject());
                            }
                        });
                    }
            }
        );

        return true;
    }

    /**
     * Queries details for the given product IDs; the combined outcome arrives as a single
     * OnRefreshProductInfo callback with a products array.
     */
    public boolean refreshProductInfo(String[] productIDList)
    {
        final ArrayList<String> allIds = new ArrayList<>(Arrays.asList(productIDList));

        executeServiceRequest(REFRESH_PRODUCT_INFO, new Runnable()
        {
            @Override
            public void run() {
                // Example: 45 IDs give 45/20+1 = 3 bundles, covering indexes 0-19, 20-39 and
                // 40-44.
                final int bundleCount = (allIds.size()/20)+1;
                // A one-element array lets the anonymous listeners share and change the count; it
                // is also the lock object below.
                final int[] queryCompleteCounter = {0};
                final JSONObject jsonResult = new JSONObject();
                final JSONArray productsJsonArray = new JSONArray();
                // Replaced on each refresh, so details from earlier refreshes are discarded.
                purchasableProductSkuDetails = new java.util.ArrayList<>();
                
                Debug.Log(TAG, "bundle count: " + bundleCount);
                Debug.Log(TAG, "total productId count: " + allIds.size());

                // Query the product ids in bundles of at most 20
                for(int bundleIndex=0;bundleCount>bundleIndex;bundleIndex++){
                    
                        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                    
                        // Caps the last bundle at the list size so subList stays in range.
                        int maxIndex = Math.min(allIds.size(), (bundleIndex+1)*20);

                        List<String> bundleItems = allIds.subList(bundleIndex*20, maxIndex);

                        builder.setSkusList(bundleItems).setType(BillingClient.SkuType.INAPP);

                        // Perform a network query to get SkuDetails from the Google Play
                        // and returns the result asynchronously.
                        mBillingClient.querySkuDetailsAsync(builder.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult result,
                                                                List<SkuDetails> skuDetailsList) {
                                    try{
                                        JSONObject resultObject = Result.getResultFromBillingResponse(result.getResponseCode()).ToJSONObject();
                                        // The first response sets the code, and any later non-OK
                                        // response overwrites it, so the final code is OK only
                                        // when every bundle succeeded.
                                        if (jsonResult.has("resultResponseCode") == false || result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                                        {
                                            jsonResult.put("resultResponseCode", result.getResponseCode());
                                            jsonResult.put("resultResponseMessage", resultObject.getString("resultResponseMessage"));
                                        }

                                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                        {
                                            purchasableProductSkuDetails.addAll(skuDetailsList);
                                            for(SkuDetails i : skuDetailsList)
                                            {
                                                JSONObject productObj = new JSONObject();
                                                productObj.put("productID", i.getSku());
                                                productObj.put("title", i.getTitle());
                                                productObj.put("description", i.getDescription());
                                                productObj.put("price", i.getPrice());
                                                // Price in micro-units, e.g. 1.99 becomes 1990000.
                                                productObj.put("microPrice", i.getPriceAmountMicros());
                                                productObj.put("currencyCode", i.getPriceCurrencyCode());
                                                productsJsonArray.put(productObj);
                                            }
                                        }
                                    }catch(Exception e){
                                        // Errors are logged but not rethrown, so the counter below
                                        // still advances and the final callback is still sent.
                                        Debug.Error(TAG, e.getMessage());
                                    }

                                    Debug.Log(TAG, "Query Complete");
                                    
                                    // Responses may arrive on different threads. The lock makes
                                    // the increment and the check one step, so only the last
                                    // response to arrive sends the callback.
                                    synchronized (queryCompleteCounter){
                                        queryCompleteCounter[0]++;

                                        if(queryCompleteCounter[0] == bundleCount){
                                            try {
                                                jsonResult.put("products", productsJsonArray);
                                            } catch (Exception e) {
                                                Debug.Error(TAG, e.getMessage());
                                            }

                                            PlatformManager.invokeMethod(REFRESH_PRODUCT_INFO, jsonResult);
                                        }
                                    }
                                    
                                }
                            }
                        );
                    
                }
            }
        });
        return true;
    }

    /**
     * Asks the client directly rather than PurchaseStorage; this needs connect to have created
     * mBillingClient.
     */
    public boolean isExistUnconsumedReceipt()
    {
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

        return !result.getPurchasesList().isEmpty();
    }

    /**
     * Always returns true. The outcome arrives under OnPurchaseFinish, either through
     * onPurchasesUpdated or as a connection failure.
     */
    public boolean purchase(final String storeProductID, final String developerPayload)
    {
        executeServiceRequest(PURCHASE_FINISH, new Runnable()
        {
            @Override
            public void run() {
                
                SkuDetails skuDetails = null;
                for(int i = 0; i < purchasableProductSkuDetails.size(); i++)
                {
                    // Matches case-insensitively; if several entries match, the last one wins.
                    if (purchasableProductSkuDetails.get(i).getSku().equalsIgnoreCase(storeProductID) == true)
                    {
                        skuDetails = purchasableProductSkuDetails.get(i);
                    }
                }
                
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .setObfuscatedAccountId(developerPayload)
                                .build();
                // Saved before the flow launches, so the payload is already stored when the
                // purchase result comes back and addPurchase reads it.
                mPurchaseStorage.reserved(billingFlowParams);
                mBillingClient.launchBillingFlow(mMainActivity, billingFlowParams);
            }
        });
        return true;
    }

    /**
     * Sends one OnPurchaseFinish for each purchase of this app; purchases from other packages are
     * skipped without a callback. A non-OK code, or an OK code with a null list, sends a single
     * callback carrying that code.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchaseList) {
        Debug.Log(TAG, "onPurchasesUpdated, " + result.getResponseCode());
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseList != null)
        {
            for (Purchase purchase : purchaseList)
            {
                if (purchase.getPackageName().equals(PlatformManager.getMainActivity().getPackageName()) == false)
                {
                    Debug.Log(TAG, "Find Other Package's purchase : " + purchase.getPackageName() + " : " + PlatformManager.getMainActivity().getPackageName());
                    continue;
                }
                Debug.Log(TAG, "OriginalJson = " + purchase.getOriginalJson());
                JSONObject resultObject = Result.getResultFromBillingResponse(result.getResponseCode()).ToJSONObject();
                try {
                    // Also stores the purchase by SKU and reads back the payload that reserved
                    // saved.
                    NTPurchase ntPurchase = handlePurchase(purchase);
                    resultObject.put("purchase", ntPurchase.ToJSONObject());
                } catch (Exception e) {
                    Debug.Error(TAG, e.getMessage());
                }

                PlatformManager.invokeMethod(PURCHASE_FINISH, resultObject);
            }
        }else{
            PlatformManager.invokeMethod(PURCHASE_FINISH, Result.getResultFromBillingResponse(result.getResponseCode()).ToJSONObject());
        }
    }

    /**
     * Adds the purchase to storage and wraps it with the payload saved for its SKU, or "" if none
     * was saved.
     */
    private NTPurchase handlePurchase(Purchase purchase) throws JSONException
    {
        return new NTPurchase(BillingClient.SkuType.INAPP, purchase, mPurchaseStorage.addPurchase(purchase));
    }

    /**
     * Rebuilds storage from owned purchases and sends OnRestoreFinish with a products array of
     * purchase objects. On a non-OK code, only the code and message are sent.
     */
    public boolean restoreProducts()
    {
        getRestoreProducts(RESTORE_FINISH, new RestoreCallback() {
            @Override
            public void handler(Purchase.PurchasesResult result) {
                 JSONObject resultObject = Result.getResultFromBillingResponse(result.getResponseCode()).ToJSONObject();
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && result.getPurchasesList() != null)
                    {
                        try {
                            JSONArray packets = new JSONArray();
                            for (Purchase purchase : result.getPurchasesList())
                            {
                                Debug.Log(TAG, "Restore: " + purchase.toString());

                                JSONObject packet = new JSONObject();
                                // If any purchase throws here, the products key is left out
                                // entirely, but the result is still sent.
                                NTPurchase ntPurchase = handlePurchase(purchase);
                                packet.put("purchase", ntPurchase.ToJSONObject());

                                packets.put(packet);
                            }
                            resultObject.put("products", packets);
                        } catch (Exception e) {
                            Debug.Error(TAG, e.getMessage());
                        }
                    }
                PlatformManager.invokeMethod(RESTORE_FINISH, resultObject);
            }
        });
        return true;
    }

    /**
     * Once the history query succeeds, consumes every INAPP purchase currently owned. No callback
     * is sent and storage is left unchanged; on a history error it returns silently.
     */
    public void consumeAll()
    {
        executeServiceRequest(CONSUME_FINISH, new Runnable() {
            @Override
            public void run() {
                mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> list) {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) 
                        {
                            return;
                        }

                        Purchase.PurchasesResult restoredProductList = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                        for (Purchase purchase : restoredProductList.getPurchasesList()) 
                        {
                            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                            mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() 
                            {
                                @Override
                                public void onConsumeResponse(BillingResult billingResult, String s) 
                                {

                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Works only for SKUs already in storage, so connect or restore must have loaded the purchase
     * first; otherwise it returns false without contacting Play.
     */
    public boolean consume(final String storeProductID)
    {
        final Purchase purchasedItem = mPurchaseStorage.getPurchase(storeProductID);

        if (purchasedItem == null)
        {
            return false;
        }

        executeServiceRequest(CONSUME_FINISH, new Runnable()
        {
            @Override
            public void run() {
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchasedItem.getPurchaseToken()).build();
                mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener()
                {
                    @Override
                    public void onConsumeResponse(BillingResult result, String purchaseToken) {
                        JSONObject resultObject = Result.getResultFromBillingResponse(result.getResponseCode()).ToJSONObject();
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            try {
                                // handlePurchase must run before consumed. It re-adds the item and
                                // reads its payload, and consumed then removes both; in the
                                // reverse order the consumed item would stay in storage and its
                                // payload would be lost.
                                NTPurchase ntPurchase = handlePurchase(purchasedItem);
                                resultObject.put("purchase", ntPurchase.ToJSONObject());
                                mPurchaseStorage.consumed(purchasedItem);
                            } catch (Exception e) {
                                Debug.Error(TAG, e.getMessage());
                            }
                        }
                        // Sent for failures too, carrying the error code but no purchase.
                        PlatformManager.invokeMethod(CONSUME_FINISH, resultObject);
                    }
                });
            }
        });

        return true;
    }

    /**
     * The history response only triggers the reload: its code and records are ignored, and storage
     * is rebuilt from queryPurchases.
     */
    private void getRestoreProducts(String callbackFunc, RestoreCallback callbackHandler)
    {
        executeServiceRequest(callbackFunc, new Runnable() {
            @Override
            public void run() {
                mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> list) {
                        // Cleared first so purchases consumed since the last load do not remain.
                        mPurchaseStorage.clear();
                        Purchase.PurchasesResult restoredProductList = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                        for (Purchase purchase : restoredProductList.getPurchasesList()) {
                            mPurchaseStorage.addPurchase(purchase);
                        }
                        if (callbackHandler != null){
                            callbackHandler.handler(restoredProductList);
                        }
                    }
                });
            }
        });
    }

    /**
     * callbackFunc receives any setup failure, disconnect or thrown error. executeOnSuccess runs
     * inside the setup listener, after the connected flag is set.
     */
    private void startServiceConnection(String callbackFunc, Runnable executeOnSuccess)
    {
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mBillingClient.startConnection(new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(BillingResult result) {
                            Debug.Log(TAG, "Setup finished. Response code: " + result.getResponseCode());
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            {
                                mIsServiceConnected = true;
                                if (executeOnSuccess != null)
                                {
                                    executeOnSuccess.run();
                                }
                            }
                            else
                            {
                                mIsServiceConnected = false;
                                Debug.Log(TAG, "Setup failed.");

                                JSONObject resultObject = Result.getResultFromBillingResponse(result.getResponseCode()).ToJSONObject();
                                PlatformManager.invokeMethod(callbackFunc, resultObject);
                            }
                        }

                        @Override
                        public void onBillingServiceDisconnected() {
                            mIsServiceConnected = false;
                            // A disconnect is reported as code -1 (service not connected), under
                            // the callback of the request that opened this connection.
                            PlatformManager.invokeMethod(callbackFunc, Result.getResultFromBillingResponse(-1).ToJSONObject());
                        }
                    });
                } catch (Exception e){
                    PlatformManager.invokeMethod(callbackFunc, Result.getResultFromBillingResponse(BillingClient.BillingResponseCode.ERROR).ToJSONObject());
                }
            }
        });
    }

    /**
     * When connected, the request is posted to the UI thread. Otherwise a connection is opened
     * first, and the request runs once setup succeeds; a failure is reported under callbackFunc.
     */
    private void executeServiceRequest(String callbackFunc, Runnable runnable)
    {
        if (mIsServiceConnected == true)
        {
            mMainActivity.runOnUiThread(runnable);
        }
        else
        {
            startServiceConnection(callbackFunc, runnable);
        }
    }

    /**
     * Receives the owned-purchase list after restore has refilled storage.
     */
    @FunctionalInterface
    public interface RestoreCallback {
        void handler(final Purchase.PurchasesResult result);
    }

}
