/*
 * Declares a compile-time string constant for this package, named for logging.
 */
package com.lanrano.google.play.service

const val LogPackageName: String = "GooglePlayService"
