/*
 * Carries Google sign-in request flags and client ids; being Serializable lets it go into intent
 * extras.
 */
package com.lanrano.google.play.service

import java.io.Serializable

data class GooglePlayServiceConfig(
	val requestUserId: Boolean,
	val requestEmail: Boolean,
	val requestProfile: Boolean,
	val showGooglePlayGamesWelcomePopup: Boolean,
	val androidGoogleClientId: String,
	val webClientId: String,
): Serializable
