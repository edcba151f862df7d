/*
 * Exposes a static entry point that starts LoginHandlerActivity from PlatformManager's current
 * activity, passing the client id and redirect URL as intent extras.
 */
package com.lanrano.applesignin.unity

import android.content.Intent
import com.lanrano.android.Common.Platform.PlatformManager

class Api
{
    companion object
    {
        @JvmStatic
        fun StartLogin(clientId: String, redirectUrl: String)
        {
            // Throws NullPointerException if PlatformManager.activity is null when this is called.
            PlatformManager.activity!!.startActivity(Intent(PlatformManager.activity!!, LoginHandlerActivity::class.java)
                .also {
                    it.putExtra("clientId", clientId)
                    it.putExtra("redirectUrl", redirectUrl)
                })
        }
    }
}
