package com.lanrano.android.Common.Platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the engine in tests: its main activity, and the listener that keeps every result that
 * PlatformManager.invokeMethod hands it.
 */
public class Engine implements PlatformManager.Listener
{
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final List<String> methods = new ArrayList<>();
    public final List<String> jsons = new ArrayList<>();

    public Engine()
    {
        PlatformManager.activity = activity;
        PlatformManager.listener = this;
    }

    @Override
    public void onInvoke(String methodName, String json)
    {
        methods.add(methodName);
        jsons.add(json);
    }

    /** Every JSON received under this method, oldest first. */
    public List<JSONObject> all(String methodName) throws JSONException
    {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < methods.size(); i++)
            if (methods.get(i).equals(methodName))
                result.add(new JSONObject(jsons.get(i)));
        return result;
    }

    /** The only JSON received under this method. */
    public JSONObject only(String methodName) throws JSONException
    {
        List<JSONObject> all = all(methodName);
        if (all.size() != 1)
            throw new AssertionError(methodName + " received " + all.size() + " times: " + jsons);
        return all.get(0);
    }

    /** Starts the activity (the main one unless given) that this intent names. */
    public static Activity start(Intent intent) throws ClassNotFoundException
    {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /**
     * Runs the screen that `from` started for a result and hands its answer back to `from`, as
     * Android does.
     */
    public static void answer(Activity from) throws ClassNotFoundException
    {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        Activity screen = start(intent);
        shadowOf(from).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }
}
