/*
 * An activity that runs OneStore login and purchase flows through OneStoreIAPManager. On creation
 * it registers a receiver that finishes the activity when an INTENT_FILTER broadcast arrives. If
 * the manager's shared static flag intentSent is set, it clears the flag and starts a purchase or
 * a login using extras from the launching intent. Results come back through onActivityResult and
 * go to the manager's purchase client.
 */
package com.lanrano.android.OneStorePurchaseAPI;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.lanrano.android.Common.Debug;
import com.lanrano.android.OneStorePurchaseAPI.Helper.Helper;
import com.onestore.iap.api.IapEnum;

public class OneStoreIAPActivity extends Activity
{
    public static final String INTENT_FILTER = "com.lanrano.android.OneStorePurchaseAPI.INTENT_FILTER";
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Debug.Log("PurchaseAPI", "onCreate start !!!!");

        // Any broadcast matching INTENT_FILTER closes this activity; the isFinishing check keeps
        // finish from being called twice.
        broadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if(!isFinishing())
                    finish();
            }
        };

        registerReceiver(broadcastReceiver, new IntentFilter(INTENT_FILTER));

        // 로그인이나 구매 인텐트가 전송되었을 때만 유효하도록 한다.
        if(OneStoreIAPManager.intentSent == true)
        {
            // Clearing the flag first means a re-created activity does not start the flow a second
            // time unless the flag is set again.
            OneStoreIAPManager.intentSent = false;

            Intent intent = getIntent();
            // A missing requestCode defaults to 0, which matches neither branch, so nothing starts
            // and the activity stays open until the broadcast arrives.
            int requestCode = intent.getIntExtra("requestCode", 0);
            if(requestCode == Helper.PURCHASE_REQUEST_CODE)
            {
                String productId = intent.getStringExtra("productId");
                String payload = intent.getStringExtra("payload");
                int apiVersion = intent.getIntExtra("apiVersion", Helper.IAP_API_VERSION);
                boolean promotionApplicable = intent.getBooleanExtra("promotionApplicable", false);
                // The product type is always IN_APP here. This activity is passed in, and its
                // onActivityResult handles PURCHASE_REQUEST_CODE results.
                OneStoreIAPManager.GetInstance().buyProduct(OneStoreIAPActivity.this, productId, IapEnum.ProductType.IN_APP, payload, apiVersion, "", "", promotionApplicable);
            }
            else if(requestCode == Helper.LOGIN_REQUEST_CODE)
            {
                int apiVersion = intent.getIntExtra("apiVersion", Helper.IAP_API_VERSION);
                OneStoreIAPManager.GetInstance().LoginOneStore(OneStoreIAPActivity.this, apiVersion);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (OneStoreIAPManager.GetInstance().mPurchaseClient == null)
        {
            Debug.Log(Helper.TAG, "PurchaseClient is not initialized");
            return;
        }
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case Helper.PURCHASE_REQUEST_CODE :
                Debug.Log("PurchaseAPI", "onActivityResult PURCHASE_REQUEST_CODE");
                // Only RESULT_OK results reach the purchase client; other result codes are
                // ignored. mPurchaseClient must be non-null here, otherwise this line throws.
                if (resultCode == RESULT_OK && !OneStoreIAPManager.GetInstance().mPurchaseClient.handlePurchaseData(data))
                    Debug.Error(Helper.TAG, "onActivityResult handlePurchaseData false ");
                break;

            case Helper.LOGIN_REQUEST_CODE :
                if (resultCode == RESULT_OK && !OneStoreIAPManager.GetInstance().mPurchaseClient.handleLoginData(data))
                    Log.e(Helper.TAG, "onActivityResult handleLoginData false ");
                break;

            default: break;
        }
        // The superclass call runs after handling, for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
