/*
 * Sends any throwable, with its stack trace, to the Android error log under one fixed tag.
 */
package ru.zenrenix.taxophone.provider.logging

import android.util.Log

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LoggingProvider @Inject constructor() {

    fun logError(throwable: Throwable) {
        Log.e("Taxophone", throwable.message, throwable)
    }
}
