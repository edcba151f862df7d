package com.lanrano.android.Common.Platform;

import android.app.Activity;

import com.lanrano.android.Common.Debug;

import org.json.JSONObject;

/**
 * The engine's side of the plug-in: it sets the main activity and the listener that receives
 * every result sent through invokeMethod.
 */
public class PlatformManager
{
    public interface Listener
    {
        void onInvoke(String methodName, String json);
    }

    public static Activity activity;
    public static Listener listener;

    public static Activity getMainActivity()
    {
        return activity;
    }

    /**
     * A null json is passed on as the text "null".
     */
    public static void invokeMethod(String methodName, JSONObject json)
    {
        String text = String.valueOf(json);
        Debug.Log("PlatformManager", methodName + " " + text);
        if (listener != null)
            listener.onInvoke(methodName, text);
    }
}
