package com.lanrano.applesignin

import android.app.Activity
import java.io.Serializable

/**
 * The request code under which AppleSignInWebViewActivity is started.
 */
const val APPLE_SIGN_IN_LOGIN = 7101

const val APPLE_SIGN_IN_LOGIN_OK = Activity.RESULT_OK

/**
 * What Android returns when the user backs out of the page.
 */
const val APPLE_SIGN_IN_LOGIN_CANCELED = Activity.RESULT_CANCELED

data class AppleSignInResult(val authorizationCode: String, val idToken: String, val userId: String) : Serializable
