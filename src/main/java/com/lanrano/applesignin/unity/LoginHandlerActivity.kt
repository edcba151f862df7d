/*
 * Bridges the web-view sign-in screen to PlatformManager. onCreate starts
 * AppleSignInWebViewActivity for a result, forwarding the clientId and redirectUrl extras it was
 * launched with. onActivityResult turns the outcome into a JSON object and passes it to
 * PlatformManager.invokeMethod under a single method name. On success the JSON has successful set
 * to 1 and a data object holding the authorization code, id token and user id. Every failure,
 * cancellation included, is sent with successful set to 0 and an error message. The activity
 * finishes after reporting either way.
 */
package com.lanrano.applesignin.unity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lanrano.android.Common.Platform.PlatformManager
import com.lanrano.applesignin.AppleSignInResult
import com.lanrano.applesignin.AppleSignInWebViewActivity
import com.lanrano.applesignin.APPLE_SIGN_IN_LOGIN
import com.lanrano.applesignin.APPLE_SIGN_IN_LOGIN_CANCELED
import com.lanrano.applesignin.APPLE_SIGN_IN_LOGIN_OK
import org.json.JSONObject

class LoginHandlerActivity : AppCompatActivity()
{
    companion object
    {
        private var AppleSignInCompleteMethod = "OnAppleSignInWebLoginComplete"
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // Only launches when savedInstanceState is null, meaning a fresh start. After recreation
        // the sign-in screen was already launched, so launching again would start a second login.
        savedInstanceState ?: startActivityForResult(Intent(this, AppleSignInWebViewActivity::class.java)
            .also {
                it.putExtra("clientId", intent.getStringExtra("clientId"))
                it.putExtra("redirectUrl", intent.getStringExtra("redirectUrl"))
            }, APPLE_SIGN_IN_LOGIN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)

        // The checks run in order, so a canceled result reports "login canceled" even if data is
        // present. Any thrown exception, including a failed cast of the extra, becomes the error
        // message.
        try
        {
            if (resultCode == APPLE_SIGN_IN_LOGIN_CANCELED) throw Exception("login canceled")
            if (resultCode != APPLE_SIGN_IN_LOGIN_OK) throw Exception("resultCode != APPLE_SIGN_IN_LOGIN_OK")
            if (data == null) throw Exception("login canceled")

            val loginResult = data.getSerializableExtra("data") as AppleSignInResult?
                ?: throw Exception("loginResult is null")

            sendSuccess(loginResult)
        }
        catch (ex: Exception)
        {
            sendError(ex.message)
        }

        finish()
    }

    private fun sendSuccess(data: AppleSignInResult)
    {
        val resultJson = JSONObject().also {
            it.put("successful", 1)
            it.put("data", JSONObject().also { dataJson ->
                dataJson.put("authorizationCode", data.authorizationCode)
                dataJson.put("idToken", data.idToken)
                dataJson.put("userId", data.userId)
            })
        }

        PlatformManager.invokeMethod(
            AppleSignInCompleteMethod,
            resultJson
        )
    }

    private fun sendError(message: String?)
    {
        val resultJson = JSONObject().also {
            it.put("successful", 0)
            it.put("error", JSONObject().also { errorJson ->
                errorJson.put("message", message)
            })
        }

        PlatformManager.invokeMethod(
            AppleSignInCompleteMethod,
            resultJson
        )
    }
}
