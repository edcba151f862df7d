// Stand-in for the status codes, scopes and errors of Google Play services.
package com.google.android.gms.common.api

import java.io.Serializable

object CommonStatusCodes
{
    const val SUCCESS = 0
    const val SIGN_IN_REQUIRED = 4
    const val ERROR = 13
    const val CANCELED = 16

    @JvmStatic
    fun getStatusCodeString(statusCode: Int): String = when (statusCode)
    {
        SUCCESS -> "SUCCESS"
        SIGN_IN_REQUIRED -> "SIGN_IN_REQUIRED"
        ERROR -> "ERROR"
        CANCELED -> "CANCELED"
        else -> "unknown status code: $statusCode"
    }
}

class Scope(val scopeUri: String) : Serializable

/**
 * The message is the code's name, where Play services' ApiException message begins with the
 * number.
 */
class ApiException(val statusCode: Int) : Exception(CommonStatusCodes.getStatusCodeString(statusCode))
