/*
 * Logs debug and error messages to logcat; a null message becomes the text "null".
 */
package com.lanrano.android.Common;

import android.util.Log;

public class Debug
{
    public static void Log(String tag, String msg)
    {
        Log.d(tag, String.valueOf(msg));
    }

    public static void Error(String tag, String msg)
    {
        Log.e(tag, String.valueOf(msg));
    }
}
