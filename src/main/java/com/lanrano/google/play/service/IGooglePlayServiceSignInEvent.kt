package com.lanrano.google.play.service

/**
 * Implemented by the host: the outcome of a sign-in, with the account as JSON in message on
 * success and the status text on failure.
 */
interface IGooglePlayServiceSignInEvent
{
    fun onComplete(isSuccess: Boolean, statusCode: Int, message: String?)
}
