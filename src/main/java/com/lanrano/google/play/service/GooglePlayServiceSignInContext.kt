package com.lanrano.google.play.service

import com.lanrano.google.play.service.games.ClientCallback

/**
 * One queued sign-in request: its flags and the host's listeners.
 */
class GooglePlayServiceSignInContext(
	val useGooglePlayGames: Boolean,
	val requestServerAuthCode: Boolean,
	val eventListener: IGooglePlayServiceSignInEvent?,
	val socialClientEventListener: ClientCallback?,
)
