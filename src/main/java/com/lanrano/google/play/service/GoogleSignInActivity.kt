/*
 * Runs one sign-in screen and passes its outcome to GooglePlayServiceManager.onLoginResult. On
 * success that is SUCCESS with the account. On failure it is the ApiException's status code, or
 * ERROR when the failure is not an ApiException, with a null account.
 */
package com.lanrano.google.play.service

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes

/**
 * Starts the sign-in intent given under google_play_service_signin_intent and hands its outcome
 * to GooglePlayServiceManager.onLoginResult.
 */
class GoogleSignInActivity : Activity()
{
    companion object
    {
        // Matches the sign-in screen's result to the request started in onCreate.
        private const val RC_SIGN_IN = 7201
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // A restored instance is already waiting for the screen it started.
        savedInstanceState ?: startActivityForResult(intent.getParcelableExtra<Intent>("google_play_service_signin_intent"), RC_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_SIGN_IN)
        {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            if (task.isSuccessful)
                GooglePlayServiceManager.onLoginResult(CommonStatusCodes.SUCCESS, task.result)
            else
                GooglePlayServiceManager.onLoginResult((task.exception as? ApiException)?.statusCode ?: CommonStatusCodes.ERROR, null)
        }
        // Finishes on every result, even one for another request code, so the activity closes once
        // the screen returns.
        finish()
    }
}
