package com.lanrano.example;

import android.app.Activity;

import com.lanrano.android.Common.Platform.PlatformManager;
import com.lanrano.android.PurchaseAPI.IAPManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's start: plays the engine's part under Robolectric. It hands PlatformManager its
 * main activity and a listener that prints every callback, then connects Play Billing and asks
 * for product details.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample
{
    @Test
    public void run()
    {
        PlatformManager.activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlatformManager.listener = (methodName, json) -> System.out.println("engine <- " + methodName + " " + json);

        IAPManager.GetInstance().connect();
        IAPManager.GetInstance().refreshProductInfo(new String[] {"gem_pack", "coin_pack"});
    }
}
