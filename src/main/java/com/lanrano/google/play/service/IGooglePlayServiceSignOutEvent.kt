package com.lanrano.google.play.service

/**
 * Implemented by the host: the outcome of a sign-out.
 */
interface IGooglePlayServiceSignOutEvent
{
    fun onComplete(isSuccess: Boolean)
}
